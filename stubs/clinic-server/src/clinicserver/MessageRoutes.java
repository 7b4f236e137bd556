package clinicserver;

/**
 * Part of the clinic server stand-in (see ClinicServer).
 */
class MessageRoutes {

    void register(ClinicServer server) {
    }
}
