package ru.jalnezo.simedpatientcommon.core.businessLogic;

import android.content.Context;

import androidx.fragment.app.Fragment;

import ru.jalnezo.simedpatientcommon.notifications.NotificationFragment;

/**
 * Entry point to the app's data: patients, clinics and the clinic's workers.
 */
public class ApplicationDataManager {

    private static ApplicationDataManager instance;
    private Context mContext;

    private ApplicationDataManager(Context context) {
        mContext = context;
    }

    public static synchronized ApplicationDataManager getInstance(Context context) {
        if (instance == null)
            instance = new ApplicationDataManager(context);
        else
            instance.mContext = context;
        return instance;
    }

    public UserDataManager getUserManager() {
        return UserDataManager.getInstance(mContext);
    }

    public ClinicDataManager getClinicManager() {
        return ClinicDataManager.getInstance(mContext);
    }

    public WorkerDataManager getWorkerManager() {
        return WorkerDataManager.getInstance(mContext);
    }

    /**
     * Screens that more than one part of the app opens.
     */
    public static class CommonApplicationFragments {

        /**
         * One stored notification, by its local id.
         */
        public static Fragment GetNotificationFragment(int notificationId) {
            return NotificationFragment.newInstance(notificationId);
        }
    }
}
