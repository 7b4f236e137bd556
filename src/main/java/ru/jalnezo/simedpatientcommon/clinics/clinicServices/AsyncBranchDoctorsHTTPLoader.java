/*
 * Fetches the doctors of one branch of a medical organization with a background GET request and
 * passes each AsyncTask stage on to an OnAsynchronousProcessingChangesListener. The constructor
 * builds the full request URL once. onPreExecute runs on the UI thread, and doInBackground sends
 * the request on a worker thread and wraps the returned array in a list. onPostExecute or an
 * onCancelled method then hands the outcome back. Every callback checks the listener for null, so
 * the task also runs with no listener.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicServices;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Arrays;
import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class AsyncBranchDoctorsHTTPLoader extends AsyncTask<Void, Void, List<DoctorModel>>
{
    private String url = "";
    private OnAsynchronousProcessingChangesListener listener;
    private final int medorganizationId;

    public AsyncBranchDoctorsHTTPLoader(Context context, OnAsynchronousProcessingChangesListener listener, int medorganizationId, int branchId)
    {
        this.medorganizationId = medorganizationId;
        // The replace chain applies only to the all_branch_doctors template, because method calls
        // bind before +, so server_url is never searched for placeholders. With medorganizationId
        // 12 and branchId 3, the template's {MEDORG_ID}, {BRA_ID} and {RECEPTION_KIND} become 12,
        // 3 and 0.
        this.url = context.getResources().getString(R.string.server_url) +
                context.getResources().getString(R.string.all_branch_doctors)
                        .replace("{MEDORG_ID}", ""+medorganizationId)
                        .replace("{BRA_ID}", ""+branchId)
                        .replace("{RECEPTION_KIND}", "0");
        this.listener = listener;
    }

    public AsyncBranchDoctorsHTTPLoader(Context context, OnAsynchronousProcessingChangesListener listener, int medorganizationId, int branchId, int receptionKind)
    {
        this.medorganizationId = medorganizationId;
        this.url = context.getResources().getString(R.string.server_url) +
                context.getResources().getString(R.string.all_branch_doctors)
                        .replace("{MEDORG_ID}", ""+medorganizationId)
                        .replace("{BRA_ID}", ""+branchId)
                        .replace("{RECEPTION_KIND}", ""+receptionKind);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        if (listener != null)
            listener.onPreExecute();
    }

    @Override
    protected List<DoctorModel> doInBackground(Void... params)
    {
        if (listener != null)
            listener.doInBackground();

        HttpHelper helper = new HttpHelper();
        ResponseModel<DoctorModel[]> res = helper.SendGet(url, DoctorModel[].class);
        // A failure reaches the listener through onError from the worker thread, and onPostExecute
        // still follows with whatever data the response held, null when there was none.
        if (res.exception != null && listener != null)
        {
            listener.onError(helper.LastException);
        }
        return res.data != null ? Arrays.asList(res.data) : null;
    }

    @Override
    protected void onPostExecute(List<DoctorModel> doctorModels)
    {
        super.onPostExecute(doctorModels);
        if (listener != null)
            listener.onPostExecute(doctorModels);
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        if (listener != null)
            listener.onCancelled();
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel. Super is not invoked, so the
     * no-argument onCancelled is not reached from here and the listener hears of the cancel once.
     */
    @Override
    protected void onCancelled(List<DoctorModel> doctorModels)
    {
        if (listener != null)
            listener.onCancelled();
    }
}
