/*
 * Fetches a clinic's reception services from the server on a background thread and hands them to
 * an optional listener. A constructor builds the request URL once from two string resources,
 * filling placeholders with the given ids. AsyncTask then runs onPreExecute on the UI thread, the
 * GET request off it, and then onPostExecute or onCancelled on the UI thread. Each step forwards
 * to the listener when one was given, and a failed request arrives as a null result.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.serviceSelection;

import android.content.Context;
import android.os.AsyncTask;


import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class ReceptionServicesHTTPLoader extends AsyncTask<Void, Void, ServiceModel[]> {

    private static final String TAG = "ReceptionServicesHTTPLoader";

    /**
     * Null when the listener-less constructor is used, so every callback checks it before
     * forwarding.
     */
    private OnAsynchronousProcessingChangesListener mListener;
    private final String url;

    public ReceptionServicesHTTPLoader(Context context, OnAsynchronousProcessingChangesListener listener, int MedOrg, int doct_id,
                                       int worker_id, int receptionKind, int branchId) {
        String serverURL = context.getResources().getString(R.string.server_url);
        String urlAdd = context.getResources().getString(R.string.doctor_services);
        // The replace calls bind to urlAdd before concatenation, so only the path template is
        // substituted and never the server part. For example, doct_id 42 turns {DOCT_ID} into 42,
        // and any %26 in the template becomes a literal &.
        url = serverURL + urlAdd
                .replace("{MEDORG_ID}", MedOrg + "")
                .replace("{DOCT_ID}", doct_id + "")
                .replace("{RECEPTION_KIND}", receptionKind + "")
                .replace("{WORK_ID}", worker_id + "")
                .replace("{BRANCH_ID}", branchId + "")
                .replace("%26", "&");
        this.mListener = listener;
    }

    public ReceptionServicesHTTPLoader(Context context, OnAsynchronousProcessingChangesListener listener, int MedOrg) {
        String serverURL = context.getResources().getString(R.string.server_url);
        String urlAdd = context.getResources().getString(R.string.doctor_services_for_clinic);
        // Only {MEDORG_ID} is substituted here, and %26 is left as it is.
        url = serverURL + urlAdd
                .replace("{MEDORG_ID}", MedOrg + "");
        this.mListener = listener;
    }

    // Конструктор без лисненера онбекендной загрузки
    public ReceptionServicesHTTPLoader(Context context, int MedOrg, int doct_id,
                                       int worker_id, int receptionKind, int branchId) {
        String serverURL = context.getResources().getString(R.string.server_url);
        String urlAdd = context.getResources().getString(R.string.doctor_services);
        url = serverURL + urlAdd
                .replace("{MEDORG_ID}", MedOrg + "")
                .replace("{DOCT_ID}", doct_id + "")
                .replace("{RECEPTION_KIND}", receptionKind + "")
                .replace("{WORK_ID}", worker_id + "")
                .replace("{BRANCH_ID}", branchId + "")
                .replace("%26", "&");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mListener != null) mListener.onPreExecute();
    }

    @Override
    protected ServiceModel[] doInBackground(Void... voids) {
        // This listener hook runs on the worker thread, so it must not touch views.
        if (mListener != null) mListener.doInBackground();

        HttpHelper http = new HttpHelper();
        ResponseModel resp = http.SendGet(url, ServiceModel[].class);

        // Success is judged only by the response's exception field; when that field is set, null
        // goes to onPostExecute, which listeners must handle.
        if (resp.exception == null) return (ServiceModel[])resp.data;
        else return null;
    }

    @Override
    protected void onPostExecute(ServiceModel[] services) {
        super.onPostExecute(services);
        if (mListener != null) mListener.onPostExecute(services);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mListener != null) mListener.onCancelled();
    }

    @Override
    protected void onCancelled(ServiceModel[] services) {
        // Runs instead of onPostExecute once the task has been cancelled, and notifies the
        // listener directly while ignoring the result.
        if (mListener != null) mListener.onCancelled();
    }
}
