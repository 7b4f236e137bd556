/*
 * Runs phone authorization in two steps and reports each stage to a listener. Authorization posts
 * the phone, the clinic id and an MD5 guid derived from the phone and a resource key, then hands
 * the server's response or an error message to the listener. CheckAuthorizationResult registers a
 * receiver for AuthorizationCheckerService.ACTION_COMPLETE and asks the listener to start that
 * service. When a broadcast carries the same action GUID, the receiver unregisters itself and
 * passes on the result. The owner must call onDestroy when it goes away, so the receiver is
 * removed and no further callbacks are made.
 */
package ru.jalnezo.simedpatientcommon.authorization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import ru.jalnezo.simedpatientcommon.Decode;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.authorization.v2.AuthorizationCheckerService;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.AuthorizationCompleteResponseModel;
import ru.jalnezo.simedpatientcommon.core.entities.AuthorizationResponseModel;
import ru.jalnezo.simedpatientcommon.core.entities.PatientIdentificationModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;

/**
 * Authorization of a clinic's patient by phone: the request, then the checker service polls the
 * clinic and its final answer comes back here.
 */
public class AuthorizationPhoneRepository {

    public interface OnAuthorizationStateChangedListener {
        void onAuthorizationStart();

        void startCheckerService(String actionGUID, String url, int clinicId, String phone);

        void onAuthorizationExecute(AuthorizationResponseModel authorizationResponse);

        void onDestroy();

        void onAuthorizationError(String error);

        void onAuthorizationCheckerStart();

        void onAuthorizationComplete(AuthorizationCompleteResponseModel authorizationResult);
    }

    /**
     * Cleared by onDestroy; every callback checks it, so HTTP responses or broadcasts arriving
     * after destruction are dropped.
     */
    private OnAuthorizationStateChangedListener mListener;
    /**
     * The application context keeps the repository from holding an activity. The receiver is
     * registered on this context, so unregister must use it too.
     */
    private final Context mContext;
    private BroadcastReceiver mReceiver;

    public AuthorizationPhoneRepository(OnAuthorizationStateChangedListener listener, Context context) {
        mListener = listener;
        mContext = context.getApplicationContext();
    }

    /**
     * Sends the phone with its check guid; patientId is the local patient's, kept by the listener.
     */
    public void Authorization(String phone, int clinicId, int patientId, String url) {
        PatientIdentificationModel request = new PatientIdentificationModel();
        request.Phone = phone;
        request.medorgId = clinicId;
        request.guid = Decode.MD5(phone + mContext.getString(R.string.keyForPhoneConfirmation));
        new HttpAsyncHelper<>(url, new OnSimpleProcessingChangesListener<AuthorizationResponseModel>() {
            @Override
            public void onPreExecute() {
                if (mListener != null)
                    mListener.onAuthorizationStart();
            }

            @Override
            public void onPostExecute(AuthorizationResponseModel result) {
                if (mListener == null)
                    return;
                // A response that did not parse into a model is reported as a refused request
                // rather than as a network failure.
                if (result == null)
                    mListener.onAuthorizationError("Запрос на авторизацию не принят");
                else
                    mListener.onAuthorizationExecute(result);
            }

            @Override
            public void onError(Exception e) {
                if (mListener != null)
                    mListener.onAuthorizationError("Ошибка при отправке запроса на авторизацию. Проверьте подключение к интернету");
            }
        }).post(request, AuthorizationResponseModel.class);
    }

    /**
     * Starts the checker service for the action and waits for its final answer.
     */
    public void CheckAuthorizationResult(final String actionGUID, String url, int clinicId, String phone) {
        // Without a listener nothing could receive the result or start the service, so the call
        // does nothing.
        if (mListener == null)
            return;
        // Removes the receiver of an earlier check, so only the newest action GUID is awaited.
        unregister();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AuthorizationCompleteResponseModel result = HttpHelper.GSON.fromJson(
                        intent.getStringExtra(AuthorizationCheckerService.EXTRA_RESULT), AuthorizationCompleteResponseModel.class);
                // The service broadcasts the result of every pending action, so results for other
                // GUIDs are ignored and the receiver keeps waiting.
                if (mListener != null && result != null && actionGUID.equals(result.ActionGUID)) {
                    unregister();
                    mListener.onAuthorizationComplete(result);
                }
            }
        };
        IntentFilter filter = new IntentFilter(AuthorizationCheckerService.ACTION_COMPLETE);
        // Android 13 added the export flag; not exported accepts only broadcasts from this app,
        // which the service sends with setPackage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            mContext.registerReceiver(mReceiver, filter);
        // The receiver is registered before the service is started, so an early answer cannot be
        // missed.
        mListener.onAuthorizationCheckerStart();
        mListener.startCheckerService(actionGUID, url, clinicId, phone);
    }

    public void onDestroy() {
        unregister();
        mListener = null;
    }

    private void unregister() {
        // Tolerates having no receiver, so onDestroy after a completed check does nothing more.
        if (mReceiver != null)
            mContext.unregisterReceiver(mReceiver);
        mReceiver = null;
    }
}
