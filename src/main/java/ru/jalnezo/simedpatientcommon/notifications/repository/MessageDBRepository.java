package ru.jalnezo.simedpatientcommon.notifications.repository;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;

/**
 * Сообщения, сохраненные в локальной БД
 */
public class MessageDBRepository {

    /**
     * Первое сохраненное уведомление с этим id сообщения сервера. Если его нет -
     * IndexOutOfBoundsException.
     */
    public NotificationApp GetNotificationRemoteMessage(Context context, int remoteMessageId) {
        return new DBHelper(context).ReadNotificationsAtRemoteMessageId(remoteMessageId).get(0);
    }
}
