package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * A registration request at a clinic and its state, an AUTHENTICATION_INFORMATION row.
 */
public class AuthenticationDataModel {
    public int id;
    public String datetime;
    public int clinicId;
    public int patientId;
    public String phone;
    public String actionGUID;
    public String source;
    public String message;
    public boolean isFinished;
    public boolean isSuccess;
}
