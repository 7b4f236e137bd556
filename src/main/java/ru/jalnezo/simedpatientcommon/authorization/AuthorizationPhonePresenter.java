/*
 * A presenter that drives the two-step phone authorization between an IAuthorizationPhoneView and
 * an AuthorizationPhoneRepository. SendPhone checks connectivity and asks the repository to
 * authorize. The repository then calls back into this class. A successful first step, one with a
 * non-empty ActionGUID, starts result checking, and startCheckerService launches
 * AuthorizationCheckerService with the request details as extras. Each callback moves the view's
 * step markers. onDestroy drops the context and repository, so the presenter cannot be reused
 * after it.
 */
package ru.jalnezo.simedpatientcommon.authorization;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.authorization.v2.AuthorizationCheckerService;
import ru.jalnezo.simedpatientcommon.core.entities.AuthorizationCompleteResponseModel;
import ru.jalnezo.simedpatientcommon.core.entities.AuthorizationResponseModel;
import ru.jalnezo.simedpatientcommon.core.network.ConnectionHelper;
import ru.jalnezo.simedpatientcommon.core.network.ConnectionStatusType;

public class AuthorizationPhonePresenter implements AuthorizationPhoneRepository.OnAuthorizationStateChangedListener {

    private IAuthorizationPhoneView mView;
    private Context mContext;
    private AuthorizationPhoneRepository mRepository;

    public AuthorizationPhonePresenter(IAuthorizationPhoneView view, Context context) {
        mView = view;
        mContext = context;
        mRepository = new AuthorizationPhoneRepository(this, context);

        // The view's step marks are cleared before any request starts.
        mView.clearCompletion();
    }

    public void SendPhone(int clinicId, int patientId, String phone) {
        // The patient ID is remembered because startCheckerService receives no patient ID and must
        // still put one in the intent.
        this.patientId = patientId;
        String authorizationUrl = mContext.getResources().getString(R.string.server_authorization_url)
                + mContext.getResources().getString(R.string.authorization_api);

        // With no connection, the error goes to the view and no request is made.
        if (CheckConnection()) {
            mRepository.Authorization(phone, clinicId, patientId, authorizationUrl);
        }
    }

    public boolean CheckConnection() {
        ConnectionStatusType status = ConnectionHelper.getConnectivityStatusType(mContext);

        if (status == ConnectionStatusType.TYPE_NOT_CONNECTED) {
            // This goes through onAuthorizationError, so the view's steps are cleared as well as
            // the message being shown.
            onAuthorizationError("Нет подключения к интернету. Авторизация невозможна");
            return false;
        } else
            return true;
    }

    @Override
    public void onAuthorizationStart() {
        mView.clearCompletion();
        mView.step1Started();
    }

    private int patientId;

    @Override
    public void startCheckerService(String actionGUID, String url, int clinicId, String phone) {
        // The delay resource must hold an integer string, or parseInt throws before the service is
        // started.
        int delaytime = Integer.parseInt(mContext.getResources().getString(R.string.comm_service_sending_delay));

        Intent intent = new Intent(mContext, AuthorizationCheckerService.class);
        intent.putExtra("ACTION_GUID", actionGUID);
        intent.putExtra("ACTION_URL", url);
        intent.putExtra("ACTION_DELAY", delaytime);
        intent.putExtra("ACTION_CLINIC_ID", clinicId);
        intent.putExtra("ACTION_PATIENT_ID", patientId);
        intent.putExtra("ACTION_PHONE", phone);

        mContext.startService(intent);
    }

    @Override
    public void onAuthorizationExecute(AuthorizationResponseModel authorizationResponse) {
        // A null response or a null or empty ActionGUID only produces a debug toast, and the view
        // stays at step 1 started.
        if (authorizationResponse != null && authorizationResponse.ActionGUID != null && !authorizationResponse.ActionGUID.equals("")) {
            mView.step1Completed();
            Toast.makeText(mContext, "Заапрос на авторизацию отправлен. " + authorizationResponse.ActionGUID, Toast.LENGTH_LONG).show();

            String checkAuthorizationUrl =
                    mContext.getResources().getString(R.string.server_authorization_url)
                            + mContext.getResources().getString(R.string.check_authorization_api);

            // The clinic ID and phone are taken from the response, not from SendPhone's arguments,
            // and PatientIdentification must be non-null here.
            mRepository.CheckAuthorizationResult(authorizationResponse.ActionGUID, checkAuthorizationUrl, authorizationResponse.ClinicId, authorizationResponse.PatientIdentification.Phone);
        } else {
            ToastMaster.Debug(mContext, "authorizationResponse пустой");
        }
    }

    @Override
    public void onDestroy() {
        // The task posted by onAuthorizationComplete checks mContext for null so that it does
        // nothing after this.
        mContext = null;
        mRepository.onDestroy();
        mRepository = null;
    }

    @Override
    public void onAuthorizationError(String error) {
        mView.clearCompletion();
        mView.setError(error);
    }

    @Override
    public void onAuthorizationCheckerStart() {
        mView.step1Completed();
        mView.step2Started();
    }

    @Override
    public void onAuthorizationComplete(final AuthorizationCompleteResponseModel authorizationResult) {
        // The work is posted to the main looper so the toast and view calls run on the UI thread,
        // whichever thread delivers this callback.
        Handler h = new Handler(mContext.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                // The presenter may have been destroyed since the post.
                if (mContext == null)
                    return;
                Toast.makeText(mContext, "Получены данные авторизации", Toast.LENGTH_LONG).show();

                // Both steps are marked completed here, even if earlier step callbacks never
                // reached the view.
                mView.step1Completed();
                mView.step2Completed();
                mView.onAuthorizationComplete(authorizationResult);
            }
        });
    }
}
