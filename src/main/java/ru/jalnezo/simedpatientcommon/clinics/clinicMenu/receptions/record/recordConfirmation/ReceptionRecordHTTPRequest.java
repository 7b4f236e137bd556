/*
 * Posts an internet appointment record to the server on an AsyncTask and relays each lifecycle
 * step to an OnAsynchronousProcessingChangesListener. doInBackground sends the model with
 * HttpHelper.SendPost and returns the server's string reply, or null on an exception, missing data
 * or a "-1" reply. onPostExecute passes that value to the listener, and cancellation with or
 * without a result calls the listener's onCancelled.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.recordConfirmation;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

/**
 * As an AsyncTask, each instance can run only once, so a new one is needed for every submission.
 */
public class ReceptionRecordHTTPRequest extends AsyncTask<Void, Void, String> {
    private static final String TAG = "ReceptionDatesHTTPLoader";

    private final String url;
    private final InternetRecordModel model;
    /**
     * Raw type, and null is allowed: every callback is skipped when it is absent.
     */
    private OnAsynchronousProcessingChangesListener listener;

    /**
     * The URL is resolved here, so the task keeps no reference to the Context.
     */
    public ReceptionRecordHTTPRequest(Context context, OnAsynchronousProcessingChangesListener listener, InternetRecordModel model) {
        url = context.getResources().getString(R.string.server_url)
                + context.getResources().getString(R.string.reception_record_mobile);
        this.model = model;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null)
            listener.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        // This listener call runs on the worker thread, not the UI thread.
        if (listener != null)
            listener.doInBackground();

        HttpHelper<String> httpHelper = new HttpHelper<>();
        ResponseModel<String> response = httpHelper.SendPost(url, model, String.class);

        // "-1" from the server means the record was not created
        if (response.exception != null || response.data == null || response.data.equals("-1")) {
            return null;
        } else {

            // The successful reply reaches the listener's onPostExecute as a String; callers get
            // null for every failure case.
            return response.data;
        }
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (listener != null)
            listener.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (listener != null)
            listener.onCancelled();
    }

    /**
     * Runs instead of onPostExecute when cancelled after the work finished; not calling super
     * keeps the no-argument onCancelled from also running, so the listener is notified once.
     */
    @Override
    protected void onCancelled(String s) {
        if (listener != null)
            listener.onCancelled();
    }

    /**
     * Booking data for the reception record endpoint: patient, clinic, doctor, date and time,
     * optional payment order details and the list of services; remote is a boxed Boolean so it may
     * be left null.
     */
    public static class InternetRecordModel {
        public String ReCaptcha;
        public String clientCardNumber;
        public String Name;
        public String parentCardNumber;
        public String Date;
        public int MEDORG_ID;
        public int BRA_ID;
        public String Phone;
        public String orderNumber;
        public String sberOrderNumber;
        public double orderSum;
        public String orderDate;
        public int DOCT_ID;
        public int WORK_ID;
        public Boolean remote;
        public String timeInterval;
        public List<InternetRecordService> services;
    }

    /**
     * One service line of the booking, with its position number, service id, count and cost.
     */
    public static class InternetRecordService {
        public int number;
        public int servId;
        public double count;
        public double cost;
    }
}
