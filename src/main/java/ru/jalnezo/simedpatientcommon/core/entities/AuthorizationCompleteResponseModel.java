package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * The final answer of an authorization at a clinic.
 */
public class AuthorizationCompleteResponseModel {
    public String ActionGUID;
    public int ClinicId;
    public String Phone;
    public boolean IsSuccess;
    public String Barcode;
    public String Message;
}
