/*
 * One callback, startActivityFinish, handed the activity class to move to.
 */
package ru.jalnezo.simedpatientcommon.core;

public interface StartIntentAndFinishListener {
    void startActivityFinish(Class targetClass);
}
