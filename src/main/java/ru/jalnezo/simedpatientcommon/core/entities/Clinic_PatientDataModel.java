package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * A patient's card (barcode) at a clinic, a CLINIC_PATIENT row.
 */
public class Clinic_PatientDataModel {
    public int Id;
    public int ClinicId;
    public int PatientId;
    public String Barcode;
}
