package ru.jalnezo.simedpatientcommon.core.actions.models;

/**
 * An action the clinic reports for the patient. For a reception document, objectId is the record's
 * GUID and data the document as JSON (ReceptionDocumentEntity).
 */
public class PatientAction {
    public String ActionGUID;
    public int actionType;
    public String objectId;
    public String data;
}
