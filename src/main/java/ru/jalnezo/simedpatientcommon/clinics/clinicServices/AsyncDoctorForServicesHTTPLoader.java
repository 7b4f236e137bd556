/*
 * Asks the server, by POST, which workers can perform a list of services for a given organization,
 * branch, doctor and reception kind, and passes the resulting array to a listener. The constructor
 * fills a GetAllMedicForServiceRequest that is sent as the request body. doInBackground sends it
 * on a worker thread, and onPostExecute delivers the array on the UI thread. This task never calls
 * the listener's onPreExecute or onError.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicServices;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkersHTTPLoader;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class AsyncDoctorForServicesHTTPLoader extends AsyncTask<Void, Void, WorkersHTTPLoader.WORKER[]>
{
    private final String url;
    private final OnAsynchronousProcessingChangesListener listener;
    private final GetAllMedicForServiceRequest model;

    public AsyncDoctorForServicesHTTPLoader(Context context, OnAsynchronousProcessingChangesListener listener, int medorgId, int branchId, int doctId, int receptionKind, List<Integer> services)
    {
        url = context.getResources().getString(R.string.server_url) +
                context.getResources().getString(R.string.all_medic_for_servies);

        this.listener = listener;
        model = new GetAllMedicForServiceRequest();
        model.medorgId = medorgId;
        model.doctId = doctId;
        model.branchId = branchId;
        model.receptionKind = receptionKind;
        model.services = services;
    }

    @Override
    protected WorkersHTTPLoader.WORKER[] doInBackground(Void... params)
    {
        if (listener != null)
            listener.doInBackground();

        HttpHelper helper = new HttpHelper();
        ResponseModel<WorkersHTTPLoader.WORKER[]> res = helper.SendPost(url, model, WorkersHTTPLoader.WORKER[].class);
        // On a failed request the task returns null, so the listener's onPostExecute receives null
        // with no earlier onError call.
        if (res.exception != null)
        {
            return null;
        }

        return res.data;
    }

    @Override
    protected void onPostExecute(WorkersHTTPLoader.WORKER[] workers)
    {
        super.onPostExecute(workers);
        if (listener != null)
            listener.onPostExecute(workers);
    }

    /**
     * AsyncTask's default onCancelled(result) calls this method, so the listener is told of a
     * cancel even when it comes during the request.
     */
    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        if (listener != null)
            listener.onCancelled();
    }
}
