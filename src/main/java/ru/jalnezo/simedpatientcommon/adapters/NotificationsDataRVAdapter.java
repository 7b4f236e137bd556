/*
 * Shows notification view models as item_notification rows with title, content, formatted start
 * time and a read or unread icon. A tap goes from the ViewHolder to openNotification. That method
 * unwraps the stored context to the hosting FragmentActivity and records the tapped position in
 * the activity's NotificationViewModel. If the activity implements IFragmentChangingObserver, it
 * is then asked to switch to the notification fragment for that notification's id.
 * updateNotification lets callers replace and redraw a single row in place.
 */
package ru.jalnezo.simedpatientcommon.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationAppViewModel;
import ru.jalnezo.simedpatientcommon.notifications.NotificationViewModel;

/**
 * Строка на уведомление; нажатие открывает уведомление и запоминает его позицию в
 * NotificationViewModel активности.
 */
public class NotificationsDataRVAdapter extends RecyclerView.Adapter<NotificationsDataRVAdapter.ViewHolder> {

    private final Context context;
    /**
     * The caller's list itself is changed by updateNotification, so the caller sees the
     * replacements too.
     */
    private final List<NotificationAppViewModel> notifications;

    public NotificationsDataRVAdapter(Context context, List<NotificationAppViewModel> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NotificationApp data = notifications.get(position).notificationData;
        // Rows whose model has no notificationData are not bound.
        if (data == null)
            return;
        holder.titleView.setText(data.title);
        holder.contentView.setText(data.content);
        // Formats the start time in the device's default locale and time zone as day.month.year
        // hours:minutes on a 24-hour clock.
        holder.dateView.setText(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                .format(new Date(data.getDatetimeStartMillis())));
        holder.readStatus.setImageResource(data.isShown ? R.drawable.ic_read : R.drawable.ic_unread);
    }

    @Override
    public int getItemCount() {
        return notifications == null ? 0 : notifications.size();
    }

    /**
     * Заменяет уведомление на позиции; позиция вне списка пропускается
     */
    public void updateNotification(int position, NotificationAppViewModel model) {
        // A null model is ignored as well; otherwise only this one row is redrawn through
        // notifyItemChanged.
        if (position < 0 || position >= getItemCount() || model == null)
            return;
        notifications.set(position, model);
        notifyItemChanged(position);
    }

    private void openNotification(int position) {
        // Rejects NO_POSITION (-1) from a row being removed and models without data, which have no
        // notification id to open.
        if (position < 0 || position >= getItemCount() || notifications.get(position).notificationData == null)
            return;
        Context ctx = context;
        // The context may be wrapped, for example by a ContextThemeWrapper. Unwrapping stops at
        // the first FragmentActivity or at a context that is not a wrapper.
        while (ctx instanceof ContextWrapper && !(ctx instanceof FragmentActivity))
            ctx = ((ContextWrapper) ctx).getBaseContext();
        // The view model is scoped to the activity, so any fragment of that activity that asks for
        // NotificationViewModel gets the same instance and the same index.
        if (ctx instanceof FragmentActivity)
            new ViewModelProvider((FragmentActivity) ctx).get(NotificationViewModel.class)
                    .setSelectedNotificationIndex(position);
        // Only an activity implementing IFragmentChangingObserver navigates; otherwise the tap
        // just records the index.
        if (ctx instanceof IFragmentChangingObserver)
            ((IFragmentChangingObserver) ctx).ChangeFragment(
                    ApplicationDataManager.CommonApplicationFragments.GetNotificationFragment(
                            notifications.get(position).notificationData.notificationId),
                    "NotificationFragment", true);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView titleView;
        final TextView dateView;
        final TextView contentView;
        final ImageView readStatus;

        ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            titleView = view.findViewById(R.id.tv_notification_title);
            dateView = view.findViewById(R.id.tv_notification_date);
            contentView = view.findViewById(R.id.tv_notification_content);
            readStatus = view.findViewById(R.id.iv_notification_read);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition may be -1 during removal animations; openNotification rejects it.
            openNotification(getAdapterPosition());
        }
    }
}
