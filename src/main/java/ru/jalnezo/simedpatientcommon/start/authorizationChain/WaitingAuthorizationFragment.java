/*
 * Shows a static layout with no state or logic of its own; the fragment only inflates its view
 * when the host creates it.
 */
package ru.jalnezo.simedpatientcommon.start.authorizationChain;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ru.jalnezo.simedpatientcommon.R;

public class WaitingAuthorizationFragment extends Fragment {

    /**
     * Passes false for attachToRoot because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_waiting_authorization, container, false);
    }
}
