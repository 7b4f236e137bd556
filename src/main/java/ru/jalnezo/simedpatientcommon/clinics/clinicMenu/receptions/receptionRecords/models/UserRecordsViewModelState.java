package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

/**
 * Whose records to load: the clinic and the patient (phone, barcode). Sent as the request body.
 */
public class UserRecordsViewModelState {
    public int medorgId;
    public String phone;
    public String barcode;
}
