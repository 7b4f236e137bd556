/*
 * Keeps the notification list for one clinic, or for all clinics when the id is 0. setClinicId
 * first shows what the local database holds, then requests new messages from the server and
 * rebuilds the list from the database once loading ends. The screen records which item was opened
 * with setSelectedNotificationIndex, then calls UpdateAtSelectedNotificationIndex, which re-reads
 * that row and announces it through editedNotification.
 */
package ru.jalnezo.simedpatientcommon.notifications;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.jalnezo.simedpatientcommon.core.businessLogic.ClinicDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.ClinicDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationAppViewModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequest;
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageRepositoryManager;

/**
 * Список уведомлений клиники (0 - всех клиник) из локальной БД, обновляемый с сервера, и
 * выбранное в списке уведомление.
 */
public class NotificationViewModel extends AndroidViewModel {

    /**
     * Пара позиция в списке (Integer) - уведомление (NotificationAppViewModel)
     */
    public static class KeyValue {
        public Object key;
        public Object value;

        public KeyValue(Object key, Object value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Starts as false and is true only between the manager's started and finished callbacks.
     */
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    private final MutableLiveData<List<NotificationAppViewModel>> notifications = new MutableLiveData<>();
    /**
     * Set and then cleared straight away in UpdateAtSelectedNotificationIndex, so outside that
     * call it holds null.
     */
    private final MutableLiveData<KeyValue> editedNotification = new MutableLiveData<>();
    private int clinicId;
    /**
     * -1 means nothing is selected; it is reset after each update.
     */
    private int selectedNotificationIndex = -1;

    public NotificationViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public LiveData<List<NotificationAppViewModel>> getnotifications() {
        return notifications;
    }

    public LiveData<KeyValue> getEditedNotification() {
        return editedNotification;
    }

    /**
     * Показывает сохраненные уведомления клиники и загружает новые с сервера
     */
    public void setClinicId(int clinicId) {
        this.clinicId = clinicId;
        // Local data is shown first, so the screen fills before the network answers.
        loadFromDB();
        loadFromServer();
    }

    public void setSelectedNotificationIndex(int index) {
        selectedNotificationIndex = index;
    }

    /**
     * Перечитывает из БД выбранное уведомление (например, после его прочтения)
     */
    public void UpdateAtSelectedNotificationIndex(Context context) {
        List<NotificationAppViewModel> list = notifications.getValue();
        int index = selectedNotificationIndex;
        // A missing list or an out-of-range selection does nothing. Clearing the selection
        // afterwards makes a repeated call a no-op until a new selection is made.
        if (list == null || index < 0 || index >= list.size())
            return;
        selectedNotificationIndex = -1;

        NotificationAppViewModel item = new NotificationAppViewModel();
        // A new item keeps the cached clinic data and replaces only the notification with a fresh
        // read from the database.
        item.clinicData = list.get(index).clinicData;
        item.notificationData = new DBHelper(context).ReadNotification(list.get(index).notificationData.notificationId);
        // Replaces the entry inside the list that notifications already holds, without calling
        // setValue, so only editedNotification observers hear about the change.
        list.set(index, item);
        editedNotification.setValue(new KeyValue(index, item));
        // представления, созданные позже, не должны получить эту пару повторно
        editedNotification.setValue(null);
    }

    private void loadFromDB() {
        DBHelper dbHelper = new DBHelper(getApplication());
        // Id 0 reads every clinic's notifications; any other id reads only that clinic's.
        List<NotificationApp> stored = clinicId == 0 ? dbHelper.ReadAllNotifications()
                : dbHelper.ReadNotifications(clinicId);

        // Caches clinics by id, so ten notifications from two clinics cost only two getLocalClinic
        // calls. A null clinic is cached too, because containsKey checks for the key.
        Map<Integer, ClinicDataModel> clinics = new HashMap<>();
        List<NotificationAppViewModel> result = new ArrayList<>();
        for (NotificationApp notification : stored) {
            if (!clinics.containsKey(notification.clinicId))
                clinics.put(notification.clinicId,
                        ClinicDataManager.getInstance(getApplication()).getLocalClinic(notification.clinicId));
            NotificationAppViewModel item = new NotificationAppViewModel();
            item.notificationData = notification;
            item.clinicData = clinics.get(notification.clinicId);
            result.add(item);
        }
        // Uses the ordering defined by NotificationAppViewModel itself.
        Collections.sort(result);
        // setValue must run on the main thread, both here and when this method is called from the
        // finished callback.
        notifications.setValue(result);
    }

    private void loadFromServer() {
        Context context = getApplication();
        UserDataModel user = UserDataManager.getInstance(context).getCurrentUser();
        // Without a current patient nothing is requested, and the list stays as loaded from the
        // database.
        if (user == null)
            return;

        GetMessagesRequest request = new GetMessagesRequest();
        request.onlyNew = false;
        request.messageType = 0;
        request.phone = user.Phone;
        // In the all-clinics view the request goes to the app's own clinic.
        request.medorgId = clinicId != 0 ? clinicId : ClinicDataManager.getInstance(context).getApplicationClinicId();
        // The barcode is looked up for that clinic and the current patient.
        request.barcode = UserDataManager.getInstance(context).getBarcodeObserver(request.medorgId, user.PatientId);

        MessageRepositoryManager manager = new MessageRepositoryManager();
        manager.setListener(new MessageRepositoryManager.ProcessingCallback() {
            @Override
            public void started() {
                loading.setValue(true);
            }

            @Override
            public void finished() {
                loading.setValue(false);
                // Rebuilds the whole list from the database once loading ends.
                loadFromDB();
            }
        });
        manager.startHttpLoading(context, request);
    }
}
