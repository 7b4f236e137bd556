package ru.jalnezo.simedpatientcommon.notifications.repository;

import android.content.Context;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;
import ru.jalnezo.simedpatientcommon.notifications.models.DeleteMessageRequest;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessageRequest;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequest;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequestResponse;
import ru.jalnezo.simedpatientcommon.notifications.models.MarkAsReadedRequest;
import ru.jalnezo.simedpatientcommon.notifications.models.Message;

/**
 * Each method builds an endpoint address and POSTs request models through HttpAsyncHelper. Results
 * reach the caller only through the listener.
 */
public class MessageHttpRepository {


    public MessageHttpRepository()
    {

    }

    /**
     * Загружает с сервера все сообщения пользователя
     * @param context - текущий контекст
     * @param model - модель, для которой загружаются сообщения
     * @param listener - обработчик окончания загрузки данных
     */
    public void loadingAllMessages (final Context context,
                                    final GetMessagesRequest model,
                                    OnAsynchronousProcessingChangesListener<GetMessagesRequestResponse> listener)
    {
        // The address is a plain concatenation of server_url and the path resource. The separator
        // between them must be in one of the two strings.
        String address = context.getResources().getString(R.string.server_url)+ context.getResources().getString(R.string.get_messages);
        HttpAsyncHelper<GetMessagesRequestResponse> http_loader =
                new HttpAsyncHelper<>( address, listener);

        http_loader.setContext(context);
        // The response is mapped to the class passed here, which must match the listener's type
        // parameter.
        http_loader.post(model, GetMessagesRequestResponse.class);
    }

    /**
     * Отправляет серверу запрос о том, что сообщение прочитано
     * @param context - текущий контекст
     * @param model - модель, которая отправляется серверу. Данные прочитанного сообщения
     * @param listener - обработчик завершения отпраки запроса
     */
    public static void markAsReaded(final Context context,
                                    final MarkAsReadedRequest model,
                                    OnAsynchronousProcessingChangesListener<String> listener)
    {
        String address = context.getResources().getString(R.string.server_url)+ context.getResources().getString(R.string.mark_message_as_readed);
        HttpAsyncHelper<String> http_loader =
                new HttpAsyncHelper<>( address, listener);

        http_loader.setContext(context);
        http_loader.post(model, String.class);
    }

    /**
     * Отправляет серверу запросы о том, что сообщения прочитаны
     * @param context - текущий контекст
     * @param models - модели, которые отправляются серверу. Данные прочитанных сообщений
     * @param listener - обработчик завершения отпраки запроса
     */
    public static void markAsReaded(final Context context,
                                    final List<MarkAsReadedRequest> models,
                                    OnAsynchronousProcessingChangesListener<String> listener)
    {
        String address = context.getResources().getString(R.string.server_url)+ context.getResources().getString(R.string.mark_message_as_readed);

        // Each element gets its own helper and its own POST, and all of them share this listener.
        // Nothing here waits for one request before starting the next. An empty list sends nothing
        // and the listener is never called. A null list throws NullPointerException.
        for(MarkAsReadedRequest model: models){
            HttpAsyncHelper<String> http_loader =
                    new HttpAsyncHelper<>( address, listener);

            http_loader.setContext(context);
            http_loader.post(model, String.class);
        }
    }

    /**
     * Загружает данные сообщения с сервера
     * @param context - текущий контекст
     * @param model - модель для запроса с сервера
     * @param listener - обработчки завершения загрузки данных с сервера
     */
    public static void loadingMessageData (final Context context,
                                           final GetMessageRequest model,
                                           OnAsynchronousProcessingChangesListener<Message> listener)
    {
        String address = context.getResources().getString(R.string.server_url)
                + context.getResources().getString(R.string.get_message);

        HttpAsyncHelper<Message> http_loader =
                new HttpAsyncHelper<>( address, listener);

        http_loader.setContext(context);
        http_loader.post(model, Message.class);
    }

    /**
     * Отправляет запрос на сервер для удаления прочитанного сообщения
     * @param context - текущий контекст
     * @param model - модель, содержащая данные для удаления сообщения
     * @param listener - обработчик завершения отправки запроса
     */
    public static void removeNotificationFromServer(final Context context,
                                                    final DeleteMessageRequest model,
                                                    OnAsynchronousProcessingChangesListener<Integer> listener)
    {
        String address = context.getResources().getString(R.string.server_url)
                + context.getResources().getString(R.string.remove_notification);

        HttpAsyncHelper<Integer> http_loader =
                new HttpAsyncHelper<>( address, listener);

        http_loader.setContext(context);
        // The result is typed Integer. The manager compares it with 200.
        http_loader.post(model, Integer.class);
    }

    /**
     * Отправляет запросы на сервер для удаления прочитанных сообщений
     * @param context - текущий контекст
     * @param models - модели, содержащие данные для удаления сообщений
     * @param listener - обработчик завершения отправки запроса
     */
    public static void removeNotificationFromServerAllUser(final Context context,
                                                           final List<DeleteMessageRequest> models,
                                                           OnAsynchronousProcessingChangesListener<Integer> listener)
    {
        String address = context.getResources().getString(R.string.server_url)
                + context.getResources().getString(R.string.remove_notification);

        // One request per model, all sharing the same listener. An empty list sends nothing and
        // produces no callbacks.
        for(DeleteMessageRequest model: models){
            HttpAsyncHelper<Integer> http_loader =
                    new HttpAsyncHelper<>( address, listener);

            http_loader.setContext(context);
            http_loader.post(model, Integer.class);
        }

    }

}
