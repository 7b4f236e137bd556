package clinicserver;

/**
 * Part of the clinic server stand-in (see ClinicServer).
 */
class FeedbackRoutes {

    void register(ClinicServer server) {
    }
}
