package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Date;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

/**
 * Loads the workers of a clinic's branch with a GET request. Every callback but doInBackground
 * arrives on the main thread; a failed transfer arrives as onError.
 */
public class WorkersHTTPLoader extends AsyncTask<Void, Void, WorkerDataModel.WorkerListModel> {
    private final String url;
    private final OnAsynchronousProcessingChangesListener<WorkerDataModel.WorkerListModel> listener;
    private Exception exception;

    public WorkersHTTPLoader(Context context, OnAsynchronousProcessingChangesListener<WorkerDataModel.WorkerListModel> listener, int medorgId, int branchId) {
        url = context.getResources().getString(R.string.server_url) +
                context.getResources().getString(R.string.all_medorg_workers)
                        .replace("{MEDORG_ID}", "" + medorgId)
                        .replace("{BRA_ID}", "" + branchId);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null)
            listener.onPreExecute();
    }

    @Override
    protected WorkerDataModel.WorkerListModel doInBackground(Void... voids) {
        if (listener != null)
            listener.doInBackground();
        ResponseModel<WorkerDataModel.WorkerListModel> res = new HttpHelper<WorkerDataModel.WorkerListModel>()
                .SendGet(url, WorkerDataModel.WorkerListModel.class);
        exception = res.exception;
        return res.data;
    }

    @Override
    protected void onPostExecute(WorkerDataModel.WorkerListModel result) {
        if (listener == null)
            return;
        if (exception != null)
            listener.onError(exception);
        else
            listener.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        if (listener != null)
            listener.onCancelled();
    }

    /**
     * One worker as the server describes it for booking (medic_info, workers for services).
     */
    public static class WORKER {
        public int workerId;
        /** Base64 picture, may be empty. */
        public String photo;
        /** Full name. */
        public String name;
        public String specialization;
        public String qualification;
        public String desc;
        /** Nearest free day, or null. */
        public Date freeDay;
        public String workWith;
        /** Services, one a line. */
        public String services;
        /** Booking with this worker needs prepayment. */
        public boolean onlyPrepaid;
    }
}
