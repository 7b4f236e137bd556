package clinicserver;

/**
 * Part of the clinic server stand-in (see ClinicServer).
 */
class AuthRoutes {

    void register(ClinicServer server) {
    }
}
