/*
 * Fetches all doctors of a medical organization with a background GET request and passes each
 * AsyncTask stage on to an OnAsynchronousProcessingChangesListener. The URL is built once in the
 * constructor. doInBackground runs the request on a worker thread and wraps the returned array in
 * a list, which onPostExecute passes to the listener on the UI thread. Null checks on the listener
 * let the task run without one.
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

public class AsyncDoctorsHTTPLoader extends AsyncTask<Void, Void, List<DoctorModel>>
{
    private String url = "";
    private OnAsynchronousProcessingChangesListener listener;
    private final int medorganizationId;   

    public AsyncDoctorsHTTPLoader(Context context, OnAsynchronousProcessingChangesListener listener, int medorganizationId)
    {
        this.medorganizationId = medorganizationId;
        // Only the all_medorg_doctors template goes through replace, since method calls bind
        // before +. This constructor fixes the reception kind at 0, which gives the same URL as
        // the other constructor called with receptionKind 0.
        this.url = context.getResources().getString(R.string.server_url) +
                context.getResources().getString(R.string.all_medorg_doctors)
                        .replace("{MEDORG_ID}", ""+medorganizationId)
                        .replace("{RECEPTION_KIND}", "0");

        this.listener = listener;
    }

    public AsyncDoctorsHTTPLoader(Context context, OnAsynchronousProcessingChangesListener listener, int medorganizationId, int receptionKind)
    {
        this.medorganizationId = medorganizationId;
        this.url = context.getResources().getString(R.string.server_url) +
                context.getResources().getString(R.string.all_medorg_doctors)
                        .replace("{MEDORG_ID}", ""+medorganizationId)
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
        if (res.exception != null && listener != null) 
        {
            listener.onError(helper.LastException);
        }
        // Arrays.asList returns a fixed-size list backed by the array, so it can still be sorted
        // in place, as ClinicDoctorsViewModel does. A response with no data gives null.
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
     * Runs in place of onPostExecute once the task is cancelled, so the listener gets onCancelled
     * and never a result list.
     */
    @Override
    protected void onCancelled(List<DoctorModel> doctorModels)
    {
        if (listener != null)
            listener.onCancelled();
    }
}
