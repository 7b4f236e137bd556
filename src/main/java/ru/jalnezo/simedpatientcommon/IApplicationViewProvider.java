/*
 * Returns the activity class the hosting app uses as its splash screen.
 */
package ru.jalnezo.simedpatientcommon;

public interface IApplicationViewProvider {
    Class getSplashActivityClass();
}
