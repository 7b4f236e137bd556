/*
 * Lists a patient's reception records at a clinic and opens a record's description on tap.
 * loadRecords turns the clinic and user ids into a UserRecordsViewModelState, stores it in the
 * fragment-scoped ReceptionRecordsViewModel and starts the request. The view model's LiveData then
 * drives the progress bar, the list and the error toast. The static getViewModelState also builds
 * the same request for the description screen and for the view model's fallback.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.adapters.EMRRVAdapter;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecords;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecordsViewModelState;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ClinicDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;
import ru.jalnezo.simedpatientcommon.custom.selectUser.SelectUserViewModel;

/**
 * The patient's reception records; a tap opens a record's description. With user id 0 it follows
 * the current patient.
 */
public class ReceptionRecordsFragment extends BaseFragment {

    private static final String ARG_CLINIC_ID = "clinic_id";
    private static final String ARG_USER_ID = "user_id";

    private int mClinicId;
    private int mUserId;
    private ReceptionRecordsViewModel mViewModel;
    private RecyclerView mRv;
    private ProgressBar mPb;
    private TextView mTvEmpty;
    private TextView mTvPatient;

    /**
     * 0 stands for the app's clinic and the current patient.
     */
    public static ReceptionRecordsFragment newInstance(int clinicId, int userId) {
        ReceptionRecordsFragment fragment = new ReceptionRecordsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CLINIC_ID, clinicId);
        args.putInt(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The request for the records of the patient userId at clinicId (0: the app's clinic, the
     * current patient). Without a patient the phone and barcode stay null.
     */
    public static UserRecordsViewModelState getViewModelState(Context context, int clinicId, int userId) {
        // Looks the patient up first, so the same lookup rules apply here as in loadRecords.
        return getViewModelState(context, clinicId, patient(context, userId));
    }

    private static UserDataModel patient(Context context, int userId) {
        UserDataManager userManager = UserDataManager.getInstance(context);
        // A non-zero id reads a stored user, and 0 reads the current one. Either may be null, and
        // callers then leave phone, barcode or the label empty.
        return userId != 0 ? userManager.getLocalUser(userId) : userManager.getCurrentUser();
    }

    private static UserRecordsViewModelState getViewModelState(Context context, int clinicId, UserDataModel user) {
        UserRecordsViewModelState state = new UserRecordsViewModelState();
        // medorgId is resolved before the barcode because the barcode is looked up per clinic and
        // patient.
        state.medorgId = clinicId != 0 ? clinicId : ClinicDataManager.getInstance(context).getApplicationClinicId();
        if (user != null) {
            state.phone = user.Phone;
            state.barcode = UserDataManager.getInstance(context).getBarcodeObserver(state.medorgId, user.PatientId);
        }
        return state;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_reception_records;
    }

    @Override
    protected void initUI(View view) {
        // Missing arguments leave both ids at 0, which is the same as asking for the app's clinic
        // and the current patient.
        if (getArguments() != null) {
            mClinicId = getArguments().getInt(ARG_CLINIC_ID);
            mUserId = getArguments().getInt(ARG_USER_ID);
        }
        mRv = view.findViewById(R.id.rv_records);
        mPb = view.findViewById(R.id.pb);
        mTvEmpty = view.findViewById(R.id.tv_empty);
        mTvPatient = view.findViewById(R.id.tv_patient);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mRv.setLayoutManager(llm);
        // The divider follows the layout manager's orientation, which is vertical by default.
        mRv.addItemDecoration(new DividerItemDecoration(mRv.getContext(), llm.getOrientation()));
        // Scoped to this fragment, so each records screen keeps its own state and request
        // tracking. SelectUserViewModel below is shared with the activity instead.
        mViewModel = new ViewModelProvider(this).get(ReceptionRecordsViewModel.class);
    }

    @Override
    protected void initData(View view) {
        mViewModel.getIsLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isLoading) {
                // A null value before the first request counts as not loading.
                mPb.setVisibility(Boolean.TRUE.equals(isLoading) ? View.VISIBLE : View.GONE);
            }
        });
        mViewModel.getUserRecords().observe(getViewLifecycleOwner(), new Observer<UserRecords>() {
            @Override
            public void onChanged(UserRecords userRecords) {
                // A response without a history list is shown as an empty list rather than leaving
                // the old one on screen.
                showRecords(userRecords.history != null ? userRecords.history : new ArrayList<ReceptionRecord>());
            }
        });
        mViewModel.getError().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String error) {
                ToastMaster.Message(getContext(), error);
            }
        });
        // Runs on each view creation, after the observers are attached, so the loading flag set
        // when the request starts reaches the progress bar.
        loadRecords();

        // A new current patient reloads the list; the emission on subscribing changes nothing.
        if (mUserId == 0)
            new ViewModelProvider(requireActivity()).get(SelectUserViewModel.class)
                    .updateCurrentUserForListener().observe(getViewLifecycleOwner(), new Observer<Void>() {
                        @Override
                        public void onChanged(Void unused) {
                            // Compares against the state the list was last loaded for. A reload
                            // happens only when the current patient's phone or barcode differs,
                            // for example after switching to a patient with another phone.
                            UserRecordsViewModelState old = mViewModel.viewModelState.getValue();
                            UserRecordsViewModelState state = getViewModelState(requireContext(), mClinicId, mUserId);
                            if (old == null || !StringHelper.Equals(old.phone, state.phone)
                                    || !StringHelper.Equals(old.barcode, state.barcode))
                                loadRecords();
                        }
                    });
    }

    private void loadRecords() {
        UserDataModel user = patient(requireContext(), mUserId);
        // Shows the patient's full name, or the phone when the name is empty, and nothing when
        // there is no patient.
        mTvPatient.setText(user == null ? "" : user.FIO().isEmpty() ? user.Phone : user.FIO());
        // A new state object is set before starting, so the view model drops any answer still
        // pending for the previous patient, since it compares states by identity.
        mViewModel.setUserRecordsViewModelState(getViewModelState(requireContext(), mClinicId, user));
        mViewModel.startRecordsLoading(requireContext());
    }

    private void showRecords(final List<ReceptionRecord> records) {
        // A new adapter is built on each update and holds this very list, so a click indexes the
        // records that are on screen.
        mTvEmpty.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
        EMRRVAdapter adapter = new EMRRVAdapter(getContext(), records);
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check stops a position outside the list. The description opens only
                // when the host can change fragments; otherwise the tap does nothing.
                if (position >= 0 && position < records.size() && getActivity() instanceof IFragmentChangingObserver)
                    ((IFragmentChangingObserver) getActivity()).ChangeFragment(
                            ReceptionRecordDescriptionFragment.newInstance(records.get(position)),
                            "ReceptionRecordDescription", true);
            }
        });
        mRv.setAdapter(adapter);
    }
}
