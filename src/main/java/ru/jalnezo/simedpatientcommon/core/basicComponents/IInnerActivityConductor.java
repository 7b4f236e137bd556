package ru.jalnezo.simedpatientcommon.core.basicComponents;

/**
 * What the screens of the start chain ask of their activity.
 */
public interface IInnerActivityConductor {
    /**
     * Leaves the start for the main activity.
     */
    void showAnotherActivity();

    void openPinCreation();
}
