/*
 * Continue takes one of three paths to the same hand-off to the host activity. If there is no
 * patient, or the patient is already registered at the configured clinic, it goes straight on. If
 * a request was stored earlier for this clinic and patient, that request is checked again and the
 * screen moves on without waiting. Otherwise a new registration request goes through
 * ClinicAuthenticationPresenter, which answers through this fragment's view callbacks. Both
 * callbacks also move on, and a failure only adds a toast. The hand-off takes place only when the
 * host activity implements IInnerActivityConductor.
 */
package ru.jalnezo.simedpatientcommon.start.authorizationChain;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationManager;
import ru.jalnezo.simedpatientcommon.authorization.v2.AuthorizationHttpInteractor;
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicAuthenticationPresenter;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.basicComponents.IInnerActivityConductor;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.AuthenticationDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.RegistrationResponseModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;

/**
 * Greets the current patient. Continue makes sure the patient is registered at the clinic (a new
 * registration request, or the status check of one already sent) and goes on to the main screen.
 */
public class WelcomeFragment extends BaseFragment implements ClinicAuthenticationPresenter.IClinicAuthenticationView {

    /**
     * Status line whose layout text is replaced while a new registration request is on its way.
     */
    private TextView mTvMessage;
    /**
     * Kept so the click handler can disable it once a request starts; neither callback re-enables
     * it, because both leave the screen.
     */
    private Button mBtnContinue;

    @Override
    protected int getLayoutId() {
        // The layout must contain tv_message, btn_continue and tv_welcome, which initUI and
        // initData look up by id.
        return R.layout.fragment_welcome;
    }

    @Override
    protected void initUI(View view) {
        mTvMessage = view.findViewById(R.id.tv_message);
        mBtnContinue = view.findViewById(R.id.btn_continue);
        // Every decision is made at click time, not at creation, so the registration state is read
        // as it stands when the patient continues.
        mBtnContinue.setOnClickListener(v -> onContinueClick());
    }

    @Override
    protected void initData(View view) {
        // With no current patient the greeting keeps the text the layout gives it.
        UserDataModel user = UserDataManager.getInstance(getContext()).getCurrentUser();
        // A name that is null or only whitespace falls back to the phone; a patient with a blank
        // name and a stored phone is greeted by that phone.
        if (user != null)
            ((TextView) view.findViewById(R.id.tv_welcome)).setText(
                    StringHelper.IsNullOrWhiteSpace(user.FIO()) ? user.Phone : user.FIO());
    }

    private void onContinueClick() {
        // requireContext throws IllegalStateException if the fragment is not attached, which a
        // click on its own button does not cause.
        Context context = requireContext();
        // The clinic id keys both the registration check and the lookup of a stored request, so
        // both refer to the same clinic.
        int clinicId = DataPathDefault.clinicIdLoadFromXml(context);
        UserDataModel user = UserDataManager.getInstance(context).getCurrentUser();
        // Without a current patient there is nothing to register, so this case moves on like an
        // already registered patient.
        if (user == null || AuthorizationManager.isRegisteredInClinic(context, clinicId, user.PatientId)) {
            showMainActivity();
            return;
        }
        // A request sent before is stored per clinic and patient; finding one means no second
        // request is sent.
        AuthenticationDataModel started = new DBHelper(context).getStartedAuthenticationInformationAt(clinicId, user.PatientId);
        if (started != null) {
            // The application context is passed because the fragment is left right after this
            // call, and its result is not used here.
            AuthorizationHttpInteractor.checkActualityAuthorizationInformation(context.getApplicationContext(), null, started);
            showMainActivity();
            return;
        }
        // Disabling first means a second tap cannot start another request while this one is
        // pending.
        mBtnContinue.setEnabled(false);
        mTvMessage.setText("Отправляется заявка на регистрацию в клинике");
        // The request model is built from the context and the presenter reports back through
        // onRegistrationRequestComplete or setRegistrationError.
        new ClinicAuthenticationPresenter(this).onStartAuthentication(new AuthorizationManager().getRegistrationRequestModel(context));
    }

    @Override
    public void onRegistrationRequestComplete(RegistrationResponseModel result) {
        // A null result counts as a refused request: the patient is told, but still moves on.
        if (result == null)
            ToastMaster.Message(getContext(), "Заявка на регистрацию в клинике не принята");
        showMainActivity();
    }

    /**
     * The request is sent again at the next start.
     */
    @Override
    public void setRegistrationError(String error) {
        // The error text from the presenter is shown as it is, then the flow continues just as
        // after a refused request.
        ToastMaster.Message(getContext(), error);
        showMainActivity();
    }

    private void showMainActivity() {
        // instanceof is false for a null activity, so a detached fragment or a host without
        // IInnerActivityConductor does nothing.
        if (getActivity() instanceof IInnerActivityConductor)
            ((IInnerActivityConductor) getActivity()).showAnotherActivity();
    }
}
