/*
 * Holds the screen state for two phone-based flows: confirming a phone number with a code issued
 * by the server, and resetting a forgotten password. The view writes its inputs through the
 * setters, then calls shipPhone and shipCode, or startResetPassword and
 * startConfirmForgotPassword. The anonymous listener fields turn each request's lifecycle
 * callbacks into LiveData values that the view observes. A CountDownTimer, started when a phone is
 * sent, counts down the seconds until resending is allowed again, and onCleared cancels it. Every
 * request carries medorgId, so setMedorgId should run before any request starts.
 */
package ru.jalnezo.simedpatientcommon.confirmationPhone;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.net.HttpURLConnection;
import java.net.UnknownHostException;

import ru.jalnezo.simedpatientcommon.Decode;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.PatientIdentificationModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;

public class ConfirmationViewModel extends ViewModel {


    /**
     * Set to true only at the end of Initialization, after every LiveData field has been created.
     */
    public boolean IsInitialized = false;
    private CountDownTimer mTimer;
    /**
     * Length of the resend countdown in milliseconds: 60 seconds, ticking once per second.
     */
    private int millisInFuture = 60 * 1000;

    /**
     * Идентификатор медорганизации
     */
    public int medorgId = -1;

    /**
     * Phone flow order as driven here: NONE, then PHONE_ENTERED from setPhone, PHONE_SHIPPED when
     * sending starts, PHONE_SHIPPING_FINISHED on an OK reply, CODE_ENTERED from setCode,
     * CODE_SHIPPED once a code reply arrives, and RESULT.
     */
    public enum PhoneConfirmationState {
        NONE,
        /**
         * Номер телефона введен
         */
        PHONE_ENTERED,
        /**
         * Телефон отправляется
         */
        PHONE_SHIPPED,
        /**
         * Телефон отправлен
         */
        PHONE_SHIPPING_FINISHED,
        /**
         * Код введен
         */
        CODE_ENTERED,
        /**
         * Код отправляется
         */
        CODE_SHIPPED,
        RESULT
    }

    /**
     * Request body for startResetPassword; guid is derived from the phone in that method.
     */
    public class FogotPasswordRequest{
        public int medorgId;
        public String phone;
        public String guid;
    }
    /**
     * Reply to the reset request; a non-empty code is copied into mForgotPasswordCode and switches
     * debug mode on.
     */
    public class FogotPasswordRequestResposne{
        public boolean success;
        public String code;
    }
    public class ConfirmFogotPasswordRequest{
        public int medorgId;
        public String phone;
        public String code;
    }
    public class ConfirmFogotPasswordRequestResponse{
        public boolean success;
        public String password;
    }
    /**
     * Reset flow as the two forgot-password listeners drive it: STARTED, then CODE_RECEIVED or
     * FAILURE, then CODE_CONFIRMATION_STARTED, then SUCCESS or FAILURE.
     */
    public enum ForgotPasswordState{
        NONE,
        STARTED,
        CODE_RECEIVED,
        CODE_CONFIRMATION_STARTED,
        SUCCESS,
        FAILURE
    }
    MutableLiveData<String> mForgotPasswordCode;
    MutableLiveData<ForgotPasswordState> mForgotPasswordState;
    MutableLiveData<PhoneConfirmationState> state;
    MutableLiveData<String> mPhone;
    MutableLiveData<String> mError;
    MutableLiveData<String> mCode;
    MutableLiveData<Integer> mSecondsRemaining;
    MutableLiveData<Boolean> mResendButtonEnabled;
    MutableLiveData<Boolean> mIsPhoneConfirmed;
    MutableLiveData<Boolean> mIsTokenObtained;
    MutableLiveData<String> mPasswordTest;
    MutableLiveData<Boolean> mIsAccountExist;
    MutableLiveData<Boolean> mIsDebug;

    /**
     * Each LiveData field is created here, so the getters below find them non-null unless a field
     * is later set to null.
     */
    public ConfirmationViewModel() {
        Initialization();
    }

    public void Initialization() {
        mForgotPasswordCode = new MutableLiveData<>();
        mForgotPasswordState = new MutableLiveData<>();
        state = new MutableLiveData<>();
        mError = new MutableLiveData<>();
        mPhone = new MutableLiveData<>();
        mCode = new MutableLiveData<>();
        mSecondsRemaining = new MutableLiveData<>();
        mResendButtonEnabled = new MutableLiveData<>();
        mIsPhoneConfirmed = new MutableLiveData<>();
        mIsTokenObtained = new MutableLiveData<>();
        mIsAccountExist = new MutableLiveData<>();
        mPasswordTest = new MutableLiveData<>();
        // state is posted rather than set, so getState().getValue() can still be null right after
        // construction, until the main thread handles the posted value.
        state.postValue(PhoneConfirmationState.NONE);
        // The three confirmation flags start at false synchronously, so observers never see null
        // for them.
        mIsPhoneConfirmed.setValue(false);
        mIsTokenObtained.setValue(false);
        mIsAccountExist.setValue(false);
        mIsDebug = new MutableLiveData<>();
        mIsDebug.postValue(false);
        mResendButtonEnabled.postValue(true);
        mSecondsRemaining.postValue(0);
        IsInitialized = true;
    }

    /**
     * Cancelling the timer stops onTick and onFinish from posting into LiveData after the
     * ViewModel has been discarded.
     */
    @Override
    protected void onCleared() {
        if (mTimer != null)
            mTimer.cancel();
    }

    /**
     * Each getter creates its LiveData on demand if it is missing, so a caller always gets a
     * non-null holder, though its value may be null.
     */
    public LiveData<String> getPhone() {
        if (mPhone == null)
            mPhone = new MutableLiveData<>();
        return mPhone;
    }
    public LiveData<ForgotPasswordState> getForgotPasswordState() {
        if (mForgotPasswordState == null)
            mForgotPasswordState = new MutableLiveData<>();
        return mForgotPasswordState;
    }
    public LiveData<String> getForgotPasswordCode() {
        if (mForgotPasswordCode == null)
            mForgotPasswordCode = new MutableLiveData<>();
        return mForgotPasswordCode;
    }
    public LiveData<String> getCode() {
        if (mCode == null)
            mCode = new MutableLiveData<>();
        return mCode;
    }

    public MutableLiveData<Boolean> getIsDebug() {
        if (mIsDebug == null)
            mIsDebug = new MutableLiveData<>();
        return mIsDebug;
    }

    public LiveData<String> getError() {
        if (mError == null)
            mError = new MutableLiveData<>();
        return mError;
    }

    public LiveData<PhoneConfirmationState> getState() {
        if (state == null)
            state = new MutableLiveData<>();
        return state;
    }

    /**
     * Unlike the plain getters, the Boolean getters seed a new holder with false.
     */
    public LiveData<Boolean> getIsPhoneConfirmed() {
        if (mIsPhoneConfirmed == null) {
            mIsPhoneConfirmed = new MutableLiveData<>();
            mIsPhoneConfirmed.setValue(false);
        }
        return mIsPhoneConfirmed;
    }

    public MutableLiveData<Boolean> getIsTokenObtained() {
        if (mIsTokenObtained == null) {
            mIsTokenObtained = new MutableLiveData<>();
            mIsTokenObtained.setValue(false);
        }
        return mIsTokenObtained;
    }

    public LiveData<String> getPasswordTest() {
        if (mPasswordTest == null)
            mPasswordTest = new MutableLiveData<>();
        return mPasswordTest;
    }

    public LiveData<Boolean> getIsAccountExist() {
        if (mIsAccountExist == null) {
            mIsAccountExist = new MutableLiveData<>();
            mIsAccountExist.setValue(false);
        }
        return mIsAccountExist;
    }

    /**
     * Exposes mResendButtonEnabled. It is true at start, false after a successful send, and true
     * again when the timer finishes or sending fails.
     */
    public LiveData<Boolean> getResetButtonEnabling() {
        if (mResendButtonEnabled == null)
            mResendButtonEnabled = new MutableLiveData<>();
        return mResendButtonEnabled;
    }

    public LiveData<Integer> getSecondsRemaining() {
        if (mSecondsRemaining == null)
            mSecondsRemaining = new MutableLiveData<>();
        return mSecondsRemaining;
    }
    /**
     * Integer.parseInt throws NumberFormatException for null or non-numeric input, and medorgId
     * then keeps its previous value (-1 initially).
     */
    public void setMedorgId(String medorgId)
    {
        this.medorgId = Integer.parseInt(medorgId);
    }
    /**
     * Returns true only when the phone is non-blank and the repository returns a blank message.
     * The server's actual answer arrives later through onPhoneSendingListener.
     */
    public boolean shipPhone(Context context) {
        if (StringHelper.IsNullOrWhiteSpace(getPhone().getValue()))
            return false;
        String message = ConfirmationRepository.SendPhoneToConfirm(context, onPhoneSendingListener, getPhone().getValue(), medorgId);
        if (StringHelper.IsNullOrWhiteSpace(message))
            return true;
        else
            return false;
    }

    /**
     * Both the code and the phone must be non-blank; otherwise it returns false without contacting
     * the repository.
     */
    public boolean shipCode(Context context) {
        if (StringHelper.IsNullOrWhiteSpace(getCode().getValue()))
            return false;
        if (StringHelper.IsNullOrWhiteSpace(getPhone().getValue()))
            return false;
        String message = ConfirmationRepository.SendCodeToConfirm(context, onCodeSendingListener, getPhone().getValue(), getCode().getValue(), medorgId);
        if (StringHelper.IsNullOrWhiteSpace(message))
            return true;
        else
            return false;
    }
    public void setForgotPasswordState(ForgotPasswordState value) {
        if (mForgotPasswordState == null)
            mForgotPasswordState = new MutableLiveData<>();
         mForgotPasswordState.setValue(value);
    }
    /**
     * Stores value only when it differs from the current one, so repeating the same code does not
     * notify observers again. A null current value is always replaced.
     */
    public void setForgotPasswordCode(String value) {
        if (mForgotPasswordCode == null)
            mForgotPasswordCode = new MutableLiveData<>();
        if (mForgotPasswordCode.getValue()==null || (mForgotPasswordCode.getValue()!=null && !mForgotPasswordCode.getValue().equals(value))) {
            mForgotPasswordCode.setValue(value);
        }
    }
    /**
     * Entering a phone moves state back to PHONE_ENTERED even if a code step was already under
     * way.
     */
    public void setPhone(String value) {
        mPhone.setValue(value);
        state.setValue(PhoneConfirmationState.PHONE_ENTERED);
    }

    /**
     * A false value only updates the flag; state moves to RESULT only on true.
     */
    public void setIsPhoneConfirmed(boolean value) {
        mIsPhoneConfirmed.setValue(value);
        if (value)
            state.postValue(PhoneConfirmationState.RESULT);
    }

    public void setPhoneValue(String value) {
        mPhone.setValue(value);
        state.setValue(PhoneConfirmationState.PHONE_ENTERED);
    }

    public void setCode(String value) {
        mCode.setValue(value);
        state.setValue(PhoneConfirmationState.CODE_ENTERED);
    }

    /**
     * Posted, so it can be called from a background thread.
     */
    public void setError(String value) {
        if (mError == null)
            mError = new MutableLiveData<>();
        mError.postValue(value);
    }

    /**
     * Listener for the phone-sending request. It clears earlier errors and codes, starts the
     * resend countdown, and posts the outcome.
     */
    OnAsynchronousProcessingChangesListener<PatientIdentificationModel.ConfirmationCode> onPhoneSendingListener = new OnAsynchronousProcessingChangesListener<PatientIdentificationModel.ConfirmationCode>() {

        @Override
        public void onPreExecute() {
            mError.postValue("");
            mCode.postValue("");
            state.postValue(PhoneConfirmationState.PHONE_SHIPPED);
            // Создадим новый таймер
            if (mTimer != null)
                mTimer.cancel();
            // The timer starts before the reply comes back, so the countdown runs even if sending
            // fails.
            mTimer = new CountDownTimer(millisInFuture, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division truncates: for example, 59980 ms left posts 59 seconds.
                    mSecondsRemaining.postValue((int) (millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {

                    // onFinish only re-enables resending; it does not reset mSecondsRemaining to
                    // 0.
                    mResendButtonEnabled.postValue(true);
                }
            };
            mTimer.start();
        }

        @Override
        public void doInBackground() {

        }

        @Override
        public void onPostExecute(PatientIdentificationModel.ConfirmationCode data) {
            // Success needs a non-null reply with HTTP 200; any other status goes to the error
            // branch.
            if (data != null && data.httpCode == HttpURLConnection.HTTP_OK) {
                // A code returned in the reply is pre-filled into mCode and marks debug mode; a
                // reply without a code turns debug mode off.
                if (!StringHelper.IsNullOrWhiteSpace(data.code)) {
                    mCode.postValue(data.code);
                    mIsDebug.postValue(true);
                } else {
                    mIsDebug.postValue(false);
                }
                state.postValue(PhoneConfirmationState.PHONE_SHIPPING_FINISHED);
                // Resending stays disabled until the timer's onFinish. For example, if the reply
                // arrives after 2 s, resending is blocked for about 58 s more.
                mResendButtonEnabled.postValue(false);
            } else {
                // If both posts land before the main thread runs, LiveData dispatches only the
                // last posted value to observers.
                mError.postValue("");
                mError.postValue("Код не отправлен");
                mResendButtonEnabled.postValue(true);
            }
        }

        @Override
        public void onCancelled() {
            mError.postValue("Отменено");
        }

        @Override
        public void onError(Exception ex) {
            // UnknownHostException gets a connection-specific message and re-enables resending.
            // Other exceptions post their own message and leave the resend flag unchanged.
            if (ex instanceof UnknownHostException) {
                mError.postValue("");
                mError.postValue("Ошибка при отправке номера телефона. Проверьте подключение к интернету");
                mResendButtonEnabled.postValue(true);
            } else {
                mError.postValue("");
                mError.postValue(ex.getMessage());
            }
        }
    };
    /**
     * Listener for the code check. A null reply is reported as an unknown result; a non-null reply
     * always ends in state RESULT, whether the code matched or not.
     */
    OnAsynchronousProcessingChangesListener<PatientIdentificationModel.ConfirmationCodeResult> onCodeSendingListener = new OnAsynchronousProcessingChangesListener<PatientIdentificationModel.ConfirmationCodeResult>() {

        @Override
        public void onPreExecute() {
            mError.postValue("");
        }

        @Override
        public void doInBackground() {

        }

        @Override
        public void onPostExecute(PatientIdentificationModel.ConfirmationCodeResult data) {
            // Cleared first, so a test password from an earlier attempt does not survive a new
            // check; it is filled again only when the reply has a non-blank one.
            mPasswordTest.postValue("");
            if (data == null) {
                mError.postValue("Результат проверки кода не известен");
            } else {
                // CODE_SHIPPED and RESULT are both posted in this callback. If neither has been
                // dispatched yet, observers receive only RESULT.
                state.postValue(PhoneConfirmationState.CODE_SHIPPED);
                // On a match, the account-exists flag is taken from the reply. On a mismatch, only
                // an error is posted, and mIsPhoneConfirmed keeps its old value.
                if (data.result) {
                    mIsPhoneConfirmed.postValue(true);
                    mIsAccountExist.postValue(data.accountExist);
                    if (!StringHelper.IsNullOrWhiteSpace(data.password_test)) {
                        mPasswordTest.postValue(data.password_test);
                    }
                } else
                    mError.postValue("Введён неверный код");
                state.postValue(PhoneConfirmationState.RESULT);
            }
        }

        @Override
        public void onCancelled() {
            mError.postValue("Отменено");
        }

        @Override
        public void onError(Exception ex) {
            mError.postValue(ex.getMessage());
        }
    };

    /**
     * Sends the reset request for the phone currently held in mPhone. The URL is the server_url
     * resource followed by the forgot_password resource.
     */
    public void startResetPassword(Context context){
        FogotPasswordRequest req = new FogotPasswordRequest();
        req.medorgId=this.medorgId;
        req.phone = getPhone().getValue();
        String keyForPhoneConfirmation = context.getString(R.string.keyForPhoneConfirmation);
        // guid is computed by Decode.MD5 from the phone followed by the keyForPhoneConfirmation
        // string resource. A null phone is concatenated as the text "null".
        req.guid = Decode.MD5(req.phone + keyForPhoneConfirmation);
        String urlServer = context.getResources().getString(R.string.server_url);
        String urlMethod = context.getResources().getString(R.string.forgot_password);
        // The reply is read as FogotPasswordRequestResposne and passed to
        // onForgotPasswordInitStateChangingListener, which maps it onto mForgotPasswordState.
        new HttpAsyncHelper<>(urlServer+ urlMethod, onForgotPasswordInitStateChangingListener).post(req,FogotPasswordRequestResposne.class);
    }

    /**
     * Must follow a reset request, because it sends whatever code mForgotPasswordCode holds:
     * either the one from the server reply or the one entered through setForgotPasswordCode.
     */
    public void startConfirmForgotPassword(Context context){
        ConfirmFogotPasswordRequest req = new ConfirmFogotPasswordRequest();
        req.medorgId=this.medorgId;
        req.phone = getPhone().getValue();
        req.code = mForgotPasswordCode.getValue();
        String urlServer = context.getResources().getString(R.string.server_url);
        String urlMethod = context.getResources().getString(R.string.confirm_forgot_password);
        new HttpAsyncHelper<>(urlServer+ urlMethod, onForgotPasswordConfirmationStateChangingListener).post(req,ConfirmFogotPasswordRequestResponse.class);
    }
    /**
     * Maps the reset request's lifecycle to STARTED before the call and CODE_RECEIVED after it.
     * Cancellation or an exception gives FAILURE.
     */
    OnAsynchronousProcessingChangesListener<FogotPasswordRequestResposne> onForgotPasswordInitStateChangingListener =
            new OnAsynchronousProcessingChangesListener<FogotPasswordRequestResposne>() {
        @Override
        public void doInBackground() {

        }

        @Override
        public void onPostExecute(FogotPasswordRequestResposne data) {
            // The code is copied only when the reply carries one. In that case debug mode is
            // switched on, so the view can show the code pre-filled.
            if(data!=null&& !TextUtils.isEmpty(data.code)){
                mForgotPasswordCode.postValue(data.code);
                mIsDebug.postValue(true);
            }
            // CODE_RECEIVED is posted even for a null reply or an empty code, so the view moves on
            // to code entry in either case.
            mForgotPasswordState.postValue(ForgotPasswordState.CODE_RECEIVED);
        }

        @Override
        public void onCancelled() {
            mForgotPasswordState.postValue(ForgotPasswordState.FAILURE);
        }

        @Override
        public void onError(Exception ex) {
            mForgotPasswordState.postValue(ForgotPasswordState.FAILURE);
        }

        @Override
        public void onPreExecute() {
            mForgotPasswordState.postValue(ForgotPasswordState.STARTED);
        }
    };
    /**
     * Maps the confirmation call to CODE_CONFIRMATION_STARTED and then SUCCESS or FAILURE. A null
     * reply, success == false, cancellation and exceptions all give FAILURE.
     */
    OnAsynchronousProcessingChangesListener<ConfirmFogotPasswordRequestResponse> onForgotPasswordConfirmationStateChangingListener =
            new OnAsynchronousProcessingChangesListener<ConfirmFogotPasswordRequestResponse>() {
        @Override
        public void doInBackground() {

        }

        @Override
        public void onPostExecute(ConfirmFogotPasswordRequestResponse data) {
            if(data==null){
                mForgotPasswordState.postValue(ForgotPasswordState.FAILURE);
            }else if(data.success){
                mForgotPasswordState.postValue(ForgotPasswordState.SUCCESS);
                // Defaults to an empty string, so a successful reply without a password posts ""
                // rather than null to mPasswordTest.
                String password = "";
                if(!TextUtils.isEmpty(data.password)){
                    password = data.password;
                }
                mPasswordTest.postValue(password);
            }else{
                mForgotPasswordState.postValue(ForgotPasswordState.FAILURE);
            }
        }

        @Override
        public void onCancelled() {
            mForgotPasswordState.postValue(ForgotPasswordState.FAILURE);
        }

        @Override
        public void onError(Exception ex) {
            mForgotPasswordState.postValue(ForgotPasswordState.FAILURE);
        }

        @Override
        public void onPreExecute() {
            mForgotPasswordState.postValue(ForgotPasswordState.CODE_CONFIRMATION_STARTED);
        }
    };
}
