/*
 * Clinic services screen whose doctor-workers button first asks the user to pick a profile, then
 * opens the workers list. newInstance packs the clinic, doctor and branch ids into the arguments
 * Bundle under the arg_ keys.
 */
package ru.jalnezo.simedpatientcommon;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicServices.ClinicServicesFragment;
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment;
import ru.jalnezo.simedpatientcommon.profile.newProfile.SelectUserFragment;

public class AndromedaServicesFragment extends ClinicServicesFragment {

    public static ClinicServicesFragment newInstance(int clinicId, int doctorId, int branchId) {
        ClinicServicesFragment fragment = new AndromedaServicesFragment();

        Bundle args = new Bundle();
        args.putInt("arg_clinicId", clinicId);
        args.putInt("arg_doctorId", doctorId);
        args.putInt("arg_branchId", branchId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onDoctorWorkersBtnClick() {

        // The model is scoped to the activity, so any fragment of that activity that asks for
        // WorkersViewModel gets this instance with the preset doctor and index 0.
        WorkersViewModel workersViewModel = new ViewModelProvider(getActivity()).get(WorkersViewModel.class);
        workersViewModel.setPredefinedDoctorId(mDoctorId);
        workersViewModel.setSelectedDoctorIndex(0);

        SelectUserFragment selectUserFragment = new SelectUserFragment();
        selectUserFragment.setNextFragment(new NextFragment() {
            @Override
            public void startNextFragment() {
                // This runs only when the dialog calls startNextFragment, not when the button is
                // clicked.
                mListener.ChangeFragment(WorkersFragment.newInstance(mClinicId, mBranchId),
                        "AndromedaServicesFragment", true);
            }
        });
        selectUserFragment.show(getActivity().getSupportFragmentManager(), getTag());

        super.onDoctorWorkersBtnClick();
    }
}
