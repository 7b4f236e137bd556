package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecords;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecordsViewModelState;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;

/**
 * The reception records of the patient named by the state, loaded from the clinic's server.
 */
public class ReceptionRecordsViewModel extends ViewModel {

    protected MutableLiveData<UserRecords> userRecords = new MutableLiveData<>();
    protected MutableLiveData<UserRecordsViewModelState> viewModelState = new MutableLiveData<>();
    protected MutableLiveData<Boolean> isLoading = new MutableLiveData<>();
    protected MutableLiveData<String> error = new MutableLiveData<>();

    public LiveData<UserRecords> getUserRecords() {
        return userRecords;
    }

    public LiveData<Boolean> getIsLoading() {
        return isLoading;
    }

    public LiveData<String> getError() {
        return error;
    }

    public void setUserRecordsViewModelState(UserRecordsViewModelState state) {
        viewModelState.setValue(state);
    }

    /**
     * Loads the records of the state's patient (the current patient when no state is set). Call it
     * on the main thread. An answer for a state that was replaced meanwhile is dropped; a failure
     * keeps the records shown and sets the error.
     */
    public void startRecordsLoading(Context context) {
        if (viewModelState.getValue() == null)
            viewModelState.setValue(ReceptionRecordsFragment.getViewModelState(context, 0, 0));
        final UserRecordsViewModelState state = viewModelState.getValue();
        String url = context.getString(R.string.server_url) + context.getString(R.string.records_history);

        new HttpAsyncHelper<>(url, new OnSimpleProcessingChangesListener<UserRecords>() {
            @Override
            public void onPreExecute() {
                isLoading.setValue(true);
            }

            @Override
            public void onPostExecute(UserRecords result) {
                if (state != viewModelState.getValue())
                    return;
                isLoading.setValue(false);
                if (result != null)
                    userRecords.setValue(result);
                else
                    error.setValue("Не удалось загрузить записи на прием");
            }

            @Override
            public void onError(Exception e) {
                onPostExecute(null);
            }
        }).post(state, UserRecords.class);
    }
}
