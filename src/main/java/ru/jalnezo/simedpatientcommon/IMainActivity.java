/*
 * Lets callers ask the main activity to show its main fragment.
 */
package ru.jalnezo.simedpatientcommon;

public interface IMainActivity {
    void goToMainFragment();
}
