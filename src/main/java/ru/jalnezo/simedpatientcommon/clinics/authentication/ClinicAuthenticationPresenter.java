/*
 * Drives clinic registration for a view. It builds a RegistrationRequestModel from a user and a
 * clinic, hands it to RegistrationPatientRepository, and receives the repository's callbacks as
 * its listener. Errors and the server response go back to the view. A response with a non-blank
 * action GUID then starts AuthorizationCheckerService with extras describing the pending request.
 * Every Context comes from the view.
 */
package ru.jalnezo.simedpatientcommon.clinics.authentication;

import android.content.Context;
import android.content.Intent;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.authorization.v2.AuthorizationCheckerService;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.ClinicDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.RegistrationRequestModel;
import ru.jalnezo.simedpatientcommon.core.entities.RegistrationResponseModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;
import ru.jalnezo.simedpatientcommon.registration.RegistrationPatientRepository;

/**
 * Презентер для регистрации в клинике
 */
public class ClinicAuthenticationPresenter implements RegistrationPatientRepository.OnRegistrationStateChangedListener{
    private final String TAG = "ClinicAuthPresenter";
    private IClinicAuthenticationView mView;
    private RegistrationPatientRepository mRepository;

    public ClinicAuthenticationPresenter(IClinicAuthenticationView view) {
        mView = view;
        mRepository = new RegistrationPatientRepository();
    }

    public static RegistrationRequestModel getRegistrationRequestModel(IClinicAuthenticationView mView, int clinicId) {
        return getRegistrationRequestModel(ApplicationDataManager.getInstance(mView.getContext()).getUserManager().getCurrentUser(),
                ApplicationDataManager.getInstance(mView.getContext()).getClinicManager().getLocalClinic(clinicId));
    }

    public static RegistrationRequestModel getRegistrationRequestModel(Context context, int clinicId) {
        return getRegistrationRequestModel(ApplicationDataManager.getInstance(context).getUserManager().getCurrentUser(),
                ApplicationDataManager.getInstance(context).getClinicManager().getLocalClinic(clinicId));
    }

    /**
     * Uses a stored patient found by id instead of the current user.
     */
    public static RegistrationRequestModel getRegistrationRequestModel(Context context, int clinicId, int patientId){
        return getRegistrationRequestModel(ApplicationDataManager.getInstance(context).getUserManager().getLocalUser(patientId),
                ApplicationDataManager.getInstance(context).getClinicManager().getLocalClinic(clinicId));
    }

    /**
     * The clinic must not be null, because its id is read unconditionally. BranchId is set from
     * the first branch only when the list exists and is non-empty; otherwise it keeps its default.
     * The user is assigned by reference.
     */
    public static RegistrationRequestModel getRegistrationRequestModel(UserDataModel user, ClinicDataModel clinic) {
        RegistrationRequestModel requestModel = new RegistrationRequestModel();
        requestModel.Patient = user;
        requestModel.ClinicId = clinic.getClinicId();
        if (clinic.Branches != null && clinic.Branches.size() != 0)
            requestModel.BranchId = clinic.Branches.get(0).branchId;
        return requestModel;
    }

    public void onStartAuthentication(RegistrationRequestModel registrationModel) {
        Context context = mView.getContext();
        // A false return is reported through the same error callback as server failures, with a
        // fixed message.
        boolean started = mRepository.StartRegistration(context, this, registrationModel);
        if (!started) {
            onRegistrationError("Не удалось инициализировать регистрацию");
        }
    }

    @Override
    public void onDestroy() {
        mRepository = null;
        mView = null;
    }

    @Override
    public void onRegistrationError(String error) {
        mView.setRegistrationError(error);
    }

    @Override
    public void onRegistrationStart() {
        return;
    }

    /**
     * Событие окончания регистрации
     */
    @Override
    public void onRegistrationExecute(RegistrationResponseModel result) {
        // The view is told first, even for a null result; the service starts only when the result
        // exists and its ActionGUID is neither null nor whitespace.
        mView.onRegistrationRequestComplete(result);

        if (result == null)
            return;

        String actionGuid = result.ActionGUID;
        if (StringHelper.IsNullOrWhiteSpace(actionGuid))
            return;

        onRegistrationCheckerServiceStart(actionGuid, result.clinicId, result.patientId, result.phone);
    }

    /**
     * Запуск сервиса, для отслеживания готовности регистрации заявки на регистрацию
     */
    @Override
    public void onRegistrationCheckerServiceStart(String actionGuid, int clinicId, int patientId, String phone) {
        Context context = mView.getContext();
        // Without a context, nothing is started and no error is reported.
        if (context == null)
            return;

        final String actionUrl = context.getString(R.string.server_authorization_url) +
                context.getString(R.string.check_authorization_api);
        // The delay is parsed to an int here, unlike the string in the interactor's maps; a
        // non-numeric resource throws NumberFormatException. No CHECK_URL extra is added.
        final int actionDelay = Integer.parseInt(context.getResources().getString(R.string.comm_service_sending_delay));
        final Intent serviceIntent = new Intent(context, AuthorizationCheckerService.class);
        serviceIntent.putExtra("ACTION_GUID", actionGuid);
        serviceIntent.putExtra("ACTION_URL", actionUrl);
        serviceIntent.putExtra("ACTION_DELAY", actionDelay);
        serviceIntent.putExtra("ACTION_CLINIC_ID", clinicId);
        serviceIntent.putExtra("ACTION_PATIENT_ID", patientId);
        serviceIntent.putExtra("ACTION_PHONE", phone);

        context.startService(serviceIntent);
    }

    /**
     * Implemented by the hosting screen, which also supplies the Context used for resources, data
     * lookups and starting the service.
     */
    public interface IClinicAuthenticationView {
        void onRegistrationRequestComplete(RegistrationResponseModel result);
        void setRegistrationError(String error);
        Context getContext();
    }
}
