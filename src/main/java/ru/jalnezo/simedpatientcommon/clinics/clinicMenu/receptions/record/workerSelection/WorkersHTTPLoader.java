package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection;

import java.util.Date;

/**
 * Holds the worker type of the booking requests; the workers list itself is loaded by
 * WorkerDataManager.
 */
public class WorkersHTTPLoader {

    /**
     * One worker as the server describes it for booking (medic_info, workers for services).
     */
    public static class WORKER {
        public int workerId;
        /** Base64 picture, may be empty. */
        public String photo;
        /** Full name. */
        public String name;
        public String specialization;
        public String qualification;
        public String desc;
        /** Nearest free day, or null. */
        public Date freeDay;
        public String workWith;
        /** Services, one a line. */
        public String services;
        /** Booking with this worker needs prepayment. */
        public boolean onlyPrepaid;
    }
}
