/*
 * Shows a bottom-sheet dialog where the user enters a short verification code for one of three
 * flows: password reset, phone confirmation or account deletion. A factory method stores the flow
 * name in the arguments, and onCreateDialog rejects any other value. onCreateView binds the
 * activity-scoped ConfirmationViewModel and builds the UI, and changeMode then attaches the
 * LiveData observers for the chosen flow. Those observers fill the code field, clear it on failure
 * and dismiss on success. The isDebug value decides whether the user submits with the Next button
 * or a completed 4-character pin submits on its own; either way the code goes to the
 * PhoneGetMessageListener.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Objects;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.authorization.accountManager.delete.UserDeleteViewModel;
import ru.jalnezo.simedpatientcommon.confirmationPhone.ConfirmationViewModel;
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManager;
import ru.tinkoff.decoro.TextUtils;

public class CommonPhoneGetMessageFragment extends BottomSheetDialogFragment {

    private Button mBtNext;

    private ImageView mIvClose;

    /**
     * Receives the entered code on each submission; set it through setPhoneGetMessageListener
     * before the user can finish the pin or press Next.
     */
    private PhoneGetMessageListener phoneGetMessageListener;

    private PinEntryEditText mEtCode;


    private ConfirmationViewModel mConfirmationViewModel;

    private TextView title;
    /**
     * Holds one of the three mode constants. It is read in onCreateDialog, which a DialogFragment
     * runs before onCreateView, so changeMode can rely on it being set and valid.
     */
    private String workingMode;

    private UserDeleteViewModel userDeleteViewModel;

    private TextView tvErrorCode;


    /**
     * The mode values stored under argWorkMode; they are compared with equals, so only these exact
     * strings pass validation.
     */
    private static String RESET_PASSWORD = "reset_password";
    private static String CONFORM_PHONE = "conform_prone";
    private static String DELETE_PROFILE = "delete_profile";

    /**
     * Set by codeOrColl with a default of 1. A value other than 1 or 2 leaves the title as the
     * layout defines it.
     */
    private int phoneValidationMode;

    /**
     * Argument key shared by the three factory methods and onCreateDialog.
     */
    public static final String argWorkMode = "work_mode";


    /**
     * Each factory differs only in the mode string it stores; use one of them so the argument
     * bundle exists.
     */
    public static CommonPhoneGetMessageFragment newInstanceResetPassword() {
        Bundle args = new Bundle();
        CommonPhoneGetMessageFragment fragment = new CommonPhoneGetMessageFragment();
        args.putString(argWorkMode, RESET_PASSWORD);
        fragment.setArguments(args);
        return fragment;
    }

    public static CommonPhoneGetMessageFragment newInstanceConformPhone() {
        Bundle args = new Bundle();
        CommonPhoneGetMessageFragment fragment = new CommonPhoneGetMessageFragment();
        args.putString(argWorkMode, CONFORM_PHONE);
        fragment.setArguments(args);
        return fragment;
    }

    public static CommonPhoneGetMessageFragment newInstanceDeleteAccount() {

        Bundle args = new Bundle();
        CommonPhoneGetMessageFragment fragment = new CommonPhoneGetMessageFragment();
        args.putString(argWorkMode, DELETE_PROFILE);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Runs after the dialog and view exist, so the sheet container can be found. The sheet is
     * forced fully expanded, and a peek height of 0 leaves no half-open state.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setPeekHeight(0);
    }

    /**
     * Only validates the mode and does not change the default dialog. A missing or unknown mode
     * throws, so the fragment fails at once rather than attaching no observers.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        workingMode = bundle.getString(argWorkMode);

        if (workingMode == null) throw new RuntimeException("working mode = null");

        if (!workingMode.equals(RESET_PASSWORD) && !workingMode.equals(CONFORM_PHONE) && !workingMode.equals(DELETE_PROFILE)) {
            throw new RuntimeException("working mode not know. mode = " + workingMode);
        }

        return super.onCreateDialog(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_common_phone_get_message, container, false);

        // Scoped to the activity, so the code and state LiveData are the same instance the
        // activity and its other fragments get from that provider.
        mConfirmationViewModel = new ViewModelProvider(getActivity()).get(ConfirmationViewModel.class);

        initUI(view);

        return view;
    }

    private void initUI(View v) {

        mIvClose = v.findViewById(R.id.iv_close);
        mBtNext = v.findViewById(R.id.andromeda_authorization_btn_getCode);
        mEtCode = v.findViewById(R.id.andromeda_authorization_et_code);
        tvErrorCode = v.findViewById(R.id.andromeda_authorization_tv_error);

        mIvClose.setOnClickListener(closeListener);
        mBtNext.setOnClickListener(nextListener);

        title = v.findViewById(R.id.textTitle);

        // Must come before the title branch because it loads phoneValidationMode.
        codeOrColl();


        // 1 - code from SMS, 2 - code told in an incoming call
        if (phoneValidationMode == 1) {

            title.setText("Укажите код из СМС-сообщения");
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);

        } else {
            if (phoneValidationMode == 2) {
                title.setText("Ожидайте входящего телефонного звонка,в котором Вам будет сообщен проверочный код");
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            }
        }

        // Hidden until the isDebug observer reports a value; debugMode then shows it or hides it
        // again.
        mBtNext.setVisibility(View.GONE);
        changeMode(v);

    }

    private void codeOrColl() {

        // The clinic id comes from a string resource and must parse as an integer, or parseInt
        // throws NumberFormatException.
        int clinicId = Integer.parseInt(this.getResources().getString(R.string.clinic_identificator));

        // If the option is absent, the default of 1 selects the SMS wording.
        phoneValidationMode = SettingsManager.getIntOption(this.getContext(), clinicId,
                SettingsManager.SettingType.PhoneValidationMode.toString(), 1);


    }

    /**
     * In debug mode the user submits manually with Next; otherwise submission happens
     * automatically when the pin is complete.
     */
    private void debugMode(boolean isDebug) {
        if (isDebug) {
            mBtNext.setVisibility(View.VISIBLE);
        } else {
            notDebugMode();
        }
    }

    private void notDebugMode() {
        // Fires when the pin view reports entry. Only exactly 4 characters submit: "123" does
        // nothing, "1234" calls nextClick.
        mEtCode.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
            @Override
            public void onPinEntered(CharSequence pin) {
                /**
                 * Если добавить более четкую проверку кода, то нужно изменить вот здесь
                 *
                 */

                if (pin.length() == 4) {
                    nextClick();
                }
            }
        });
        mBtNext.setVisibility(View.GONE);
    }

    private void changeMode(View v) {

        if (workingMode.equals(RESET_PASSWORD)) {

            settingObserverForPassword(v);

        } else if (workingMode.equals(CONFORM_PHONE)) {

            settingObserverForConform(v);

        } else if (workingMode.equals(DELETE_PROFILE)) {

            // The delete ViewModel is fetched only in this mode, so userDeleteViewModel stays null
            // in the other two modes.
            userDeleteViewModel = new ViewModelProvider(getActivity()).get(UserDeleteViewModel.class);
            settingObserverDeleteUser();

        }
    }

    private void settingObserverForConform(View v) {
        // Observers are tied to the view lifecycle, so they are removed when the view is destroyed
        // and added again on recreation.
        mConfirmationViewModel.getIsDebug().observe(getViewLifecycleOwner(), aBoolean -> debugMode(aBoolean));

        mConfirmationViewModel.getCode().observe(getViewLifecycleOwner(), s -> {
            mEtCode.setText(s);

        });


        // A non-empty error clears the field and shows a toast; an empty error is ignored.
        mConfirmationViewModel.getError().observe(getViewLifecycleOwner(), error -> {
            if (!TextUtils.isEmpty(error)) {
                mEtCode.setText("");
                ToastMaster.Message(v.getContext(), "Введён неверный код");
            }


        });

        // Only true closes the sheet; false is ignored.
        mConfirmationViewModel.getIsPhoneConfirmed().observe(getViewLifecycleOwner(), aBoolean -> {
            if (aBoolean) {
                dismiss();
            }
        });

    }

    private void settingObserverForPassword(View v) {
        mConfirmationViewModel.getIsDebug().observe(getViewLifecycleOwner(), aBoolean -> debugMode(aBoolean));

        mConfirmationViewModel.getForgotPasswordCode().observe(getViewLifecycleOwner(), s -> {
            // The text is replaced only when it differs, so an equal value does not reset what is
            // already in the field.
            if (!mEtCode.getText().toString().equals(s)) mEtCode.setText(s);
        });

        mConfirmationViewModel.getForgotPasswordState().observe(getViewLifecycleOwner(), new Observer<ConfirmationViewModel.ForgotPasswordState>() {
            @Override
            public void onChanged(ConfirmationViewModel.ForgotPasswordState forgotPasswordState) {
                // SUCCESS closes the sheet and FAILURE clears the field for a new attempt; any
                // other state is ignored.
                if (forgotPasswordState.equals(ConfirmationViewModel.ForgotPasswordState.SUCCESS)) {
                    dismiss();
                } else if (forgotPasswordState.equals(ConfirmationViewModel.ForgotPasswordState.FAILURE)) {
                    mEtCode.setText("");
                }
            }
        });
    }

    //Delete user
    private void settingObserverDeleteUser() {

        // Started each time the view is created in delete mode, before any observers are
        // registered.
        userDeleteViewModel.startDeleteUserHttpRequest();

        userDeleteViewModel.getIsDebug().observe(getViewLifecycleOwner(), aBoolean -> debugMode(aBoolean));

        userDeleteViewModel.getCode().observe(getViewLifecycleOwner(), s -> {
            // requireNonNull makes a null editable text fail here, at the comparison.
            if (!Objects.requireNonNull(mEtCode.getText()).toString().equals(s)) {
                mEtCode.setText(s);
            }
        });

        userDeleteViewModel.getState().observe(getViewLifecycleOwner(), new Observer<UserDeleteViewModel.State>() {
            @Override
            public void onChanged(UserDeleteViewModel.State state) {
                // FAILURE_CLEAR empties the field and then reports back through setErrorState;
                // SUCCESS closes the sheet; other states are ignored.
                if (state.equals(UserDeleteViewModel.State.FAILURE_CLEAR)) {
                    mEtCode.setText("");
                    userDeleteViewModel.setErrorState();
                } else if (state.equals(UserDeleteViewModel.State.SUCCESS)) {
                    dismiss();
                }
            }
        });
    }

    private void nextClick() {

        // Passes the field's current text, so the listener gets whatever is shown, including a
        // value the observers filled in.
        phoneGetMessageListener.onNextClick(mEtCode.getText().toString());
    }


    //Close And next
    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };


    /**
     * Reachable only while the button is visible, which happens in debug mode.
     */
    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            nextClick();
        }
    };


    public void setPhoneGetMessageListener(PhoneGetMessageListener phoneGetMessageListener) {
        this.phoneGetMessageListener = phoneGetMessageListener;
    }
}
