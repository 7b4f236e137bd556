/*
 * Posts the phone number, the entered confirmation code and the clinic id to the server on a
 * background thread, and passes the outcome to an optional listener. The listener's onPreExecute
 * and onPostExecute run on the UI thread, while its doInBackground and onError run on the worker
 * thread. setListener must be called before execute, or none of these callbacks fire. The task
 * returns one of three things: the server's ConfirmationCodeResult marked true on HTTP 200, a new
 * ConfirmationCodeResult for any other status, or null when the transfer threw.
 */
package ru.jalnezo.simedpatientcommon.confirmationPhone;

import android.content.Context;
import android.os.AsyncTask;

import java.net.HttpURLConnection;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.CodeConfirmationModel;
import ru.jalnezo.simedpatientcommon.core.entities.PatientIdentificationModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class AsyncCodeSender extends AsyncTask<Void, Void, PatientIdentificationModel.ConfirmationCodeResult> {

    private String url;
    private final String code;
    private final String phone;
    private final int medorgId;
    private String guid;

    private OnAsynchronousProcessingChangesListener mListener;

    private PatientIdentificationModel.ConfirmationCodeResult confirmationCodeResult;

    public AsyncCodeSender(Context context, String phone, String code, int medorgId) {
        // The endpoint is the server_url resource with the send_code_to_confirmation path
        // appended. It is read once, when the task is built.
        this.url = context.getResources().getString(R.string.server_url) +
                context.getResources().getString(R.string.send_code_to_confirmation);

        this.phone = phone;
        this.code = code;
        this.medorgId = medorgId;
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
    protected PatientIdentificationModel.ConfirmationCodeResult doInBackground(Void... voids) {
        if (mListener != null) {
            mListener.doInBackground();
        }

        CodeConfirmationModel confirmationModel = new CodeConfirmationModel();
        confirmationModel.phone = this.phone;
        confirmationModel.code = this.code;
        confirmationModel.medorgId = this.medorgId;

        // SendPost is told to map the reply body to ConfirmationCodeResult. The ResponseModel it
        // returns carries either an exception, or a status code plus the parsed data.
        HttpHelper<PatientIdentificationModel.ConfirmationCodeResult> httpHelper = new HttpHelper<>();

        ResponseModel httpResponse = httpHelper.SendPost(
                url,
                confirmationModel,
                PatientIdentificationModel.ConfirmationCodeResult.class);

        if (httpResponse.exception != null) {
            if (mListener != null) {
                mListener.onError(httpResponse.exception);
            }
        } else {
            // Only HTTP 200 counts as acceptance. The parsed body is marked true in place, which
            // relies on SendPost filling data for a 200 reply.
            if (httpResponse.statusCode == HttpURLConnection.HTTP_OK) {
                ((PatientIdentificationModel.ConfirmationCodeResult) httpResponse.data).result = true;
                return (PatientIdentificationModel.ConfirmationCodeResult) httpResponse.data;
            }
            // The server refused the code: a result that is false, not the null of a failed transfer.
            return new PatientIdentificationModel.ConfirmationCodeResult();
        }
        // This line is reached only after an exception, once onError has already been called.
        // onPostExecute then hands null to the listener, and ConfirmationPresenter shows that null
        // as a connection failure.
        return null;
    }

    @Override
    protected void onPostExecute(PatientIdentificationModel.ConfirmationCodeResult confirmationCode) {
        super.onPostExecute(confirmationCode);
        if (mListener != null) {
            mListener.onPostExecute(confirmationCode);
        }
    }
}
