/*
 * Schedules a one-shot wake-up alarm one second ahead that broadcasts a stored notification's
 * database id to NotificationAlarmReceiver, which decides whether to show it.
 */
package ru.jalnezo.simedpatientcommon.notifications.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Откладывает показ уведомления о сохраненном сообщении: будильник запускает
 * NotificationAlarmReceiver с id уведомления в БД.
 */
public class NotificationAlarmManagerCreator {

    public static final String EXTRA_NOTIFICATION_ID = "notification_id";
    private static final long PUSH_DELAY_MILLIS = 1000;

    public static void createPushAlarmManager(Context context, int notificationId) {
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        // The notification id is also the request code, so each notification gets its own
        // PendingIntent, and scheduling the same id again replaces the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PUSH_DELAY_MILLIS, pendingIntent);
    }
}
