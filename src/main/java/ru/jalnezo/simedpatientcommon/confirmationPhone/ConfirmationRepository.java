/*
 * Works on the locally stored patient through DBHelper and starts the phone and code confirmation
 * senders. The static senders check their input, attach the listener, then execute.
 */
package ru.jalnezo.simedpatientcommon.confirmationPhone;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;

/**
 * Phone confirmation: the stored patient's phone and flag, and the two requests to the server.
 * The senders return null when the request was started, otherwise the reason it was not.
 */
public class ConfirmationRepository {

    public String getPatientPhone(Context context, int patientId) {
        UserDataModel patient = new DBHelper(context).ReadPatient(patientId);
        // Null when no patient is stored under that id.
        return patient == null ? null : patient.Phone;
    }

    public void confirmPhone(Context context, boolean confirmed, int patientId) {
        DBHelper helper = new DBHelper(context);
        // Reads the record, sets the flag and writes it back; an unknown id changes nothing.
        UserDataModel patient = helper.ReadPatient(patientId);
        if (patient == null)
            return;
        patient.setPhoneConfirmed(confirmed);
        helper.EditPatient(patient);
    }

    public static String SendPhoneToConfirm(Context context, OnAsynchronousProcessingChangesListener listener, String phone, int medorgId) {
        // A blank phone returns the error text and starts nothing.
        if (StringHelper.IsNullOrWhiteSpace(phone))
            return "Не указан номер телефона";
        AsyncPhoneSender sender = new AsyncPhoneSender(context, phone, medorgId);
        // The listener is set before execute, so no event of the started sender can come before it
        // is attached.
        sender.setListener(listener);
        sender.execute();
        return null;
    }

    public static String SendCodeToConfirm(Context context, OnAsynchronousProcessingChangesListener listener, String phone, String code, int medorgId) {
        // The phone is checked first, so when both are blank only the phone message is returned.
        if (StringHelper.IsNullOrWhiteSpace(phone))
            return "Не указан номер телефона";
        if (StringHelper.IsNullOrWhiteSpace(code))
            return "Не указан код";
        AsyncCodeSender sender = new AsyncCodeSender(context, phone, code, medorgId);
        sender.setListener(listener);
        sender.execute();
        return null;
    }
}
