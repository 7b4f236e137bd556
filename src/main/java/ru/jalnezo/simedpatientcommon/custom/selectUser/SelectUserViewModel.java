/*
 * Turns every change of the current patient held by UserDataManager into a valueless event that
 * screens can observe.
 */
package ru.jalnezo.simedpatientcommon.custom.selectUser;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;

/**
 * Tells the screens of the current patient when it changes.
 */
public class SelectUserViewModel extends AndroidViewModel {

    private final MediatorLiveData<Void> currentUserChanged = new MediatorLiveData<>();

    public SelectUserViewModel(@NonNull Application application) {
        super(application);
        // The mediator listens to its source only while it has an active observer, so events reach
        // only screens that are started.
        currentUserChanged.addSource(UserDataManager.getInstance(application).getLiveCurrentUser(),
                new Observer<UserDataModel>() {
                    @Override
                    public void onChanged(UserDataModel user) {
                        // The value is always null. Observers react to the change itself, which
                        // setValue delivers even when the value repeats.
                        currentUserChanged.setValue(null);
                    }
                });
    }

    /**
     * Emits once for each new current patient.
     */
    public LiveData<Void> updateCurrentUserForListener() {
        return currentUserChanged;
    }
}
