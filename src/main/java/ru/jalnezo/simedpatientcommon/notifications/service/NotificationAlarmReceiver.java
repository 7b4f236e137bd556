/*
 * When the alarm fires, reads the notification by its database id. If it still needs a push and
 * has not been shown, builds the system notification and clears its need-push flag.
 */
package ru.jalnezo.simedpatientcommon.notifications.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.helpers.NewPushNotificationHelper;

/**
 * Показывает уведомление о сохраненном непрочитанном сообщении один раз
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int notificationId = intent.getIntExtra(NotificationAlarmManagerCreator.EXTRA_NOTIFICATION_ID, 0);
        DBHelper dbHelper = new DBHelper(context);
        NotificationApp notification = dbHelper.ReadNotification(notificationId);
        if (notification.notificationId <= 0 || !notification.isNeedPush || notification.isShown)
            return;
        NewPushNotificationHelper.newInstance(context, notification).build();
        // Because the flag is cleared after building, a repeated alarm for the same id returns
        // early at the check above.
        dbHelper.EditNotificationIsNeadPush(notificationId, false);
    }
}
