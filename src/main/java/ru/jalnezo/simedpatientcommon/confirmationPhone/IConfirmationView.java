/*
 * Callbacks a phone-confirmation screen receives: a failure message, the resend button state,
 * message text, a code to show, and success.
 */
package ru.jalnezo.simedpatientcommon.confirmationPhone;

/**
 * A screen driven by ConfirmationPresenter.
 */
public interface IConfirmationView {
    void onConfirmationFailure(String message);

    void onResendButtonEnabled(boolean enabled);

    void onMessageChange(String message);

    void setCode(String code);

    void onConfirmationSuccess();
}
