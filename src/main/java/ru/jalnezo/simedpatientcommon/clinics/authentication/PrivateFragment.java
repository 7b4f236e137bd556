/*
 * Hosts one child screen in R.id.private_frame, picked by an AndromedaPrivateAccessFragmentManager
 * that the creator hands in with setPrivateFragmentManager after newInstance has put the clinic
 * and patient ids into the arguments. The manager must be set before the view is created, because
 * onViewCreated is where the child is chosen.
 */
package ru.jalnezo.simedpatientcommon.clinics.authentication;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.start.authorizationChain.AndromedaPrivateAccessFragmentManager;

/**
 * Access to the patient's private data at a clinic: shows the screen its manager finds necessary
 * (phone confirmation or the screen after it).
 */
public class PrivateFragment extends Fragment {

    private static final String ARG_CLINIC_ID = "clinic_id";
    private static final String ARG_PATIENT_ID = "patient_id";

    private AndromedaPrivateAccessFragmentManager mManager;

    public static PrivateFragment newInstance(int clinicId, int patientId) {
        PrivateFragment fragment = new PrivateFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CLINIC_ID, clinicId);
        args.putInt(ARG_PATIENT_ID, patientId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setPrivateFragmentManager(AndromedaPrivateAccessFragmentManager manager) {
        mManager = manager;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_private, container, false);
    }

    /**
     * A child is added only when the frame is empty, so a view rebuilt while its child fragment
     * was kept does not get a second screen from GetNecessaryFragment.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored fragment has no manager; its activity builds the chain again.
        if (mManager != null && getChildFragmentManager().findFragmentById(R.id.private_frame) == null)
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.private_frame, mManager.GetNecessaryFragment())
                    .commit();
    }
}
