/*
 * Sends a patient registration request through AuthorizationHttpInteractor and passes its progress
 * to an OnRegistrationStateChangedListener. When the answer carries a non-blank ActionGUID, the
 * request is stored in the local database as a "registration" authentication entry for that
 * patient, clinic and phone. This happens before the listener gets the result.
 */
package ru.jalnezo.simedpatientcommon.registration;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.authorization.v2.AuthorizationHttpInteractor;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.RegistrationRequestModel;
import ru.jalnezo.simedpatientcommon.core.entities.RegistrationResponseModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;

/**
 * Sends a patient's registration request to the clinic and stores the accepted request (its GUID)
 * as an unfinished authentication.
 */
public class RegistrationPatientRepository {

    /**
     * StartRegistration calls only onRegistrationStart, onRegistrationExecute and
     * onRegistrationError, and the error callback always gets the same fixed message.
     */
    public interface OnRegistrationStateChangedListener {
        void onDestroy();

        void onRegistrationError(String error);

        void onRegistrationStart();

        void onRegistrationExecute(RegistrationResponseModel result);

        void onRegistrationCheckerServiceStart(String actionGuid, int clinicId, int patientId, String phone);
    }

    /**
     * False when there is nothing to send.
     */
    public boolean StartRegistration(final Context context, final OnRegistrationStateChangedListener listener, final RegistrationRequestModel model) {
        // Returns false without calling the listener when there is no model or patient. True only
        // means the request was handed off, not that it succeeded.
        if (model == null || model.Patient == null)
            return false;
        AuthorizationHttpInteractor.sendAuthorizationRequest(context, model, new OnSimpleProcessingChangesListener<RegistrationResponseModel>() {
            @Override
            public void onPreExecute() {
                listener.onRegistrationStart();
            }

            @Override
            public void onPostExecute(RegistrationResponseModel result) {
                // A null result or a blank GUID is still passed to onRegistrationExecute, so the
                // listener must handle both.
                if (result != null && !StringHelper.IsNullOrWhiteSpace(result.ActionGUID))
                    new DBHelper(context).AddAuthenticationInformation("registration", model.Patient.PatientId,
                            model.ClinicId, model.Patient.Phone, false, false, result.ActionGUID, null);
                listener.onRegistrationExecute(result);
            }

            @Override
            public void onError(Exception e) {
                listener.onRegistrationError("Ошибка при отправке заявки на регистрацию. Проверьте подключение к интернету");
            }
        });
        return true;
    }
}
