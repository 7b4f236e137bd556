package ru.jalnezo.simedpatientcommon.start.authorizationChain;

import android.content.Context;

import androidx.fragment.app.Fragment;

import ru.jalnezo.simedpatientcommon.confirmationPhone.ConfirmationViewModel;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;

/**
 * Decides the screen of the private-access chain: phone confirmation while no patient with a
 * confirmed phone is stored, then the next screen (the welcome screen).
 */
public class AndromedaPrivateAccessFragmentManager {

    private final Context mContext;
    private final Fragment mNextFragment;
    private final ConfirmationViewModel mConfirmationViewModel;
    /** The confirmed patient; 0 for none, -1 not looked up yet. */
    private int mPatientId = -1;

    public AndromedaPrivateAccessFragmentManager(Context context, Fragment nextFragment, ConfirmationViewModel confirmationViewModel) {
        mContext = context;
        mNextFragment = nextFragment;
        mConfirmationViewModel = confirmationViewModel;
    }

    /**
     * The clinic whose phone confirmation is asked for.
     */
    public void setClinicId(int clinicId) {
        mConfirmationViewModel.setMedorgId(String.valueOf(clinicId));
    }

    public void ResetPatientId() {
        mPatientId = -1;
    }

    public Fragment GetNecessaryFragment() {
        if (mPatientId < 0)
            mPatientId = findConfirmedPatientId();
        return mPatientId > 0 ? mNextFragment : new PhoneConfirmationFragment();
    }

    /**
     * The current patient if confirmed, else the first confirmed one, which then becomes current.
     */
    private int findConfirmedPatientId() {
        UserDataManager users = UserDataManager.getInstance(mContext);
        UserDataModel current = users.getCurrentUser();
        if (current != null && current.isPhoneConfirmed())
            return current.PatientId;
        for (UserDataModel user : users.getUsers())
            if (user.isPhoneConfirmed() && users.setCurrentUserAt(user.PatientId))
                return user.PatientId;
        return 0;
    }
}
