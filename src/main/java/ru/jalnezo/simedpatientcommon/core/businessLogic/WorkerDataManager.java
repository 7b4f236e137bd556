/*
 * Keeps one process-wide instance holding the application context, and starts an asynchronous GET
 * for the workers of a clinic's branch.
 */
package ru.jalnezo.simedpatientcommon.core.businessLogic;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;

/**
 * The clinic's workers, loaded from the server.
 */
public class WorkerDataManager {

    private static WorkerDataManager instance;
    /**
     * Replaced on every getInstance call; only the application context is kept, so the static
     * instance holds no activity.
     */
    private Context mContext;

    private WorkerDataManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized, so two threads calling it first still create a single instance.
     */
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
        // The all_medorg_workers resource carries {MEDORG_ID} and {BRA_ID} placeholders; clinicId
        // 5 and branchId 0 replace them with "5" and "0" before the server_url prefix is joined.
        String url = mContext.getString(R.string.server_url) + mContext.getString(R.string.all_medorg_workers)
                .replace("{MEDORG_ID}", "" + clinicId)
                .replace("{BRA_ID}", "" + branchId);
        // Returns at once; the result or error reaches the listener through HttpAsyncHelper.
        new HttpAsyncHelper<>(url, listener).get(WorkerDataModel.WorkerListModel.class);
    }
}
