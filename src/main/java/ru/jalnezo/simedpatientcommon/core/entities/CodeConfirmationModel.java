/*
 * Carries a code together with a phone number and a medorgId.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

public class CodeConfirmationModel {
    public String code;
    public String phone;
    public int medorgId;
}
