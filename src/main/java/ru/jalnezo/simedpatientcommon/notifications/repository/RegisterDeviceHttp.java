/*
 * Registers a device token with the server for the signed-in user. RegisterDevice builds the URL
 * from two string resources and returns early when there is no current user. Otherwise it fills a
 * RegisterDeviceRequest with the app package name, organization id, a barcode looked up by
 * organization and patient, the user's phone and the token, then posts it through HttpAsyncHelper.
 * Every call shares one listener that only logs the outcome, so callers never learn whether
 * registration succeeded.
 */
package ru.jalnezo.simedpatientcommon.notifications.repository;

import android.content.Context;
import android.util.Log;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;
import ru.jalnezo.simedpatientcommon.notifications.models.RegisterDeviceRequest;

public class RegisterDeviceHttp {

    private static final String TAG = "RegisterDeviceHttp";

    /**
     * Shared by every RegisterDevice call; errors, results and cancellation are only written to
     * the log, never passed back.
     */
    OnAsynchronousProcessingChangesListener<String> registerDeviceListener = new OnAsynchronousProcessingChangesListener<String>() {
        @Override
        public void doInBackground() {

        }


        @Override
        public void onPreExecute() {

        }

        @Override
        public void onError(Exception err) {
            Log.e(TAG, err.toString());
        }

        @Override
        public void onPostExecute(String message) {
            Log.i(TAG, "Ok :" + message);

        }

        @Override
        public void onCancelled() {
            Log.i(TAG, "Cancelled");
        }

    };

    public void RegisterDevice(Context context, int organizationId, int patientId, String deviceToken){
        StringBuilder urlServer = new StringBuilder();
        // The base and path resources are joined with no separator added, so any slash must
        // already be in one of them.
        urlServer.append(context.getResources().getString(R.string.server_url));
        urlServer.append(context.getResources().getString(R.string.register_device));
        String appName = context.getPackageName();

        UserDataModel currentUser = UserDataManager.getInstance(context).getCurrentUser();
        //если пользователь неизвестен, то не сохраняем эту информацию
        if (currentUser == null) {
            return;
        }


        RegisterDeviceRequest out = new RegisterDeviceRequest();
        out.appName = appName;
        out.medorgId = organizationId;
        // The barcode comes from UserDataManager, keyed by the given organization and patient ids.
        out.barcode = UserDataManager.getInstance(context).getBarcodeObserver(organizationId, patientId);
        out.phone = currentUser.Phone;
        out.token = deviceToken;
        Log.i("RegisterDevice", out.toString());

        // The reply body is read as a String and handed to registerDeviceListener.onPostExecute,
        // which logs it.
        new HttpAsyncHelper<String>(urlServer.toString(), registerDeviceListener).post(out, String.class);

    }
}
