/*
 * Loads the services one doctor offers, given organization, branch, work and reception kind, with
 * a background GET request and returns them as a list through an
 * OnAsynchronousProcessingChangesListener. The constructor fills every placeholder of the
 * doctor_services template once. The AsyncTask callbacks then report start, errors, results and
 * cancellation to the listener, each guarded against a null listener.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicServices;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Arrays;
import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class AsyncServiceHTTPLoader extends AsyncTask<Void, Void, List<ServiceModel>>
{
    private String url = "";
    private OnAsynchronousProcessingChangesListener listener;
    private final int medorganizationId;
    private final int doctorId;

    public AsyncServiceHTTPLoader(Context context, OnAsynchronousProcessingChangesListener listener, int medorganizationId, int doctorId, int workId, int receptionKind, int branchId )
    {
        this.medorganizationId = medorganizationId;
        this.doctorId = doctorId;
        // Each {…} placeholder is replaced with the decimal text of its argument. Any "%26" in the
        // template, the percent-encoded ampersand, becomes a literal &, so the URL carries
        // separate query parameters.
        this.url = context.getResources().getString(R.string.server_url) +
                context.getResources().getString(R.string.doctor_services)
                        .replace("{MEDORG_ID}", ""+medorganizationId)
                        .replace("{DOCT_ID}", ""+doctorId)
                        .replace("{RECEPTION_KIND}", ""+receptionKind)
                        .replace("{WORK_ID}", ""+workId)
                        .replace("{BRANCH_ID}", ""+branchId)
                        .replace("%26", "&");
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
    protected List<ServiceModel> doInBackground(Void... params)
    {
        if (listener != null)
            listener.doInBackground();

        HttpHelper helper = new HttpHelper();
        ResponseModel<ServiceModel[]> res = helper.SendGet(url, ServiceModel[].class);
        // An error reaches the listener through onError from the worker thread, and onPostExecute
        // then follows with whatever data the response held, null when there was none.
        if (res.exception != null && listener != null)
        {
            listener.onError(helper.LastException);
        }
        return res.data != null ? Arrays.asList(res.data) : null;
    }

    @Override
    protected void onPostExecute(List<ServiceModel> services)
    {
        super.onPostExecute(services);
        if (listener != null)
            listener.onPostExecute(services);
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        if (listener != null)
            listener.onCancelled();
    }

    /**
     * Replaces onPostExecute after a cancel and signals the listener once.
     */
    @Override
    protected void onCancelled(List<ServiceModel> services)
    {
        if (listener != null)
            listener.onCancelled();
    }
}
