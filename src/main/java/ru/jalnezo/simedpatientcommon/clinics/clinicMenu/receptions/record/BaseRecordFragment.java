package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.lifecycle.ViewModelProvider;

import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;

/**
 * A step of the record chain. The choices live in the activity's ReceptionRecordViewModel.
 */
public abstract class BaseRecordFragment extends BaseFragment implements IRecordChainListener {

    /**
     * One step back; the host resets the choice of the step being left.
     */
    public void onBackPressed() {
        requireActivity().onBackPressed();
    }

    /**
     * Hands on to the host, which opens the next step.
     */
    @Override
    public void onRecordChainSuccess(String fragmentTag) {
        if (getActivity() instanceof IRecordChainListener)
            ((IRecordChainListener) getActivity()).onRecordChainSuccess(fragmentTag);
    }

    protected ReceptionRecordViewModel getRecordViewModel() {
        return new ViewModelProvider(requireActivity()).get(ReceptionRecordViewModel.class);
    }

    /**
     * Adds a full-width button with this text to the list.
     */
    protected Button addChoice(LinearLayout list, String text, View.OnClickListener listener) {
        Button button = new Button(list.getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        list.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }
}
