package ru.jalnezo.simedpatientcommon.adapters;

import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory;

/**
 * Problem categories for a spinner; each row shows the category's name.
 */
public class ProblemsSpinnerAdapter extends ArrayAdapter<ProblemCategory> {

    public ProblemsSpinnerAdapter(Fragment owner, int resource, ProblemCategory[] categories) {
        super(owner.requireContext(), resource, categories);
    }
}
