/*
 * Shows a dialog where a patient picks a problem category and writes a message to a clinic. The
 * clinic and user ids travel in the fragment arguments and are read in onCreate. onCreateDialog
 * then inflates the layout, binds the views in initUI and resolves the clinic and patient in
 * initData, which also creates a ProblemCreationPresenter and asks it for the clinic's categories.
 * The presenter reports back through the IProblemCreationView methods. The send button builds a
 * request model from the spinner selection and the message text, using the categories array and
 * the resolved user kept in fields.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.creation;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.jalnezo.simedpatientcommon.IMainActivity;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.adapters.ProblemsSpinnerAdapter;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.CreateProblemRequestModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.CreateProblemResponseModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;

public class ProblemCreationDialogFragment extends DialogFragment implements IProblemCreationView {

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
	private IProblemDialogCreationCallback listener;

	private UserDataModel user;
	private String userBarcode;

	/**
	 * Both ids go into the arguments bundle, which Android restores when it recreates the
	 * fragment. Passing 0 for either selects the defaults chosen in initData.
	 */
	public static ProblemCreationDialogFragment newInstance(int clinicId, int userId) {
		ProblemCreationDialogFragment fragment = new ProblemCreationDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_CLINIC_ID, clinicId);
		args.putInt(ARG_USER_ID, userId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = requireActivity().getLayoutInflater();

		View view = inflater.inflate(getLayoutId(), null);
		// initUI runs before initData, so the spinner and progress bar are bound before the
		// presenter is created and can report back.
		initUI(view);
		initData(view);

		builder.setView(view);

		return builder.create();
	}

	/**
	 * The callback is held only in this field and not in the arguments, so a recreated instance
	 * needs it set again.
	 */
	public void setListener(IProblemDialogCreationCallback listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mClinicId = getArguments().getInt(ARG_CLINIC_ID);
			mUserId = getArguments().getInt(ARG_USER_ID);
		}
	}


	protected int getLayoutId() {
		return R.layout.fragment_problem_creation;
	}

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

	protected void initData(View view) {
		// A zero clinic id falls back to the clinic_identificator string resource, and
		// Integer.parseInt throws NumberFormatException if that text is not an integer.
		if (mClinicId == 0){
			mClinicId = Integer.parseInt(view.getResources().getString(R.string.clinic_identificator));
		}

		// An id of 0 means the current user. Any other id is looked up locally, and if that finds
		// nothing the current user is used instead. For example, argument 7 with no local user 7
		// ends with the current user.
		if (mUserId == 0) {
			user = UserDataManager.getInstance(getContext()).getCurrentUser();

		} else {
			user = UserDataManager.getInstance(getContext()).getLocalUser(mUserId);
		}
		if (user == null) {
			user = UserDataManager.getInstance(getContext()).getCurrentUser();
		}
		// на данном этапе определили пользователя для которого создаём проблему
		mUserId = user.PatientId;


		presenter = new ProblemCreationPresenter(view.getContext(), this);
		presenter.updatePromlemCategoriesView(mClinicId);
	}

	View.OnClickListener onBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CreateProblemRequestModel model = getCreateProblemRequestModel();
			if (model != null) {
				// возможно произошла ошибка (в этом случае пользователю показан Toast - продолжать не нужно)
				presenter.sendProblem(model);
			}
		}
	};

	@Override
	public void onSuccessfulMessageSending(CreateProblemResponseModel responseModel) {
		if (responseModel != null) {
			mLlControls.setVisibility(View.GONE);
			mTvMessage.setVisibility(View.VISIBLE);
			mEtMessage.setText("");

			// The listener fires and the dialog is cancelled only when the host activity
			// implements IMainActivity. Otherwise the confirmation text stays on screen in the
			// open dialog.
			if (getActivity() != null && getActivity() instanceof IMainActivity) {
				if (listener != null) {
					// Вызвать обработчики, по факту создания нового обращения
					listener.onProblemCreated(responseModel.problemId);
				}
				getDialog().cancel();
			}
		}
	}

	@Override
	public void setProblemCategoriesView(ProblemCategory[] categories) {
		this.categories = categories;
		// A null result becomes an empty array, so the send path later sees length 0 and shows its
		// toast instead of indexing a null array.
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
		// The spinner position is used as an index into categories, which holds because the
		// adapter is built from that same array.
		return getCreateProblemRequestModel(mSpCategories.getSelectedItemPosition(), mEtMessage.getText().toString());
	}

	public CreateProblemRequestModel getCreateProblemRequestModel(int categoryPosition, String message) {
		if (categories == null || categories.length == 0) {
			Toast.makeText(getContext(), "Невозможно выбрать категорию. Проверьте подключение к интернету", Toast.LENGTH_LONG).show();
			return null;
		}

		// The barcode is looked up for the clinic and for the patient id resolved in initData, not
		// for the id from the arguments.
		String barcode = UserDataManager.getInstance(getContext())
				.getBarcodeObserver(mClinicId, mUserId);

		final CreateProblemRequestModel requestModel = new CreateProblemRequestModel();

		requestModel.barcode = barcode;
		requestModel.categoryId = categories[categoryPosition].id;
		requestModel.medorgId = mClinicId;
		requestModel.message = message;
		requestModel.phone = user.Phone;

		return requestModel;
	}

	public interface IProblemDialogCreationCallback {

		void onProblemCreated(long problemId);

	}
}
