package ru.jalnezo.simedpatientcommon.authorization.accountManager;

/**
 * Gets the code entered in CommonPhoneGetMessageFragment.
 */
public interface PhoneGetMessageListener {
    void onNextClick(String code);
}
