/*
 * Each start command adds one action GUID to a pending set and schedules a check for it on a
 * main-thread handler. The starting intent is carried along, so the URL, delay, clinic id and
 * patient id travel with each check. A check posts the GUID; an empty answer or a network error
 * schedules it again, while a final answer goes to complete. complete writes to DBHelper,
 * broadcasts the result and drops the GUID. A repeated GUID is not scheduled twice, and onDestroy
 * removes every queued check.
 */
package ru.jalnezo.simedpatientcommon.authorization.v2;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import ru.jalnezo.simedpatientcommon.authorization.AuthorizationManager;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.AuthorizationCompleteResponseModel;
import ru.jalnezo.simedpatientcommon.core.entities.ClientGUID;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;

/**
 * Polls ACTION_URL with the action's GUID every ACTION_DELAY ms until the clinic gives its final
 * answer (any body; no body means still pending). A successful one stores the patient's card at
 * the clinic; every final answer marks the stored request finished and is broadcast as
 * ACTION_COMPLETE. Stops when no action is left.
 */
public class AuthorizationCheckerService extends Service {

    public static final String ACTION_COMPLETE = "ru.jalnezo.simedpatientcommon.AUTHORIZATION_COMPLETE";
    public static final String EXTRA_RESULT = "RESULT";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * GUIDs whose check is queued or in progress; add rejects duplicates from repeated starts.
     */
    private final Set<String> mPending = new HashSet<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String guid = intent == null ? null : intent.getStringExtra("ACTION_GUID");
        // A new GUID starts polling; a duplicate or missing one stops the service only when
        // nothing else is pending.
        if (guid != null && mPending.add(guid))
            schedule(intent);
        else if (mPending.isEmpty())
            stopSelf();
        // If the process is killed, the system restarts the service and redelivers its intents, so
        // polling resumes.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Drops queued checks, so none runs on a destroyed service.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void schedule(final Intent intent) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                check(intent);
            }
        }, Math.max(intExtra(intent, "ACTION_DELAY"), 1000));
    }

    private void check(final Intent intent) {
        ClientGUID body = new ClientGUID();
        body.GUID = intent.getStringExtra("ACTION_GUID");
        new HttpAsyncHelper<>(intent.getStringExtra("ACTION_URL"), new OnSimpleProcessingChangesListener<AuthorizationCompleteResponseModel>() {
            @Override
            public void onPostExecute(AuthorizationCompleteResponseModel result) {
                // No body means the clinic has not decided yet, so the same intent is polled again
                // after the delay.
                if (result == null)
                    schedule(intent);
                else
                    complete(intent, result);
            }

            @Override
            public void onError(Exception e) {
                // Network failures keep retrying at the same delay.
                schedule(intent);
            }
        }).post(body, AuthorizationCompleteResponseModel.class);
    }

    private void complete(Intent intent, AuthorizationCompleteResponseModel result) {
        String guid = intent.getStringExtra("ACTION_GUID");
        int clinicId = intExtra(intent, "ACTION_CLINIC_ID");
        int patientId = intExtra(intent, "ACTION_PATIENT_ID");
        DBHelper helper = new DBHelper(this);
        // The card is added only for a success with a local patient (id above 0) not yet linked to
        // that clinic, so a repeated answer does not add it twice.
        if (result.IsSuccess && patientId > 0 && !AuthorizationManager.isRegisteredInClinic(this, clinicId, patientId))
            helper.AddPatientInClinic(patientId, clinicId, result.Barcode, true);
        // Marks the stored request finished whatever the outcome, together with the success flag
        // and the message.
        helper.EditAuthenticationInformationAt(guid, true, result.IsSuccess, result.Message);
        // setPackage keeps the broadcast inside this app, where AuthorizationPhoneRepository's
        // not-exported receiver parses it with the same GSON.
        sendBroadcast(new Intent(ACTION_COMPLETE).setPackage(getPackageName())
                .putExtra(EXTRA_RESULT, HttpHelper.GSON.toJson(result)));
        mPending.remove(guid);
        // The service stops only after the last pending GUID finishes.
        if (mPending.isEmpty())
            stopSelf();
    }

    /**
     * Starters put these extras as ints or as strings; both are read.
     */
    private static int intExtra(Intent intent, String key) {
        Bundle extras = intent.getExtras();
        Object value = extras == null ? null : extras.get(key);
        try {
            // Values are turned into strings and trimmed before parsing, so 5000 and " 5000 " both
            // give 5000, while "abc" or an out-of-range number gives 0.
            return value == null ? 0 : Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
