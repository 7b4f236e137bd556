package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

/**
 * One record of the patient by its id.
 */
public class ReceptionRecordDescriptionRequest extends UserRecordsViewModelState {
    public int receptionId;
}
