/*
 * Requests workers' free reception days on an AsyncTask and passes the parsed response to a
 * listener. Both constructors build the URL once from server_url and the
 * free_days_all_medic_by_workers template, filling the organization, branch, doctor, worker and
 * reception-kind placeholders. One constructor takes these from a WorkerDataModel, the other as
 * plain ints. doInBackground sends the GET and returns null when an exception was recorded.
 * onPostExecute hands the result to the listener on the UI thread.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Date;
import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class WorkerFreeDayHTTPLoader extends AsyncTask<Void, Void, WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse> {
    private final String url;
    WorkerDataModel worker;
    private final OnAsynchronousProcessingChangesListener<FreeDaysAllMedicByWorkersResponse> listener;


    /**
     * Only the worker's first branch ID is used, so branchIDs must hold at least one entry: an
     * empty list makes get(0) throw IndexOutOfBoundsException from this constructor.
     */
    public WorkerFreeDayHTTPLoader(Context context, OnAsynchronousProcessingChangesListener<WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse> iOnAsynchronousProcessingChangesListener, WorkerDataModel _worker, int doctorid, int recKind) {
        String base_url = context.getResources().getString(R.string.server_url);
        String extra_part = context.getResources().getString(R.string.free_days_all_medic_by_workers);
        extra_part = extra_part.replace("{MEDORG_ID}","" + _worker.medorgId);
        extra_part = extra_part.replace("{BRA_ID}","" + _worker.branchIDs.get(0));
        extra_part = extra_part.replace("{DOCT_ID}","" +doctorid);
        extra_part = extra_part.replace("{WORK_ID}","" +_worker.workerId);
        extra_part = extra_part.replace("{RECEPTION_KIND}","" +recKind);

        listener = iOnAsynchronousProcessingChangesListener;
        url = base_url + extra_part;
        worker = _worker;
    }

    /**
     * Builds the same URL with every value given explicitly, so any branch can be queried; the
     * worker field is left null here.
     */
    public WorkerFreeDayHTTPLoader(Context context, OnAsynchronousProcessingChangesListener<FreeDaysAllMedicByWorkersResponse> iOnAsynchronousProcessingChangesListener, int medorgId, int branchId, int  doctorId, int workId, int recKind) {
        String base_url = context.getResources().getString(R.string.server_url);
        String extra_part = context.getResources().getString(R.string.free_days_all_medic_by_workers);
        extra_part = extra_part.replace("{MEDORG_ID}","" + medorgId);
        extra_part = extra_part.replace("{BRA_ID}","" + branchId);
        extra_part = extra_part.replace("{DOCT_ID}","" + doctorId);
        extra_part = extra_part.replace("{WORK_ID}","" + workId);
        extra_part = extra_part.replace("{RECEPTION_KIND}","" + recKind);

        listener = iOnAsynchronousProcessingChangesListener;
        url = base_url + extra_part;
    }

    @Override
    protected void onPostExecute(FreeDaysAllMedicByWorkersResponse obj) {
        super.onPostExecute(obj);
        if (listener != null)
            listener.onPostExecute(obj);
    }

    @Override
    protected FreeDaysAllMedicByWorkersResponse doInBackground(Void... voids) {

        // Runs on the background thread before the request is sent.
        if (listener != null)
            listener.doInBackground();

        HttpHelper httpHelper = new HttpHelper();

        // An exception recorded in the response model yields null, which the listener receives as
        // the result.
        ResponseModel model = httpHelper.SendGet(url, FreeDaysAllMedicByWorkersResponse.class);
        if(model.exception == null)
            return (FreeDaysAllMedicByWorkersResponse)model.data;
        else
            return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (listener != null)
            listener.onCancelled();
    }

    /**
     * Response shape: one WorkerWorkingDays per worker, each holding Work_ID and a list of branch
     * and free-day pairs. These are inner, non-static classes, so each instance is tied to an
     * enclosing loader.
     */
    public class FreeDaysAllMedicByWorkersResponse {
        public List<WorkerWorkingDays> WorkerWorkingDaysList;
    }

    public class WorkerWorkingDays {

        public int Work_ID;
        public List<WorkingDayList> WorkingDayList;
    }

    public class WorkingDayList {
        public int Branch_ID;
        public Date FreeDay;
    }
}
