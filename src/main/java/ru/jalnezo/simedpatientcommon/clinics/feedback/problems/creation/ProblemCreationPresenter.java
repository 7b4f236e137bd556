/*
 * Presenter between the problem creation view and ProblemsRepository: each request shows loading
 * first, and its reply, checked by isViewAlive, hides loading and hands the result to the view,
 * with onError treated as a null result.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.creation;

import android.content.Context;

import androidx.fragment.app.Fragment;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.ProblemsRepository;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.CreateProblemRequestModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.CreateProblemResponseModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;

/**
 * Loads the categories into the creation view and sends the new problem. Replies that come after
 * the view's fragment is gone are dropped.
 */
public class ProblemCreationPresenter {

    private final Context context;
    private final IProblemCreationView view;

    public ProblemCreationPresenter(Context context, IProblemCreationView view) {
        this.context = context;
        this.view = view;
    }

    /**
     * The categories reach the view as returned, null included, so the view decides how to show a
     * failed load.
     */
    public void updatePromlemCategoriesView(int clinicId) {
        view.showLoading();
        ProblemsRepository.getProblemCategories(context, clinicId, new OnSimpleProcessingChangesListener<ProblemCategory[]>() {
            @Override
            public void onPostExecute(ProblemCategory[] result) {
                if (isViewAlive()) {
                    view.hideLoading();
                    view.setProblemCategoriesView(result);
                }
            }

            @Override
            public void onError(Exception e) {
                onPostExecute(null);
            }
        });
    }

    /**
     * A null model (the view could not build one) sends nothing.
     */
    public void sendProblem(CreateProblemRequestModel model) {
        // Returns before showLoading, so a null model never leaves the view in a loading state.
        if (model == null)
            return;
        view.showLoading();
        ProblemsRepository.sendProblem(context, model, new OnSimpleProcessingChangesListener<CreateProblemResponseModel>() {
            @Override
            public void onPostExecute(CreateProblemResponseModel result) {
                if (!isViewAlive())
                    return;
                view.hideLoading();
                // Any null result, including one from onError, ends in a toast with the
                // presenter's context instead of the view callback.
                if (result != null)
                    view.onSuccessfulMessageSending(result);
                else
                    ToastMaster.Message(context, context.getString(R.string.feedback_send_failed));
            }

            @Override
            public void onError(Exception e) {
                onPostExecute(null);
            }
        });
    }

    /**
     * A view that is not a Fragment always counts as alive; a Fragment counts only while attached,
     * when getContext is non-null.
     */
    private boolean isViewAlive() {
        return !(view instanceof Fragment) || ((Fragment) view).getContext() != null;
    }
}
