package ru.jalnezo.simedpatientcommon.core.businessLogic;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkersHTTPLoader;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;

/**
 * The clinic's workers, loaded from the server.
 */
public class WorkerDataManager {

    private static WorkerDataManager instance;
    private Context mContext;

    private WorkerDataManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized WorkerDataManager getInstance(Context context) {
        if (instance == null)
            instance = new WorkerDataManager(context);
        else
            instance.mContext = context.getApplicationContext();
        return instance;
    }

    /**
     * Loads the workers of a clinic's branch (0: all branches); the listener gets the list on the
     * main thread.
     */
    public void StartHttpLoading(OnAsynchronousProcessingChangesListener<WorkerDataModel.WorkerListModel> listener, int clinicId, int branchId) {
        new WorkersHTTPLoader(mContext, listener, clinicId, branchId).execute();
    }
}
