/*
 * Registration reply: action GUID with the clinic, patient and phone.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

public class RegistrationResponseModel {
    public String ActionGUID;
    public int clinicId;
    public int patientId;
    public String phone;
}
