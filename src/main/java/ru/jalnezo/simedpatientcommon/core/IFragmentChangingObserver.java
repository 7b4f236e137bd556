package ru.jalnezo.simedpatientcommon.core;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Map;

/**
 * The host activity's services for the screens it shows.
 */
public interface IFragmentChangingObserver {
    void ChangeFragment(Fragment targetFragment, String tag, boolean isAddToBackStack);

    void StartActivity(Class targetClass, Map<String, String> extras);

    void ShowDialog(DialogFragment dialogFragment, String tag);
}
