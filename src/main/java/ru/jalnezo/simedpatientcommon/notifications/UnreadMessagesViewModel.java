package ru.jalnezo.simedpatientcommon.notifications;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ru.jalnezo.simedpatientcommon.core.database.DBHelper;

/**
 * Количество непрочитанных уведомлений в локальной БД. Значение общее для всего приложения, так
 * что загрузка сообщений и их прочтение обновляют его у всех наблюдателей.
 */
public class UnreadMessagesViewModel extends ViewModel {

    private static final MutableLiveData<Integer> unreadMessagesCount = new MutableLiveData<>(0);

    /** Никогда не null */
    public LiveData<Integer> getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    public void updateUnreadMessagesCount(Context context) {
        refresh(context);
    }

    /**
     * Перечитывает количество непрочитанных из БД
     */
    public static void refresh(Context context) {
        int count = new DBHelper(context).ReadUnreadNotifications().size();
        if (Looper.myLooper() == Looper.getMainLooper())
            unreadMessagesCount.setValue(count);
        else
            unreadMessagesCount.postValue(count);
    }
}
