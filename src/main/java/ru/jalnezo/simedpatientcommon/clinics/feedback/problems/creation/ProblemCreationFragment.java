/*
 * Offers the same problem-creation form as a full-screen BaseFragment screen, driven by the same
 * ProblemCreationPresenter and IProblemCreationView callbacks. Arguments are read in onCreate. The
 * layout, view binding and data setup come through the getLayoutId, initUI and initData hooks, and
 * initData requests the clinic's categories. Unlike the dialog, the user is not resolved up front:
 * each send resolves it inside getCreateProblemRequestModel from the stored argument id. After a
 * successful send it asks the host activity to return to the main fragment.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.creation;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import ru.jalnezo.simedpatientcommon.IMainActivity;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.adapters.ProblemsSpinnerAdapter;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.CreateProblemRequestModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.CreateProblemResponseModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;

public class ProblemCreationFragment extends BaseFragment implements IProblemCreationView {

    private static final String ARG_CLINIC_ID = "clinic_id";
    private static final String ARG_USER_ID = "user_id";

    private ProblemCreationPresenter presenter;
    private Spinner mSpCategories;
    private ProblemCategory[] categories;
    private LinearLayout mLlControls;
    private EditText mEtMessage;
    private Button mBtnSend;
    private TextView mTvMessage;
    private ProgressBar mPbLoading;
    private int mClinicId;
    private int mUserId;

    private UserDataModel user;
    private String userBarcode;

    public static ProblemCreationFragment newInstance(int clinicId, int userId) {
        ProblemCreationFragment fragment = new ProblemCreationFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CLINIC_ID, clinicId);
        args.putInt(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mClinicId = getArguments().getInt(ARG_CLINIC_ID);
            mUserId = getArguments().getInt(ARG_USER_ID);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_problem_creation;
    }

    @Override
    protected void initUI(View rootView) {
        mEtMessage = rootView.findViewById(R.id.et_message);
        mBtnSend = rootView.findViewById(R.id.btn_send);
        mPbLoading = rootView.findViewById(R.id.pb_loading);
        mSpCategories = rootView.findViewById(R.id.sp_categories);
        mPbLoading.setVisibility(View.GONE);
        mTvMessage = rootView.findViewById(R.id.tv_message);
        mLlControls = rootView.findViewById(R.id.ll_controls);

        mBtnSend.setOnClickListener(onBtnClickListener);

        mLlControls.setVisibility(View.VISIBLE);
        mTvMessage.setVisibility(View.GONE);
    }

    @Override
    protected void initData(View view) {
        // Zero means no clinic was passed, so the clinic_identificator resource is parsed instead,
        // throwing NumberFormatException if it is not an integer.
        if (mClinicId == 0){
            mClinicId = Integer.parseInt(view.getResources().getString(R.string.clinic_identificator));
        }

        presenter = new ProblemCreationPresenter(view.getContext(), this);
        presenter.updatePromlemCategoriesView(mClinicId);
    }

    View.OnClickListener onBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The model goes straight to the presenter even when it is null, and no toast is shown
            // here for a missing user or category.
            presenter.sendProblem(getCreateProblemRequestModel());
        }
    };

    @Override
    public void onSuccessfulMessageSending(CreateProblemResponseModel responseModel) {
        // The response is not inspected: any call to this method switches the screen to the
        // confirmation text and clears the message.
        mLlControls.setVisibility(View.GONE);
        mTvMessage.setVisibility(View.VISIBLE);
        mEtMessage.setText("");

        if (getActivity() != null && getActivity() instanceof IMainActivity) {
            ((IMainActivity) getActivity()).goToMainFragment();
        }

    }

    @Override
    public void setProblemCategoriesView(ProblemCategory[] categories) {
        this.categories = categories;
        // A null result becomes an empty array. The spinner then has no selection,
        // getSelectedItemPosition returns -1 (AdapterView.INVALID_POSITION), and the
        // categoryPosition check below turns the request into null.
        if (categories == null) {
            this.categories = new ProblemCategory[]{};
        }
        ProblemsSpinnerAdapter adapter = new ProblemsSpinnerAdapter(this, R.layout.simple_custom_spinner_item, this.categories);
        adapter.setDropDownViewResource(R.layout.simple_custom_spinner_item);
        mSpCategories.setAdapter(adapter);
    }

    @Override
    public void showLoading() {
        mPbLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        mPbLoading.setVisibility(View.GONE);
    }

    private CreateProblemRequestModel getCreateProblemRequestModel() {
        // mUserId is still the raw argument value here, since this class's initData does not
        // replace it with a patient id.
        return getCreateProblemRequestModel(mUserId, mClinicId, mSpCategories.getSelectedItemPosition(), mEtMessage.getText().toString());
    }

    /** Принимает в аргументах userId*/
    public CreateProblemRequestModel getCreateProblemRequestModel(int userId, int clinicId, int categoryPosition, String message) {
        UserDataModel user;
        // Id 0 selects the current user, and any other id is looked up only among local users.
        if (userId == 0) {
            user = UserDataManager.getInstance(getContext()).getCurrentUser();

        } else {
            user = UserDataManager.getInstance(getContext()).getLocalUser(userId);
        }

        // There is no fallback to the current user here. An unknown local user id, or no category
        // to pick yet, makes the whole request null (the presenter then sends nothing).
        if (user == null || categories == null || categoryPosition < 0) {
            return null;
        }

        // The parameter is replaced locally only. After initData, mClinicId is already non-zero,
        // so this matters only for callers that pass 0 directly.
        if (clinicId == 0){
            clinicId = Integer.parseInt(getContext().getResources().getString(R.string.clinic_identificator));
        }

        // The barcode is keyed by the resolved user's PatientId rather than by the userId
        // argument, so an argument of 0 still gets the current user's barcode.
        String barcode = UserDataManager.getInstance(getContext()).getBarcodeObserver(clinicId, user.PatientId);

        CreateProblemRequestModel requestModel = new CreateProblemRequestModel();

        requestModel.barcode = barcode;
        // categoryPosition indexes the same array the spinner adapter was built from, so a spinner
        // position maps to the category shown in that row.
        requestModel.categoryId = categories[categoryPosition].id;
        requestModel.medorgId = clinicId;
        requestModel.message = message;
        requestModel.phone = user.Phone;

        return requestModel;
    }
}
