package clinicserver;

/**
 * Part of the clinic server stand-in (see ClinicServer).
 */
class ClinicRoutes {

    void register(ClinicServer server) {
    }
}
