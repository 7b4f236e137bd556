/*
 * Runs the notification HTTP calls and turns their results into local database changes and
 * progress signals. startHttpLoading requests the user's messages and stores each one the database
 * helper reports as not yet added, scheduling a push alarm for stored unread ones. The image
 * loader writes a fetched image onto the first stored notification with the same remote ID. The
 * removal call relays progress for the per-message delete requests. All three report to the shared
 * listener field, read when each callback fires, so a listener set mid-request receives that
 * request's finished call. Every cancel, error and post-execute path calls finished.
 */
package ru.jalnezo.simedpatientcommon.notifications.repository;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType;
import ru.jalnezo.simedpatientcommon.notifications.UnreadMessagesViewModel;
import ru.jalnezo.simedpatientcommon.notifications.models.DeleteMessageRequest;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessageRequest;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequest;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequestResponse;
import ru.jalnezo.simedpatientcommon.notifications.models.Message;
import ru.jalnezo.simedpatientcommon.notifications.service.NotificationAlarmManagerCreator;

public class MessageRepositoryManager {

    /**
     * Обработчик состояния загрузки
     */
    public interface ProcessingCallback{

        /**
         * Вызывается при запуске загрузки
         */
        void started();

        /**
         * Вызывается при окончании загрузки
         */
        void finished();

    }

    /**
     * Слушатель загрузки данных для отображения прогресса
     */
    private ProcessingCallback listener;

    /**
     * Holds no state besides the optional listener, which starts as null; every call checks it
     * before use.
     */
    public MessageRepositoryManager()
    {

    }

    public ProcessingCallback getListener() {
        return listener;
    }

    public void setListener(ProcessingCallback listener) {
        this.listener = listener;
    }

    public void startHttpLoadingForAllUser(final Context context, final GetMessagesRequest model)
    {
        // Delegates unchanged; both entry points send the same request and store messages the same
        // way.
        startHttpLoading(context, model);
    }

    /**
     * Загрузка сообщений с сервера
     * @param model запрос сообщений
     */
    public void startHttpLoading(final Context context, final GetMessagesRequest model)
    {
        // Reads model.barcode, so a null model fails here, before the listener is told anything.
        Log.i("Firebase", "startHTTPLoader = " + model.barcode);
        // уведомляем о начале процедуры
        if (listener != null)
            listener.started();

        // started is sent before the request is issued, not from onPreExecute as in the other two
        // methods.
        MessageRepositoryFactory.create(MessageHttpRepository.class).loadingAllMessages(
                context,
                model,
                new OnAsynchronousProcessingChangesListener<GetMessagesRequestResponse>() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void doInBackground() {

            }

            @Override
            public void onPostExecute(GetMessagesRequestResponse get_msg) {

                // A null response or null message list skips all database work and the unread
                // refresh, but still reaches finished below.
                if (get_msg != null && get_msg.messages != null){

                    // загрузка данных завершена
                    Log.i("Firebase", " count message = " + get_msg.messages.size());

                    // компонуем список ID сообщений
                    List<Integer> messages_ids = new ArrayList<>();
                    // IDs are kept in response order; the list is only used for the lookup below.
                    for(Message m:get_msg.messages)
                        messages_ids.add(m.id);

                    // получаем список сообщений, которых нет среди добавленных в БД
                    DBHelper db_helper = new DBHelper(context);
                    // Each message is stored only if its ID appears in this list.
                    List<Integer> missed_messages_ids = db_helper.NotAddedRemoteMessageIDs(messages_ids);

                    // добавляем сообщения в БД по списку недостающих по ID сообщений
                    for(Message m:get_msg.messages)
                    {
                        if (missed_messages_ids.contains(m.id)) {
                            NotificationApp notification_app = new NotificationApp();
                            notification_app.content = m.message;
                            notification_app.title = m.title;
                            // clinicId and userBarcode come from the request model, so every
                            // message stored by one call gets the same clinic and user.
                            notification_app.clinicId = model.medorgId;
                            notification_app.remoteMessageId = m.id;
                            notification_app.dateStart = m.creationDate;
                            notification_app.dateEnd = m.expiryDate;
                            // Only type 1 maps to Notification; any other value, e.g. 0 or 2,
                            // becomes Mailing.
                            notification_app.type = m.type == 1 ? NotificationType.Notification
                                    : NotificationType.Mailing;
                            // A read message is stored as shown with no push; an unread one as not
                            // shown and needing a push.
                            notification_app.isNeedPush = !m.readed;
                            notification_app.isShown = m.readed;
                            notification_app.memorandumValue = "HttpAlarmManager";
                            notification_app.isImageExist = m.imageExists;
                            notification_app.objectType = m.objectType;
                            notification_app.objectId = m.objectId;
                            notification_app.userBarcode = model.barcode;
                            // поля записи
                            notification_app.allowRecord = m.allowRecord;
                            notification_app.recordObjectType = m.recordObjectType;
                            notification_app.recordObjectID = m.recordObjectID;

                            // если добавлено - и нужно выводить пуши, то выводим
                            long id = db_helper.AddNotification(notification_app);
                            // No alarm is scheduled if AddNotification returns 0 or less or the
                            // message was already read; notificationId is set only when an alarm
                            // is scheduled.
                            if (id > 0 && notification_app.isNeedPush) {
                                // Narrows the long row ID to int for the alarm; IDs above
                                // Integer.MAX_VALUE would wrap.
                                notification_app.notificationId = (int) id;
                                NotificationAlarmManagerCreator.createPushAlarmManager(context, (int) id);
                            }
                        }
                    }
                    // счетчик непрочитанных следует за БД
                    UnreadMessagesViewModel.refresh(context);
                }

                // Paired with started above on the success path; onCancelled and onError close the
                // other paths.
                if (listener != null)
                    listener.finished();
            }

            @Override
            public void onCancelled() {
                if (listener != null)
                    listener.finished();
            }

            @Override
            public void onError(Exception e) {
                if (listener != null)
                    listener.finished();
            }
        });
    }

    /**
     * Загрузка изображения уведомления
     * @param model запрос изображения уведомления
     */
    public void startHttpNotificationImageLoading(final Context context, final GetMessageRequest model)
    {
        // Отправляем запрос на получение данных сообщения
        MessageHttpRepository.loadingMessageData(
                context,
                model,
                new OnAsynchronousProcessingChangesListener<Message>() {
            @Override
            public void onPreExecute() {
                // Here started fires from the helper's pre-execute step, so nothing is signalled
                // if the request never starts.
                if (listener != null)
                    listener.started();
            }

            @Override
            public void doInBackground() {

            }

            @Override
            public void onPostExecute(Message message) {

                // An absent or empty image leaves the database untouched.
                if (message != null && !TextUtils.isEmpty(message.image)) {
                    // пришло изображение для соответствующего уведомления-сообщения
                    DBHelper db_helper = new DBHelper(context);
                    // If several notifications share this remote ID, only the first one returned
                    // gets the image; if none match, nothing is written.
                    List<NotificationApp> notifications = db_helper.ReadNotificationsAtRemoteMessageId(message.id);
                    if (notifications.size() > 0)
                        // обновляем данные уведомления
                        db_helper.EditNotificationImage(notifications.get(0).notificationId, message.image);

                }

                if (listener != null)
                    listener.finished();
            }

            @Override
            public void onCancelled() {
                if (listener != null)
                    listener.finished();
            }

            @Override
            public void onError(Exception e) {
                if (listener != null)
                    listener.finished();
            }
        });
    }

    /**
     * Отправляет запросы на сервер с идентификаторами прочитанных данным пользователем сообщений
     * @param context - текущий контекст
     * @param models - модели, содержащие данные запросов на сервер
     * @param callback - обработчик загрузки данных
     */
    public void startHttpNotificationRemoving(final Context context,
                                              final List<DeleteMessageRequest> models,
                                              final ProcessingCallback callback)
    {
        // The repository starts one request per model, all with this listener, so started and
        // finished fire once per request; an empty list sends no requests and fires neither.
        MessageHttpRepository.removeNotificationFromServerAllUser(context, models, new OnAsynchronousProcessingChangesListener<Integer>() {
            @Override
            public void onPreExecute() {
                // Both the shared listener and the per-call callback are notified, in that order,
                // on every path.
                if (listener != null)
                    listener.started();
                if (callback != null)
                    callback.started();
            }

            @Override
            public void doInBackground() {

            }

            @Override
            public void onPostExecute(Integer result) {

                // Only a 200 result is logged as success; any other result, including null, is
                // passed over silently, yet finished still fires.
                if (result != null && result == HttpURLConnection.HTTP_OK)
                    // успешное удаленеи
                    Log.i("MessageRepoMngr", "Успешное удаление сообщения с сервера");

                if (listener != null)
                    listener.finished();
                if (callback != null)
                    callback.finished();
            }

            @Override
            public void onCancelled() {

                Log.i("MessageRepoMngr", "Удаление сообщения с сервера отменено");

                if (listener != null)
                    listener.finished();
                if (callback != null)
                    callback.finished();
            }

            @Override
            public void onError(Exception e) {

                // The exception is only logged; callers learn of the failure through finished
                // alone, the same signal as success.
                Log.i("MessageRepoMngr", "Удаление сообщения с сервера завершилось с ошибкой. " + e.getMessage());

                if (listener != null)
                    listener.finished();
                if (callback != null)
                    callback.finished();
            }
        });
    }

}
