/*
 * Forwards each broadcast it receives to one settable listener; with no listener set, the
 * broadcast is ignored.
 */
package ru.jalnezo.simedpatientcommon.core.actions.action.medicalData;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told (by ActionsRepositoryManager) that documents of reception records were received or removed.
 */
public class NecessityUpdateReceptionDocuments extends BroadcastReceiver {
    /**
     * ActionsRepositoryManager sends this action with the app's package set, so a receiver must be
     * registered for this action in the same app.
     */
    public static final String ACTION = "ru.jalnezo.reception_record_documents";

    private INecessityUpdateReceptionDocumentsListener listener;

    /**
     * Replaces any earlier listener; null stops forwarding.
     */
    public void setListener(INecessityUpdateReceptionDocumentsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null)
            listener.onReceive();
    }

    public interface INecessityUpdateReceptionDocumentsListener {
        void onReceive();
    }
}
