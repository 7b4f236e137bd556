/*
 * Static helpers that answer questions about the local user from the database: whether a current
 * user exists, the patient's barcode in a clinic, and whether the patient is registered there. The
 * clinic ID for the no-argument variants comes from the clinic_identificator string resource, and
 * a blank value gives 0. Some helpers load users from the database first when the user manager
 * reports they are not yet loaded.
 */
package ru.jalnezo.simedpatientcommon.authorization;

import android.content.Context;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicAuthenticationPresenter;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.RegistrationRequestModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;

public class AuthorizationManager {

    private static final String TAG = "AuthorizationManager";

    public static boolean userIsCreated(Context context) {
        // The isAllUsersLoaded flag makes the database load run only until it has succeeded once,
        // and later calls reuse the loaded users.
        if (!ApplicationDataManager.getInstance(context).getUserManager().isAllUsersLoaded)
            ApplicationDataManager.getInstance(context).getUserManager().LoadFromDB();
        return ApplicationDataManager.getInstance(context).getUserManager().getCurrentUser() != null;
    }

    /**
     * Returns the Barcode of the first patient in the clinic with a matching PatientId, or an
     * empty string when there is no match or anything throws.
     */
    public static String getUserBarcode(Context context, int clinicId, int patientId) {
        try {
            if (!UserDataManager.getInstance(context).isAllUsersLoaded)
                UserDataManager.getInstance(context).LoadFromDB();
            DBHelper helper = new DBHelper(context);
            List<Clinic_PatientDataModel> patients = helper.ReadClinic_Patients(clinicId);
            for (Clinic_PatientDataModel pat : patients) {
                if (pat.PatientId == patientId) {
                    return pat.Barcode;
                }
            }
        } catch (Exception e) {

        }
        return "";
    }

    /**
     * The result is true as soon as any patient read for the clinic has the given PatientId, and
     * false for an empty list.
     */
    public static boolean isRegisteredInClinic(Context context, int clinicId, int patientId) {
        DBHelper helper = new DBHelper(context);
        List<UserDataModel> patients = helper.ReadPatientsAtClinicId(clinicId);
        boolean isRegister = false;
        for (UserDataModel user : patients) {
            if (user.PatientId == patientId) {
                isRegister = true;
                break;
            }
        }
        return isRegister;
    }

    public static boolean isRegisteredInClinic(Context context) {
        UserDataModel userDataModel = ApplicationDataManager.getInstance(context).getUserManager().getCurrentUser();
        String clinicIdentificator = context.getResources().getString(R.string.clinic_identificator);
        // A blank resource gives clinic 0, while a non-numeric value makes parseInt throw
        // NumberFormatException.
        int clinicId = !StringHelper.IsNullOrWhiteSpace(clinicIdentificator) ? Integer.parseInt(clinicIdentificator) : 0;

        // This needs a current user, because its PatientId is read directly.
        return isRegisteredInClinic(context, clinicId, userDataModel.PatientId);
    }

    public RegistrationRequestModel getRegistrationRequestModel(Context context) {
        String clinicIdentificator = context.getResources().getString(R.string.clinic_identificator);
        int clinicId = !StringHelper.IsNullOrWhiteSpace(clinicIdentificator) ? Integer.parseInt(clinicIdentificator) : 0;

        return ClinicAuthenticationPresenter.getRegistrationRequestModel(context, clinicId);
    }
}
