/*
 * Screen side of problem creation: the presenter calls showLoading before each request and, while
 * the view is still attached, hideLoading before passing on the result.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.creation;

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.CreateProblemResponseModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory;

public interface IProblemCreationView {
    void onSuccessfulMessageSending(CreateProblemResponseModel responseModel);

    /**
     * Null when the categories could not be loaded.
     */
    void setProblemCategoriesView(ProblemCategory[] categories);

    void showLoading();

    void hideLoading();
}
