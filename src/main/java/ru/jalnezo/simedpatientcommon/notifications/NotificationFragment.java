/*
 * Shows one stored notification chosen by its database id. initUI reads the id argument and finds
 * the views. initData loads the row, fills the title, date, content and image, requests a missing
 * image from the server and redraws it when loading ends. The first time a notification is opened,
 * it also marks it shown locally, removes it from the status bar, refreshes the unread count and
 * reports it as read to the server.
 */
package ru.jalnezo.simedpatientcommon.notifications;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessageRequest;
import ru.jalnezo.simedpatientcommon.notifications.models.MarkAsReadedRequest;
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageHttpRepository;
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageRepositoryManager;

/**
 * Одно сохраненное уведомление. При открытии оно отмечается прочитанным в БД и на сервере.
 */
public class NotificationFragment extends BaseFragment {

    private static final String TAG = "NotificationFragment";
    private static final String ARG_NOTIFICATION_ID = "arg_notificationId";

    /**
     * Database id taken from the arguments; it is 0 when the fragment was created without them.
     */
    private int notificationId;
    private TextView titleView;
    private TextView dateView;
    private TextView contentView;
    private ImageView imageView;

    /**
     * Keeping the id in the arguments means it survives when the system recreates the fragment.
     */
    public static NotificationFragment newInstance(int notificationId) {
        NotificationFragment fragment = new NotificationFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_NOTIFICATION_ID, notificationId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notification;
    }

    @Override
    protected void initUI(View view) {
        if (getArguments() != null)
            notificationId = getArguments().getInt(ARG_NOTIFICATION_ID);
        titleView = view.findViewById(R.id.tv_notification_title);
        dateView = view.findViewById(R.id.tv_notification_date);
        contentView = view.findViewById(R.id.tv_notification_content);
        imageView = view.findViewById(R.id.iv_notification_image);
    }

    @Override
    protected void initData(View view) {
        DBHelper dbHelper = new DBHelper(requireContext());
        NotificationApp notification = dbHelper.ReadNotification(notificationId);
        titleView.setText(notification.title);
        contentView.setText(notification.content);
        // Formats the stored start time, given in milliseconds, as day, month, year, hours and
        // minutes.
        dateView.setText(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                .format(new Date(notification.getDatetimeStartMillis())));
        showImage(notification);

        UserDataModel user = UserDataManager.getInstance(requireContext()).getCurrentUser();
        // With no current patient the phone is null, and it is still passed into both requests.
        String phone = user != null ? user.Phone : null;
        // изображение загружается с сервера отдельно
        if (notification.isImageExist && notification.getImage() == null && notification.remoteMessageId > 0) {
            // Reached only when the row says an image exists, none is stored yet, and the message
            // came from the server, so local notifications never start a download.
            MessageRepositoryManager manager = new MessageRepositoryManager();
            manager.setListener(new MessageRepositoryManager.ProcessingCallback() {
                @Override
                public void started() {
                }

                @Override
                public void finished() {
                    // The load can finish after the view is gone or the fragment is detached; in
                    // that case there is nothing to draw into.
                    if (getView() != null && getContext() != null)
                        showImage(new DBHelper(getContext()).ReadNotification(notificationId));
                }
            });
            manager.startHttpNotificationImageLoading(requireContext(), new GetMessageRequest(
                    notification.remoteMessageId, phone, notification.clinicId, notification.userBarcode));
        }

        // Runs at most once per notification: after isShown is saved, reopening skips this block.
        // A row with id 0 also skips it.
        if (notification.notificationId > 0 && !notification.isShown) {
            dbHelper.EditNotificationIsShown(notificationId, true);
            dbHelper.EditNotificationIsNeadPush(notificationId, false);
            // Removes the system notification posted under the same id, if it is still shown.
            NotificationManagerCompat.from(requireContext()).cancel(notificationId);
            // Called after the database update, so the count already leaves this notification out.
            UnreadMessagesViewModel.refresh(requireContext());
            // Only server messages are reported. A failure is just logged, the local read state
            // stays set, and nothing here retries.
            if (notification.remoteMessageId > 0)
                MessageHttpRepository.markAsReaded(requireContext(), new MarkAsReadedRequest(
                        notification.remoteMessageId, phone, notification.clinicId, notification.userBarcode),
                        new OnSimpleProcessingChangesListener<String>() {
                            @Override
                            public void onError(Exception e) {
                                Log.e(TAG, "Сообщение не отмечено прочитанным на сервере: " + e.getMessage());
                            }
                        });
        }
    }

    private void showImage(NotificationApp notification) {
        Bitmap image = notification.getImage();
        imageView.setImageBitmap(image);
        // Hides the view when there is no image, so no empty space is left.
        imageView.setVisibility(image != null ? View.VISIBLE : View.GONE);
    }
}
