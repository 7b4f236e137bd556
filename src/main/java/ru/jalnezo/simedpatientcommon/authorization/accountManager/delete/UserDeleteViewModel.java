/*
 * Drives the first step of deleting the current user's account: it posts the clinic id, the user's
 * phone and an MD5 guid to the delete_account endpoint and exposes the outcome as LiveData. State
 * moves from NONE to STARTED, then to CODE_RECEIVED on a successful answer or to FAILURE_CLEAR on
 * any failure. After FAILURE_CLEAR the view clears its code input and calls setErrorState to reach
 * FAILURE. When the answer carries a code, IsDebug becomes true and Code holds it, so the view can
 * show it.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager.delete;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.Decode;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;

/**
 * Request to delete the current patient's account at the clinic: the server makes a code for the
 * phone (returned in debug mode).
 */
public class UserDeleteViewModel extends AndroidViewModel {

    public enum State {
        NONE,
        STARTED,
        CODE_RECEIVED,
        /** The request failed: the entered code is to be cleared. */
        FAILURE_CLEAR,
        FAILURE,
        SUCCESS
    }

    public static class DeleteUserRequest {
        public int medorgId;
        public String phone;
        public String guid;
    }

    public static class DeleteUserResponse {
        public boolean success;
        public String code;
    }

    /**
     * False until a response with a non-blank code arrives; a later response without a code sets
     * it back to false.
     */
    private final MutableLiveData<Boolean> mIsDebug = new MutableLiveData<>(false);
    /**
     * Keeps its previous value when a response carries no code.
     */
    private final MutableLiveData<String> mCode = new MutableLiveData<>();
    private final MutableLiveData<State> mState = new MutableLiveData<>(State.NONE);

    public UserDeleteViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<Boolean> getIsDebug() {
        return mIsDebug;
    }

    public LiveData<String> getCode() {
        return mCode;
    }

    public LiveData<State> getState() {
        return mState;
    }

    /**
     * After the view has cleared the code.
     */
    public void setErrorState() {
        mState.setValue(State.FAILURE);
    }

    public void startDeleteUserHttpRequest() {
        Application context = getApplication();
        UserDataModel user = UserDataManager.getInstance(context).getCurrentUser();
        // Without a current user there is no phone to send, so no request is made and the view is
        // told to clear its input.
        if (user == null) {
            mState.setValue(State.FAILURE_CLEAR);
            return;
        }
        DeleteUserRequest request = new DeleteUserRequest();
        request.medorgId = DataPathDefault.clinicIdLoadFromXml(context);
        request.phone = user.Phone;
        request.guid = Decode.MD5(user.Phone + context.getString(R.string.keyForPhoneConfirmation));
        String url = context.getString(R.string.server_url) + context.getString(R.string.delete_account);
        new HttpAsyncHelper<>(url, new OnSimpleProcessingChangesListener<DeleteUserResponse>() {
            @Override
            public void onPreExecute() {
                mState.setValue(State.STARTED);
            }

            @Override
            public void onPostExecute(DeleteUserResponse result) {
                // A missing body and success false are both treated as failure.
                if (result == null || !result.success) {
                    mState.setValue(State.FAILURE_CLEAR);
                    return;
                }
                // A non-blank code is what marks debug mode here; for example code "1234" sets
                // IsDebug to true and Code to "1234".
                mIsDebug.setValue(!StringHelper.IsNullOrWhiteSpace(result.code));
                if (!StringHelper.IsNullOrWhiteSpace(result.code))
                    mCode.setValue(result.code);
                // Set after IsDebug and Code, so an observer reacting to CODE_RECEIVED already
                // sees the code.
                mState.setValue(State.CODE_RECEIVED);
            }

            @Override
            public void onError(Exception e) {
                mState.setValue(State.FAILURE_CLEAR);
            }
        }).post(request, DeleteUserResponse.class);
    }
}
