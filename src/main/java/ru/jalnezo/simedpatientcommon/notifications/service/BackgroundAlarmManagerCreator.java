/*
 * Schedules, checks and cancels a repeating wake-up alarm that about every fifteen minutes
 * broadcasts a JSON GetMessagesRequest to BackgroundHttpAlarmReceiver. Every public method goes
 * through getPendingIntent, so one phone, clinic id and barcode always map to the same
 * PendingIntent. isStarted and cancel only look that PendingIntent up, while
 * createBackgroundHttpAlarmManager creates or updates it and arms the alarm again.
 */
package ru.jalnezo.simedpatientcommon.notifications.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequest;

/**
 * Фоновая загрузка сообщений: повторяющийся будильник запускает BackgroundHttpAlarmReceiver с
 * запросом. Один будильник на пользователя и клинику запроса.
 */
public class BackgroundAlarmManagerCreator {

    public static final String EXTRA_REQUEST = "get_messages_request";
    private static final long INTERVAL_MILLIS = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    public static boolean isStarted(Context context, GetMessagesRequest request) {
        return getPendingIntent(context, request, PendingIntent.FLAG_NO_CREATE) != null;
    }

    public static void createBackgroundHttpAlarmManager(Context context, GetMessagesRequest request) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent, so a changed request is
        // sent from the next firing on.
        PendingIntent pendingIntent = getPendingIntent(context, request, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + INTERVAL_MILLIS, INTERVAL_MILLIS, pendingIntent);
    }

    public static void cancel(Context context, GetMessagesRequest request) {
        PendingIntent pendingIntent = getPendingIntent(context, request, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent == null)
            return;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        // Cancelling the PendingIntent as well makes isStarted return false afterwards, because
        // cancelling the alarm alone leaves the PendingIntent registered.
        pendingIntent.cancel();
    }

    private static PendingIntent getPendingIntent(Context context, GetMessagesRequest request, int flags) {
        Intent intent = new Intent(context, BackgroundHttpAlarmReceiver.class);
        intent.putExtra(EXTRA_REQUEST, HttpHelper.GSON.toJson(request));
        // Extras do not tell PendingIntents apart, so this request code is what keeps one alarm
        // per user and clinic. Requests that differ only in onlyNew or messageType share one
        // alarm.
        int requestCode = (request.phone + "|" + request.medorgId + "|" + request.barcode).hashCode();
        return PendingIntent.getBroadcast(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }
}
