/*
 * Builds the HTTP calls and the service start-up data for the clinic authorization flow. Every URL
 * joins the server_authorization_url string resource with an API path resource. A registration
 * request is posted through HttpAsyncHelper, and its reply goes straight to the caller's listener.
 * Two map builders turn either a request and response pair or a stored AuthenticationDataModel
 * into the same seven keys used to start AuthorizationCheckerService. The actuality check posts
 * the stored action GUID and, from the reply, starts or stops that service and updates the stored
 * record before forwarding the result.
 */
package ru.jalnezo.simedpatientcommon.authorization.v2;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.AuthenticationDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.ClientGUID;
import ru.jalnezo.simedpatientcommon.core.entities.RegistrationRequestModel;
import ru.jalnezo.simedpatientcommon.core.entities.RegistrationResponseModel;
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;

public class AuthorizationHttpInteractor {

    public static String TAG = "AuthHttpInteractor";

    /**
     * Posts the model as the request body to the registration endpoint; the caller's listener is
     * handed to HttpAsyncHelper unchanged and receives the reply parsed as
     * RegistrationResponseModel.
     */
    public static void sendAuthorizationRequest(Context context, RegistrationRequestModel model, OnAsynchronousProcessingChangesListener<RegistrationResponseModel> listener) {
        final String serverUrl = context.getString(R.string.server_authorization_url) +
                context.getString(R.string.registration_api);

        HttpAsyncHelper<RegistrationResponseModel> http = new HttpAsyncHelper<>(serverUrl, listener);
        http.post(model, RegistrationResponseModel.class);
    }

    /**
     * The action GUID comes from the server response, while clinic, patient id and phone come from
     * the request, so model.Patient must not be null. Ids become text by string concatenation, so
     * clinic 12 gives "12", and ACTION_DELAY keeps the raw resource text without parsing.
     */
    public static Map<String, String> getServiceCheckerInitializationData(Context context, RegistrationRequestModel model, RegistrationResponseModel resultModel){
        final String delayAsString = context.getResources().getString(R.string.comm_service_sending_delay);
        final String actionUrl = context.getResources().getString(R.string.server_authorization_url) +
                context.getResources().getString(R.string.check_authorization_api);
        // ACTION_URL targets check_authorization_api, while CHECK_URL targets
        // current_registration_api, the same endpoint the actuality check below posts to.
        final String checkUrl = context.getResources().getString(R.string.server_authorization_url) +
                context.getResources().getString(R.string.current_registration_api);
        Map<String, String> data = new HashMap<>();
        data.put("ACTION_GUID",resultModel.ActionGUID);
        data.put("ACTION_URL",actionUrl);
        data.put("CHECK_URL",checkUrl);
        data.put("ACTION_DELAY",delayAsString);
        data.put("ACTION_CLINIC_ID",""+model.ClinicId);
        data.put("ACTION_PATIENT_ID",""+model.Patient.PatientId);
        data.put("ACTION_PHONE",model.Patient.Phone);
        return data;
    }

    /**
     * Fills the same keys from a stored authentication record, so the checker service can be
     * started again without the original request; the actuality check uses this when the server
     * still reports the request as pending.
     */
    public static Map<String, String> getServiceCheckerInitializationData(Context context, final AuthenticationDataModel dataModel){
        final String delayAsString = context.getResources().getString(R.string.comm_service_sending_delay);
        final String actionUrl = context.getResources().getString(R.string.server_authorization_url) +
                context.getResources().getString(R.string.check_authorization_api);
        final String checkUrl = context.getResources().getString(R.string.server_authorization_url) +
                context.getResources().getString(R.string.current_registration_api);
        Map<String, String> data = new HashMap<>();
        data.put("ACTION_GUID",dataModel.actionGUID);
        data.put("ACTION_URL",actionUrl);
        data.put("CHECK_URL",checkUrl);
        data.put("ACTION_DELAY",delayAsString);
        data.put("ACTION_CLINIC_ID",""+dataModel.clinicId);
        data.put("ACTION_PATIENT_ID",""+dataModel.patientId);
        data.put("ACTION_PHONE",dataModel.phone);
        return data;
    }

    /**
     * Every callback is forwarded only when the caller's listener is non-null, so null may be
     * passed when only the side effects are wanted; onPostExecute reconciles service and database
     * first and forwards afterwards.
     */
    public static void checkActualityAuthorizationInformation(Context context, final OnAsynchronousProcessingChangesListener<Integer> onAsynchronousProcessingChangesListener, final AuthenticationDataModel auth){

        final ClientGUID guid = new ClientGUID();
        guid.GUID = auth.actionGUID;

        String method = context.getResources().getString(R.string.server_authorization_url) +
                context.getResources().getString(R.string.current_registration_api);

        HttpAsyncHelper<Integer> http = new HttpAsyncHelper<>(method,new OnAsynchronousProcessingChangesListener<Integer>() {
            @Override
            public void onPreExecute() {
                if (onAsynchronousProcessingChangesListener != null)
                    onAsynchronousProcessingChangesListener.onPreExecute();
            }

            @Override
            public void doInBackground() {
                if (onAsynchronousProcessingChangesListener != null)
                    onAsynchronousProcessingChangesListener.doInBackground();
            }

            @Override
            public void onPostExecute(Integer result) {
                // The service state is read before branching, so a pending reply starts the
                // service only when it is not running, and a finished reply stops it only when it
                // is.
                boolean isStarted = ServiceHelper.ServiceIsStarted(context, AuthorizationCheckerService.class);
                DBHelper helper = new DBHelper(context);
                // Only an exact HTTP 200 counts as pending; a null result or any other code, for
                // example 404, takes the completed branch.
                if (result != null && result == HttpURLConnection.HTTP_OK) {
                    //Сервер ответил - авторизация всё ещё в очереди на подтверждение
                    if (!isStarted){
                        ServiceHelper.StartService(context, AuthorizationCheckerService.class, getServiceCheckerInitializationData(context, auth));
                        // Runs after the service start and writes the same flags as the
                        // already-running branch, so the stored record ends in the same state
                        // either way.
                        helper.EditAuthenticationInformationAt(auth.actionGUID,false,false);
                        SLogger.i(TAG,auth.actionGUID + " Выполнен запуск сервиса. Идёт проверка окончания авторизации");
                    }
                    else {
                        //Иначе просто помечаем, что заявление всё ещё в очереди
                        helper.EditAuthenticationInformationAt(auth.actionGUID,false,false);
                        SLogger.i(TAG,auth.actionGUID + " Сервис уже запущен. Информация об авторизации помечена как незавершенная");
                    }

                }
                else {
                    //Иначе авторизация уже завершена (или ещё что-то пошло не так)
                    if (isStarted){
                        ServiceHelper.StopService(context, AuthorizationCheckerService.class);
                        // Writes true as the second flag, as the not-running branch does; the
                        // third flag is false in all four branches.
                        helper.EditAuthenticationInformationAt(auth.actionGUID,true,false);
                        SLogger.i(TAG,auth.actionGUID + " Сервис остановлен");
                    }
                    else {
                        //Иначе просто помечаем, что авторизация завершена, и всё
                        helper.EditAuthenticationInformationAt(auth.actionGUID,true,false);
                        SLogger.i(TAG,auth.actionGUID + " Запись о регистрации в БД помечена, как завершенная");
                    }
                }

                // Forwarded last, so the caller sees the updated record and service state.
                if (onAsynchronousProcessingChangesListener != null)
                    onAsynchronousProcessingChangesListener.onPostExecute(result);
            }

            @Override
            public void onCancelled() {
                if (onAsynchronousProcessingChangesListener != null)
                    onAsynchronousProcessingChangesListener.onCancelled();
            }

            @Override
            public void onError(Exception ex) {
                if (onAsynchronousProcessingChangesListener != null)
                    onAsynchronousProcessingChangesListener.onError(ex);
            }
        });
        // The body carries only the GUID, and the reply is read as an Integer, which is the value
        // compared against HTTP 200 above.
        http.post(guid, Integer.class);


    }
}
