/*
 * Lists the patient's feedback problems from the activity-scoped ProblemsViewModel: initUI wires
 * the views and observers, initData asks the view model to load, and each new list replaces the
 * adapter. Tapping a row asks the host to open that problem's messages; the create button shows a
 * creation dialog whose reply reloads the list.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.list;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.adapters.ProblemsRVAdapter;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.ProblemsViewModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.creation.ProblemCreationDialogFragment;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages.ProblemMessagesFragment;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInfo;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;

/**
 * The patient's problems (feedback): a tap opens a problem's messages, the button creates a new
 * problem in a dialog. Ids of 0 mean the app's clinic and the current patient.
 */
public class ProblemsFragment extends BaseFragment {

    /**
     * Argument keys written by newInstance and read back in onCreate; both must match.
     */
    private static final String ARG_CLINIC_ID = "clinic_id";
    private static final String ARG_USER_ID = "user_id";

    private RecyclerView mRv;
    private ProgressBar mPb;
    private TextView mTvEmpty;
    private ProblemsViewModel mViewModel;
    private int mClinicId;
    private int mUserId;

    public static ProblemsFragment newInstance(int clinicId, int userId) {
        ProblemsFragment fragment = new ProblemsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CLINIC_ID, clinicId);
        args.putInt(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments or keys leave both ids at 0.
        if (getArguments() != null) {
            mClinicId = getArguments().getInt(ARG_CLINIC_ID);
            mUserId = getArguments().getInt(ARG_USER_ID);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_problems;
    }

    @Override
    protected void initUI(View view) {
        mRv = view.findViewById(R.id.rv_problems);
        mPb = view.findViewById(R.id.pb);
        mTvEmpty = view.findViewById(R.id.tv_empty);
        LinearLayoutManager llm = new LinearLayoutManager(view.getContext());
        mRv.setLayoutManager(llm);
        mRv.addItemDecoration(new DividerItemDecoration(view.getContext(), llm.getOrientation()));
        view.findViewById(R.id.btn_create).setOnClickListener(v -> showCreation());

        // Scoped to the activity, so a recreated view gets the same instance back and LiveData
        // hands it the last list at once.
        mViewModel = new ViewModelProvider(requireActivity()).get(ProblemsViewModel.class);
        // Observers use the view lifecycle, so they stop with the view and a recreated view does
        // not stack duplicates; a null flag counts as not loading.
        mViewModel.getIsLoading().observe(getViewLifecycleOwner(),
                isLoading -> mPb.setVisibility(Boolean.TRUE.equals(isLoading) ? View.VISIBLE : View.GONE));
        mViewModel.getProblems().observe(getViewLifecycleOwner(), this::showProblems);
    }

    @Override
    protected void initData(View view) {
        // Records the ids from the arguments in the view model and starts a load.
        mViewModel.updateProblems(view.getContext(), mClinicId, mUserId);
    }

    private void showProblems(final List<ProblemInfo> problems) {
        // The list is never null, since the view model only posts non-null lists.
        mTvEmpty.setVisibility(problems.isEmpty() ? View.VISIBLE : View.GONE);
        // A new adapter per list, given the categories the view model holds at this moment.
        ProblemsRVAdapter adapter = new ProblemsRVAdapter(requireContext(), problems, mViewModel.getCategories());
        adapter.setOnItemClickListener((parent, view, position, id) -> {
            // The bounds check is made against the captured list; a host without the observer
            // interface leaves the tap unhandled.
            if (position >= 0 && position < problems.size() && getActivity() instanceof IFragmentChangingObserver)
                ((IFragmentChangingObserver) getActivity()).ChangeFragment(
                        ProblemMessagesFragment.newInstance(mClinicId, problems.get(position).problemId),
                        "ProblemMessagesFragment", true);
        });
        mRv.setAdapter(adapter);
    }

    private void showCreation() {
        ProblemCreationDialogFragment dialog = ProblemCreationDialogFragment.newInstance(mClinicId, mUserId);
        // After a problem is created, the list reloads for the clinic and patient already in the
        // view model; the check skips it once the fragment has no context.
        dialog.setListener(problemId -> {
            if (getContext() != null)
                mViewModel.updateProblemsWithAlreadySelectedUser(getContext());
        });
        // The dialog shows only through a host implementing the observer interface; other hosts
        // get nothing.
        if (getActivity() instanceof IFragmentChangingObserver)
            ((IFragmentChangingObserver) getActivity()).ShowDialog(dialog, "ProblemCreationDialogFragment");
    }
}
