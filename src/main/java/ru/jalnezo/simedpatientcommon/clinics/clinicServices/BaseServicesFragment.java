/*
 * Shared base for clinic services screens: onAttach takes the host as the screen-changing observer
 * and onCreate reads the clinic, doctor and branch ids, so subclasses can rely on mListener and
 * the ids from onCreate onward.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicServices;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;

/**
 * A services screen of one clinic, doctor and branch, given in the arguments "arg_clinicId",
 * "arg_doctorId" and "arg_branchId". The host must implement IFragmentChangingObserver.
 */
public abstract class BaseServicesFragment extends BaseFragment {

    protected int mClinicId, mDoctorId, mBranchId;
    protected ClinicServicesViewModel vm;
    protected IFragmentChangingObserver mListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host lacking the interface fails fast at attach with a RuntimeException that names the
        // host.
        if (context instanceof IFragmentChangingObserver)
            mListener = (IFragmentChangingObserver) context;
        else
            throw new RuntimeException(context.toString() + " must implement IFragmentChangingObserver");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, or without a key, the ids stay 0.
        if (getArguments() != null) {
            mClinicId = getArguments().getInt("arg_clinicId");
            mDoctorId = getArguments().getInt("arg_doctorId");
            mBranchId = getArguments().getInt("arg_branchId");
        }
    }
}
