package clinicserver;

/**
 * Part of the clinic server stand-in (see ClinicServer).
 */
class RecordRoutes {

    void register(ClinicServer server) {
    }
}
