package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection;

/**
 * A branch where a doctor (specialty) receives patients.
 */
public class BranchReceptionRecordModel {
    public int branchId;
    public String name;
    public String address;
}
