package ru.jalnezo.simedpatientcommon.quicklyIntent;

/**
 * A screen that knows which clinic and branch a quick call should dial.
 */
public interface PhoneCallArgument {
    int getBranch();

    int getClinic();
}
