package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * Body of the phone confirmation request, with the answers of the two confirmation steps.
 */
public class PatientIdentificationModel {
    public String Phone;
    public int medorgId;
    public String guid;

    public static class ConfirmationCode {
        public String code;
        public int httpCode;
    }

    public static class ConfirmationCodeResult {
        public boolean result;
        public boolean accountExist;
        public String password_test;
    }
}
