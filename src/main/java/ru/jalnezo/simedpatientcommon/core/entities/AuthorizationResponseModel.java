/*
 * Reply to an authorization request: action GUID, clinic, and patient identification.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

public class AuthorizationResponseModel {
    public String ActionGUID;
    public int ClinicId;
    public PatientIdentificationModel PatientIdentification;
}
