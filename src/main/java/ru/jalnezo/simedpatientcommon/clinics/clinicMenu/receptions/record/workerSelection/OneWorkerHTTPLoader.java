/*
 * Fetches one worker's record from the server on an AsyncTask and passes it to a listener. The
 * constructor builds the request URL once from the server_url resource and the medic_info
 * template. Each AsyncTask hook forwards to the listener when one was given. doInBackground
 * notifies the listener on the background thread before sending the GET. A failed request reaches
 * onPostExecute as null.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection;

import android.content.Context;
import android.os.AsyncTask;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class OneWorkerHTTPLoader extends AsyncTask<Void, Void, WorkersHTTPLoader.WORKER> {
    private final String url;
    private OnAsynchronousProcessingChangesListener<WorkersHTTPLoader.WORKER> listener;

    /**
     * Fills the placeholders by plain text replacement, which replaces every occurrence: for
     * medorg_id 3 and work_id 17, each {MEDORG_ID} becomes 3 and each {WORK_ID} becomes 17, then
     * the base URL is prepended.
     */
    public OneWorkerHTTPLoader(Context context, OnAsynchronousProcessingChangesListener<WorkersHTTPLoader.WORKER> iOnAsynchronousProcessingChangesListener, int medorg_id, int work_id) {
        String base_url = context.getResources().getString(R.string.server_url);
        String extra_part = context.getResources().getString(R.string.medic_info);
        extra_part = extra_part.replace("{MEDORG_ID}","" + medorg_id);
        extra_part = extra_part.replace("{WORK_ID}","" + work_id);

        listener = iOnAsynchronousProcessingChangesListener;
        url = base_url + extra_part;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null)
            listener.onPreExecute();
    }

    @Override
    protected WorkersHTTPLoader.WORKER doInBackground(Void... voids) {

        if (listener != null)
            listener.doInBackground();

        HttpHelper httpHelper = new HttpHelper();

        ResponseModel model = httpHelper.SendGet(url, WorkersHTTPLoader.WORKER.class);
        // Any exception recorded by SendGet turns into a null result; otherwise data is cast to
        // the WORKER class passed as the target type.
        if(model.exception == null)
            return (WorkersHTTPLoader.WORKER)model.data;
        else
            return null;
    }

    @Override
    protected void onPostExecute(WorkersHTTPLoader.WORKER worker) {
        super.onPostExecute(worker);
        if (listener != null)
            listener.onPostExecute(worker);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (listener != null)
            listener.onCancelled();
    }

    /**
     * Runs instead of onPostExecute when the task is cancelled after its work finished, and the
     * result is dropped. Because super is not called, the no-argument onCancelled is not reached,
     * so the listener is told once.
     */
    @Override
    protected void onCancelled(WorkersHTTPLoader.WORKER worker) {
        if (listener != null)
            listener.onCancelled();
    }
}
