/*
 * Extends the clinic services screen so that pressing the doctor-workers button first opens a user
 * selection dialog, and the workers list opens only from that dialog's continuation. The shared
 * WorkersViewModel is given the preset doctor before the dialog appears, and the parent handler
 * still runs afterwards.
 */
package ru.jalnezo.simedpatientcommon.clinics;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicServices.ClinicServicesFragment;
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment;
import ru.jalnezo.simedpatientcommon.profile.newProfile.SelectUserFragment;

public class AndromedaServicesFragment extends ClinicServicesFragment {
    /**
     * Puts the three ids in the arguments bundle under the arg_ keys; the object created is the
     * like-named class from the root package.
     */
    public static ClinicServicesFragment newInstance(int clinicId, int doctorId, int branchId) {
        ClinicServicesFragment fragment = new ru.jalnezo.simedpatientcommon.AndromedaServicesFragment();
        Bundle args = new Bundle();
        args.putInt("arg_clinicId", clinicId);
        args.putInt("arg_doctorId", doctorId);
        args.putInt("arg_branchId", branchId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDoctorWorkersBtnClick() {
        // Scoping to the activity lets WorkersFragment, opened later, read the same doctor id and
        // the index 0 selection.
        final WorkersViewModel workersViewModel = new ViewModelProvider(getActivity()).get(WorkersViewModel.class);
        workersViewModel.setPredefinedDoctorId(mDoctorId);
        workersViewModel.setSelectedDoctorIndex(0);
        SelectUserFragment fragment = new SelectUserFragment();
        fragment.setNextFragment(new NextFragment() {
            @Override
            public void startNextFragment() {
                mListener.ChangeFragment(WorkersFragment.newInstance(mClinicId, mBranchId), "AndromedaServicesFragment", true);
            }
        });
        fragment.show(getActivity().getSupportFragmentManager(), getTag());

        super.onDoctorWorkersBtnClick();
    }
}
