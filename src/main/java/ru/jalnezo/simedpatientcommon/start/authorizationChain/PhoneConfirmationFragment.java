/*
 * Phone sign-in step of the authorization chain, driven by the activity-scoped
 * ConfirmationViewModel. Get-code sends the typed phone; once the view model reports it shipped, a
 * code sheet opens and onNextClick sends the code. When the view model reports the phone
 * confirmed, the patient with that phone is found or added, made current and the app's clinic is
 * stored, then the IChainManager activity is told the result. Forgot-password sends the phone for
 * a reset and opens a reset code sheet; the view model's updates show the password or a failure.
 */
package ru.jalnezo.simedpatientcommon.start.authorizationChain;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.authorization.accountManager.CommonPhoneGetMessageFragment;
import ru.jalnezo.simedpatientcommon.authorization.accountManager.PhoneGetMessageListener;
import ru.jalnezo.simedpatientcommon.confirmationPhone.ConfirmationRepository;
import ru.jalnezo.simedpatientcommon.confirmationPhone.ConfirmationViewModel;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ClinicDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.chain.IChainManager;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.ClinicDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;

/**
 * Sign-in by phone: the phone is sent, the code comes into the bottom sheet and is checked; a
 * confirmed phone stores the patient (a new one or the stored one with that phone), selects it and
 * tells the activity ("NewProfileFragment" for a new patient). Also the forgotten password.
 */
public class PhoneConfirmationFragment extends BaseFragment implements PhoneGetMessageListener {

    private static final String TAG = "PhoneConfirmationFragment";

    private ConfirmationViewModel mViewModel;
    private EditText mEtPhone;
    private Button mBtnGetCode;
    private TextView mTvTimer;
    private TextView mTvError;
    private TextView mTvPassword;
    /** The phone was sent from here: its code sheet opens once the code is sent. */
    private boolean mIsCodeAwaited;
    /**
     * Set on the first confirmation, so onPhoneConfirmed acts once per fragment instance even
     * though LiveData hands its last true value to each new view observer.
     */
    private boolean mIsConfirmationHandled;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_phone_confirmation;
    }

    @Override
    protected void initUI(View view) {
        mEtPhone = view.findViewById(R.id.et_phone);
        mBtnGetCode = view.findViewById(R.id.btn_get_code);
        mTvTimer = view.findViewById(R.id.tv_timer);
        mTvError = view.findViewById(R.id.tv_error);
        mTvPassword = view.findViewById(R.id.tv_password);
        mBtnGetCode.setOnClickListener(v -> onGetCodeClick());
        view.findViewById(R.id.btn_forgot_password).setOnClickListener(v -> onForgotPasswordClick());
    }

    @Override
    protected void initData(View view) {
        // Activity scope keeps the phone, countdown and confirmation state when the view is
        // recreated; the observers use the view lifecycle, so they are removed together with the
        // view.
        mViewModel = new ViewModelProvider(requireActivity()).get(ConfirmationViewModel.class);
        LifecycleOwner owner = getViewLifecycleOwner();
        mViewModel.getResetButtonEnabling().observe(owner, enabled -> {
            mBtnGetCode.setEnabled(enabled);
            if (enabled)
                mTvTimer.setText("");
        });
        // The countdown is shown only while the button is disabled, so a late tick after the
        // button is enabled again does not overwrite the cleared timer text.
        mViewModel.getSecondsRemaining().observe(owner, seconds -> {
            if (!mBtnGetCode.isEnabled())
                mTvTimer.setText("Повторная отправка кода через " + seconds + " с");
        });
        mViewModel.getError().observe(owner, error -> mTvError.setText(error));
        mViewModel.getState().observe(owner, state -> {
            // mIsCodeAwaited stops a shipped state the view model already holds from reopening the
            // sheet when observing starts again; it is reset first, so the sheet opens once per
            // request.
            if (state == ConfirmationViewModel.PhoneConfirmationState.PHONE_SHIPPING_FINISHED && mIsCodeAwaited) {
                mIsCodeAwaited = false;
                showCodeSheet(CommonPhoneGetMessageFragment.newInstanceConformPhone(), this);
            }
        });
        mViewModel.getPasswordTest().observe(owner, password ->
                mTvPassword.setText(StringHelper.IsNullOrWhiteSpace(password) ? "" : "Ваш пароль: " + password));
        mViewModel.getForgotPasswordState().observe(owner, state -> {
            if (state == ConfirmationViewModel.ForgotPasswordState.FAILURE)
                mTvError.setText("Не удалось восстановить пароль");
        });
        mViewModel.getIsPhoneConfirmed().observe(owner, confirmed -> {
            if (confirmed)
                onPhoneConfirmed();
        });
    }

    /**
     * The digits of the typed phone (7XXXXXXXXXX, as the clinic keeps it); null (with the error shown) when none.
     */
    private String enteredPhone() {
        // Keeps the digits only, so "+7 (900) 123-45-67" becomes "79001234567".
        String phone = mEtPhone.getText().toString().replaceAll("[^0-9]", "");
        if (phone.isEmpty()) {
            mTvError.setText("Укажите номер телефона");
            return null;
        }
        // onPhoneConfirmed later reads the phone back from the view model, not from the input
        // field.
        mViewModel.setPhone(phone);
        return phone;
    }

    private void onGetCodeClick() {
        if (enteredPhone() != null)
            mIsCodeAwaited = mViewModel.shipPhone(getContext());
    }

    private void onForgotPasswordClick() {
        if (enteredPhone() == null)
            return;
        // Unlike get-code, the reset sheet opens at once without waiting for the reset request,
        // and its code goes to startConfirmForgotPassword instead of onNextClick.
        mViewModel.startResetPassword(getContext());
        showCodeSheet(CommonPhoneGetMessageFragment.newInstanceResetPassword(), code -> {
            mViewModel.setForgotPasswordCode(code);
            mViewModel.startConfirmForgotPassword(getContext());
        });
    }

    private void showCodeSheet(CommonPhoneGetMessageFragment sheet, PhoneGetMessageListener listener) {
        sheet.setPhoneGetMessageListener(listener);
        sheet.show(getChildFragmentManager(), TAG);
    }

    @Override
    public void onNextClick(String code) {
        // Called by the get-code sheet; the outcome arrives later through getIsPhoneConfirmed.
        mViewModel.setCode(code);
        mViewModel.shipCode(getContext());
    }

    private void onPhoneConfirmed() {
        if (mIsConfirmationHandled)
            return;
        mIsConfirmationHandled = true;
        Context context = requireContext();
        UserDataManager users = UserDataManager.getInstance(context);
        // Probe with id 0 and only the phone set. It is used to look up a stored patient and, when
        // none matches, is added as the new patient.
        UserDataModel entered = new UserDataModel(0, mViewModel.getPhone().getValue(), "", "", "", "", "", true, true, null);
        UserDataModel patient = new DBHelper(context).FindPatient(entered);
        boolean isNew = patient == null;
        // For a new patient, the value returned by AddToDB replaces the probe, and null counts as
        // a failure below. For a stored patient, the phone is marked confirmed when it was not
        // yet.
        if (isNew)
            patient = users.AddToDB(entered);
        else if (!patient.isPhoneConfirmed())
            new ConfirmationRepository().confirmPhone(context, true, patient.PatientId);
        IChainManager chain = (IChainManager) requireActivity();
        // If saving or selecting the patient fails, the chain step ends with an error instead of
        // going on.
        if (patient == null || !users.setCurrentUserAt(patient.PatientId)) {
            chain.onFailedCompleteon(TAG, "Не удалось сохранить данные пациента");
            return;
        }
        storeApplicationClinic(context);
        // A new patient continues to "NewProfileFragment", and a stored one reports this
        // fragment's tag.
        chain.onSuccessfulCompletion(isNew ? "NewProfileFragment" : TAG, null);
    }

    /**
     * Registration at the clinic needs the app's clinic and its branch stored (ids from the
     * resources).
     */
    private static void storeApplicationClinic(Context context) {
        // The clinic is stored only when no local clinic with the resource id exists, so repeated
        // confirmations do not add it twice.
        int clinicId = DataPathDefault.clinicIdLoadFromXml(context);
        if (ClinicDataManager.getInstance(context).getLocalClinic(clinicId) != null)
            return;
        ClinicDataModel clinic = new ClinicDataModel();
        clinic.ClinicId = clinicId;
        clinic.Name = context.getString(R.string.app_name);
        BranchDataModel branch = new BranchDataModel();
        branch.branchId = DataPathDefault.branchIdLoadFromXml(context);
        // The single branch's medorgId is the clinic id, and both the clinic and the branch take
        // the app's name.
        branch.medorgId = clinicId;
        branch.name = clinic.Name;
        clinic.Branches = new ArrayList<>();
        clinic.Branches.add(branch);
        clinic.AddToDB(context);
    }
}
