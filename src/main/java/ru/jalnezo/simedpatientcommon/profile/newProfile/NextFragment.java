package ru.jalnezo.simedpatientcommon.profile.newProfile;

/**
 * What to open once a patient is chosen.
 */
public interface NextFragment {
    void startNextFragment();
}
