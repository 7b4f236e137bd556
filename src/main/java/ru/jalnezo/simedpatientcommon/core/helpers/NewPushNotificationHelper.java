/*
 * Builds and posts one system notification for a stored NotificationApp. build makes sure the
 * channel exists, prepares a tap intent for MainIntentAndListener, posts the notification under
 * notificationId and returns it. The same notificationId is both the PendingIntent request code
 * and the posting id, so a later post with that id replaces the one already shown.
 */
package ru.jalnezo.simedpatientcommon.core.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.ApplicationNotificationType;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.start.MainIntentAndListener;

/**
 * Показывает системное уведомление. Нажатие открывает MainIntentAndListener: сохраненное
 * сообщение сервера - с target_type notification и id сообщения, иначе - с типом и id объекта.
 */
public class NewPushNotificationHelper {

    /**
     * Every notification built here goes to this one channel; its visible name comes from a string
     * resource.
     */
    public static final String CHANNEL_ID = "clinic_messages";

    private final Context context;
    private final NotificationApp notification;

    private NewPushNotificationHelper(Context context, NotificationApp notification) {
        this.context = context;
        this.notification = notification;
    }

    public static NewPushNotificationHelper newInstance(Context context, NotificationApp notification) {
        return new NewPushNotificationHelper(context, notification);
    }

    /**
     * Создает канал, если его нет, и показывает уведомление с id notificationId
     */
    public Notification build() {
        // Channels exist only from API 26. Creating one with an id that already exists does not
        // add a second channel, so doing this on each build is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // A positive remoteMessageId marks a message that came from the server. Zero or a negative
        // value falls back to the object the notification points at.
        boolean isServerMessage = notification.remoteMessageId > 0;
        Intent intent = new Intent(context, MainIntentAndListener.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Both extras are strings. For remoteMessageId 57, target_type is the notification type
        // code and target_id is "57"; otherwise objectType and objectId are passed.
        intent.putExtra("target_type", String.valueOf(isServerMessage
                ? ApplicationNotificationType.notification.getTypeCode() : notification.objectType));
        intent.putExtra("target_id", isServerMessage
                ? String.valueOf(notification.remoteMessageId) : notification.objectId);
        // Intents that differ only in their extras match the same PendingIntent. The request code
        // notificationId keeps each notification's target separate, and FLAG_UPDATE_CURRENT
        // refreshes the extras when an id is reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notification.notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification result = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(notification.title)
                .setContentText(notification.content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.content))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        NotificationManagerCompat.from(context).notify(notification.notificationId, result);
        return result;
    }
}
