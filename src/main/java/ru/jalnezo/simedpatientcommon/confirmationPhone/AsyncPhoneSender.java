/*
 * Asks the server to start phone confirmation by posting the phone, the clinic id and a guid
 * derived from the phone. The task's result type is Void, so the returned ConfirmationCode travels
 * in a field that onPostExecute hands to the listener, not as the return value. The reply's status
 * code is copied onto that object, which lets ConfirmationPresenter treat status 0 as a connection
 * failure.
 */
package ru.jalnezo.simedpatientcommon.confirmationPhone;

import android.content.Context;
import android.os.AsyncTask;

import ru.jalnezo.simedpatientcommon.Decode;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.PatientIdentificationModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class AsyncPhoneSender extends AsyncTask<Void, Void, Void> {

    private String url = "";
    private final String phone;
    private final int medorgId;
    private final String guid;

    private OnAsynchronousProcessingChangesListener mListener;
    private PatientIdentificationModel.ConfirmationCode confirmationCode;

    public AsyncPhoneSender(Context context, String phone, int medorgId) {
        this.url = context.getResources().getString(R.string.server_url) +
                context.getResources().getString(R.string.send_phone_to_confirmation);

        this.phone = phone;
        this.medorgId = medorgId;

        // The guid is produced by Decode.MD5 from the phone concatenated with the
        // keyForPhoneConfirmation string resource.
        guid = Decode.MD5(phone + context.getString(R.string.keyForPhoneConfirmation));
    }

    public void setListener(OnAsynchronousProcessingChangesListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mListener != null) {
            mListener.onPreExecute();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (mListener != null) {
            mListener.doInBackground();
        }

        PatientIdentificationModel patientIdentification = new PatientIdentificationModel();
        patientIdentification.Phone = this.phone;
        patientIdentification.medorgId = this.medorgId;
        patientIdentification.guid = this.guid;

        HttpHelper<PatientIdentificationModel.ConfirmationCode> httpHelper = new HttpHelper<>();

        ResponseModel httpResponse = httpHelper.SendPost(
                url,
                patientIdentification,
                PatientIdentificationModel.ConfirmationCode.class);

        // When a listener is set, an exception ends the task here after onError. confirmationCode
        // then stays null, and onPostExecute reports null.
        if (httpResponse.exception != null) {
            if (mListener != null) {
                mListener.onError(httpResponse.exception);
                return null;
            }
        }

        // If the reply carries no data, the field is left null. The listener then receives null,
        // not an object with a status code.
        if (httpResponse.data != null) {
            confirmationCode = (PatientIdentificationModel.ConfirmationCode) httpResponse.data;
            confirmationCode.httpCode = httpResponse.statusCode;
        }


        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (mListener != null) {
            // The field is passed rather than aVoid because doInBackground returns null on every
            // path.
            mListener.onPostExecute(confirmationCode);
        }
    }
}
