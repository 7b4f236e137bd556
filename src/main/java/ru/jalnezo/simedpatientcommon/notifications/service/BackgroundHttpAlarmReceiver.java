/*
 * Handles the background alarm by rebuilding the GetMessagesRequest from the intent's JSON extra
 * and starting an HTTP load through MessageRepositoryManager. goAsync keeps the broadcast open
 * until the manager reports finished.
 */
package ru.jalnezo.simedpatientcommon.notifications.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequest;
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageRepositoryManager;

/**
 * Загружает новые сообщения по запросу, с которым был создан будильник
 */
public class BackgroundHttpAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String json = intent.getStringExtra(BackgroundAlarmManagerCreator.EXTRA_REQUEST);
        if (json == null)
            return;
        GetMessagesRequest request = HttpHelper.GSON.fromJson(json, GetMessagesRequest.class);
        // goAsync lets onReceive return while the load goes on; calling finish ends the broadcast,
        // and until then the system counts it as still being handled.
        final PendingResult result = goAsync();
        MessageRepositoryManager manager = new MessageRepositoryManager();
        manager.setListener(new MessageRepositoryManager.ProcessingCallback() {
            @Override
            public void started() {
            }

            @Override
            public void finished() {
                if (result != null)
                    result.finish();
            }
        });
        // The application context outlives this receiver call, which matters because loading
        // continues after onReceive returns.
        manager.startHttpLoading(context.getApplicationContext(), request);
    }
}
