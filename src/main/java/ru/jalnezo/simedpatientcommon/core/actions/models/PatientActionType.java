package ru.jalnezo.simedpatientcommon.core.actions.models;

/**
 * Kinds of patient actions, stored by code in ACTION.action_type. The responses finish the actions
 * that share their GUID; a reception document is delivered by the clinic on its own.
 */
public enum PatientActionType {
    unknown(0),
    cancel_record_response(5),
    authorization_response(6),
    custom_action_response(7),
    reception_document(8);

    private final int code;

    PatientActionType(int code) {
        this.code = code;
    }

    public int getPatientActionTypeCode() {
        return code;
    }

    /**
     * unknown for an unlisted code.
     */
    public static PatientActionType getValue(int code) {
        for (PatientActionType type : values())
            if (type.code == code)
                return type;
        return unknown;
    }
}
