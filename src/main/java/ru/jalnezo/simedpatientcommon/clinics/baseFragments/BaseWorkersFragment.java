/*
 * Base for screens that list the workers of one clinic branch. Subclasses supply the RecyclerView
 * adapter for the worker list. This class reads the clinic and branch ids and binds the host
 * activity as the listener for fragment changes.
 */
package ru.jalnezo.simedpatientcommon.clinics.baseFragments;

import android.content.Context;
import android.os.Bundle;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersViewModel;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;

/**
 * A workers screen of one clinic and branch, given in the arguments "mClinicId" and "mBranchId".
 * The host must implement IFragmentChangingObserver.
 */
public abstract class BaseWorkersFragment extends BaseFragment implements WorkersViewModel.IDoctorsView, AdapterView.OnItemClickListener {

    protected int mClinicId, mBranchId;
    protected WorkersViewModel vm;
    protected IFragmentChangingObserver mListener;

    protected abstract RecyclerView.Adapter getAdapter(List<WorkerDataModel> data);

    /**
     * Throws a RuntimeException when the host does not implement IFragmentChangingObserver, so
     * later fragment switches through mListener can rely on it being set.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof IFragmentChangingObserver)
            mListener = (IFragmentChangingObserver) context;
        else
            throw new RuntimeException(context.toString() + " must implement IFragmentChangingObserver");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, or without either key, the id stays 0, since getInt returns 0 for a
        // missing key.
        if (getArguments() != null) {
            mClinicId = getArguments().getInt("mClinicId");
            mBranchId = getArguments().getInt("mBranchId");
        }
    }
}
