/*
 * Fetches, on a background thread, the branches where a given doctor of a medical organization
 * takes a given kind of reception, and reports each task stage to an optional listener. The
 * constructor builds the request URL once from string resources. doInBackground sends a GET
 * through HttpHelper, and onPostExecute hands the array to the listener on the UI thread. A failed
 * request or null data reaches the listener as an empty array, never null.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection;

import android.content.Context;
import android.os.AsyncTask;


import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class DoctorBranchesHTTPLoader extends AsyncTask<Void, Void, BranchReceptionRecordModel[]> {

    private static final String TAG = "DoctorBranchesHTTPLoader";

    private OnAsynchronousProcessingChangesListener<BranchReceptionRecordModel[]> listener;
    private final String url;

    public DoctorBranchesHTTPLoader(Context context, OnAsynchronousProcessingChangesListener<BranchReceptionRecordModel[]> listener, int medOrgID, int doctID, int receptionKind) {
        super();
        String baseServerURL = context.getResources().getString(R.string.server_url);
        // The URL is the server_url resource followed by the doctor_branches template, with each
        // placeholder replaced by the decimal ID; for example, doctID 42 puts "42" where {DOCT_ID}
        // was.
        url = baseServerURL + context.getResources().getString(R.string.doctor_branches)
                .replace("{MEDORG_ID}", medOrgID + "")
                .replace("{DOCT_ID}", doctID + "")
                .replace("{RECEPTION_KIND}", receptionKind + "");

        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null)
            listener.onPreExecute();
    }

    @Override
    protected BranchReceptionRecordModel[] doInBackground(Void... params) {
        // This listener callback runs on the worker thread, so it must not touch views.
        if (listener != null)
            listener.doInBackground();

        HttpHelper<BranchReceptionRecordModel[]> helper = new HttpHelper<>();
        ResponseModel<BranchReceptionRecordModel[]> responseModel = helper.SendGet(url, BranchReceptionRecordModel[].class);

        // A non-null exception marks failure; returning null here makes onPostExecute substitute
        // an empty array.
        if (responseModel.exception == null) {
            return responseModel.data;
        } else {
            //TODO: Залогировать responseModel.exception
            return null;
        }
    }

    @Override
    protected void onPostExecute(BranchReceptionRecordModel[] branches) {
        super.onPostExecute(branches);
        if (branches == null)
            branches = new BranchReceptionRecordModel[0];

        if (listener != null)
            listener.onPostExecute(branches);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (listener != null)
            listener.onCancelled();
    }

    @Override
    protected void onCancelled(BranchReceptionRecordModel[] branchReceptionRecordModels) {
        if (listener != null)
            listener.onCancelled();
    }


    public class WorkingDayList {
        public String dateTime;
    }
}
