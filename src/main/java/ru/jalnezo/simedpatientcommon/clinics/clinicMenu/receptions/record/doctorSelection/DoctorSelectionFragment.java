/*
 * Lets the patient pick a specialty from the clinic's doctor list, filtered to the predefined
 * worker's doctors, and then settles the branch. Choosing a doctor stores it and its id in the
 * shared view model. A predefined branch ends the step at once; otherwise the doctor's branches
 * are loaded, zero or one branch is applied without asking, and several are offered in the same
 * list container in place of the doctors. Callbacks drop their result once the view is gone.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.BaseRecordFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicServices.AsyncDoctorsHTTPLoader;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel;

/**
 * Record-chain step where the patient picks the specialty (doctor) among the worker's doctors, and
 * the branch when the booking has none and the doctor receives in several.
 */
public class DoctorSelectionFragment extends BaseRecordFragment {

    private static final String TAG = "DoctorSelectionF";
    /**
     * Bundle key for the clinic id given to newInstance.
     */
    private static final String ARG_CLINIC_ID = "arg_clinicId";

    private ReceptionRecordViewModel vm;
    private TextView mTvTitle;
    private ProgressBar mPb;
    private LinearLayout mLlList;

    public static Fragment newInstance(int clinicId) {
        DoctorSelectionFragment fragment = new DoctorSelectionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CLINIC_ID, clinicId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_doctor_selection;
    }

    @Override
    protected void initUI(View rootView) {
        mTvTitle = rootView.findViewById(R.id.tv_title);
        mPb = rootView.findViewById(R.id.pb_doctors);
        mLlList = rootView.findViewById(R.id.ll_doctors);
        rootView.findViewById(R.id.tv_back).setOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void initData(View rootView) {
        vm = getRecordViewModel();
        // Without arguments the clinic id falls back to the booking's medorg id.
        int clinicId = getArguments() != null ? getArguments().getInt(ARG_CLINIC_ID) : vm.getMedorganizationId().getValue();
        mPb.setVisibility(View.VISIBLE);
        new AsyncDoctorsHTTPLoader(rootView.getContext(), onDoctorsLoaded, clinicId, vm.getReceptionKind()).execute();
    }

    private final OnSimpleProcessingChangesListener<List<DoctorModel>> onDoctorsLoaded =
            new OnSimpleProcessingChangesListener<List<DoctorModel>>() {
        @Override
        public void onPostExecute(List<DoctorModel> doctors) {
            if (getView() == null) return;
            mPb.setVisibility(View.GONE);
            // The list is cleared even on failure, so a reload never shows doctors twice.
            mLlList.removeAllViews();
            if (doctors == null) {
                mTvTitle.setText("Ошибка загрузки данных. Проверьте подключение к интернету");
                return;
            }
            // Only the specialties of the chosen worker, when there is one.
            List<Integer> workerDoctors = vm.getPredefinedValues() != null ? vm.getPredefinedValues().workerDoctors : null;
            for (final DoctorModel doctor : doctors) {
                if (workerDoctors == null || workerDoctors.isEmpty() || workerDoctors.contains(doctor.id))
                    addChoice(mLlList, doctor.name, v -> onDoctorSelected(doctor));
            }
            // Covers both an empty server list and a filter that removed every doctor.
            if (mLlList.getChildCount() == 0) mTvTitle.setText("Нет специальностей для записи");
        }
    };

    private void onDoctorSelected(DoctorModel doctor) {
        vm.setSelectedDoctor(doctor);
        vm.setDoctorId(doctor.id);
        // A predefined positive branch needs no lookup, so the step ends here.
        if (vm.getPredefinedValues() != null && vm.getPredefinedValues().branchId > 0) {
            onRecordChainSuccess(TAG);
            return;
        }
        // The booking has no branch yet: the doctor's branches decide it.
        mPb.setVisibility(View.VISIBLE);
        new DoctorBranchesHTTPLoader(getContext(), onBranchesLoaded, vm.getMedorganizationId().getValue(),
                doctor.id, vm.getReceptionKind()).execute();
    }

    private final OnSimpleProcessingChangesListener<BranchReceptionRecordModel[]> onBranchesLoaded =
            new OnSimpleProcessingChangesListener<BranchReceptionRecordModel[]>() {
        @Override
        public void onPostExecute(BranchReceptionRecordModel[] branches) {
            if (getView() == null) return;
            mPb.setVisibility(View.GONE);
            // With one branch it is taken without asking; with none the id is set to 0, so the
            // date step's free days can supply a branch.
            if (branches.length <= 1) {
                // None known: the free days of the date step tell the branch.
                vm.setBranchId(branches.length == 1 ? branches[0].branchId : 0);
                onRecordChainSuccess(TAG);
                return;
            }
            mTvTitle.setText("Выберите филиал");
            // The doctor list is replaced by the branch list in the same container.
            mLlList.removeAllViews();
            for (final BranchReceptionRecordModel branch : branches) {
                // The address goes on a second line when the server sends one.
                addChoice(mLlList, branch.address == null ? branch.name : branch.name + "\n" + branch.address, v -> {
                    vm.setBranchId(branch.branchId);
                    onRecordChainSuccess(TAG);
                });
            }
        }
    };
}
