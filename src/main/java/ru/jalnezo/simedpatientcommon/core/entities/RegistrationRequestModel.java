/*
 * Registration body: the patient's data plus target clinic and branch ids.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

public class RegistrationRequestModel {
    public UserDataModel Patient;
    public int ClinicId;
    public int BranchId;
}
