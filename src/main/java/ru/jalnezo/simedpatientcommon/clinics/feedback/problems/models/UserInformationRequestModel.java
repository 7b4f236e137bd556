package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;

/**
 * Names the patient the feedback requests are made for.
 */
public class UserInformationRequestModel {
    public int medorgId;
    public String barcode;
    public String phone;

    /**
     * Fills the patient fields: clinic id 0 is the app's clinic, user id 0 (or an unknown one) the
     * current user. Returns null when there is no user.
     */
    public static <T extends UserInformationRequestModel> T fill(T model, Context context, int clinicId, int userId) {
        UserDataManager manager = UserDataManager.getInstance(context);
        UserDataModel user = userId == 0 ? null : manager.getLocalUser(userId);
        if (user == null)
            user = manager.getCurrentUser();
        if (user == null)
            return null;
        model.medorgId = clinicId != 0 ? clinicId : DataPathDefault.clinicIdLoadFromXml(context);
        model.barcode = manager.getBarcodeObserver(model.medorgId, user.PatientId);
        model.phone = user.Phone;
        return model;
    }
}
