package ru.jalnezo.simedpatientcommon.authorization;

import ru.jalnezo.simedpatientcommon.core.entities.AuthorizationCompleteResponseModel;

/**
 * A screen driven by AuthorizationPhonePresenter: step 1 sends the phone, step 2 waits for the
 * clinic's answer.
 */
public interface IAuthorizationPhoneView {
    void clearCompletion();

    void step1Started();

    void step1Completed();

    void step2Started();

    void step2Completed();

    void setError(String error);

    void onAuthorizationComplete(AuthorizationCompleteResponseModel result);
}
