/*
 * Holds the feedback problem list and a loading flag as LiveData for the problems screen.
 * updateProblems records the clinic and patient, and each reload builds the request from them. It
 * fetches the categories while none are known, then the problem list. Categories come first so
 * that the list adapter, which reads getCategories when problems arrive, can name them.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInfo;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemListResponse;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.UserInformationRequestModel;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;

/**
 * The problems of the selected clinic and patient, with the categories needed to name them. Kept
 * in the activity's scope, so the main screen can refresh the list when a problem's messages close.
 */
public class ProblemsViewModel extends ViewModel {

    /**
     * Has no value until the first load; afterwards only non-null lists are posted, so observers
     * need not handle null.
     */
    private final MutableLiveData<List<ProblemInfo>> problems = new MutableLiveData<>();
    private final MutableLiveData<Boolean> isLoading = new MutableLiveData<>(false);
    /**
     * Empty until a load succeeds; a non-empty array doubles as the loaded flag, so categories are
     * fetched once and a failed fetch is retried on the next reload.
     */
    private ProblemCategory[] categories = new ProblemCategory[]{};
    private int clinicId;
    private int userId;

    public LiveData<List<ProblemInfo>> getProblems() {
        return problems;
    }

    public LiveData<Boolean> getIsLoading() {
        return isLoading;
    }

    public ProblemCategory[] getCategories() {
        return categories;
    }

    /**
     * Selects the clinic and patient (0 = the defaults) and loads their problems.
     */
    public void updateProblems(Context context, int clinicId, int userId) {
        this.clinicId = clinicId;
        this.userId = userId;
        updateProblemsWithAlreadySelectedUser(context);
    }

    /**
     * Reloads the categories (while none are known), then the problems of the patient selected
     * before. A failed load keeps the list shown and says so.
     */
    public void updateProblemsWithAlreadySelectedUser(Context context) {
        // The application context is what the callbacks capture, so they hold no reference to the
        // calling screen.
        final Context appContext = context.getApplicationContext();
        final UserInformationRequestModel request = UserInformationRequestModel.fill(
                new UserInformationRequestModel(), appContext, clinicId, userId);
        // With no user to ask for, an empty list is shown instead of loading, and the loading flag
        // is left untouched.
        if (request == null) {
            problems.setValue(new ArrayList<>());
            return;
        }
        isLoading.setValue(true);
        if (categories.length > 0) {
            loadProblems(appContext, request);
            return;
        }
        // A failed categories fetch, reported as null, keeps the empty array and still goes on to
        // load the problems.
        ProblemsRepository.getProblemCategories(appContext, request.medorgId, new OnSimpleProcessingChangesListener<ProblemCategory[]>() {
            @Override
            public void onPostExecute(ProblemCategory[] result) {
                if (result != null)
                    categories = result;
                loadProblems(appContext, request);
            }

            @Override
            public void onError(Exception e) {
                onPostExecute(null);
            }
        });
    }

    private void loadProblems(final Context context, UserInformationRequestModel request) {
        ProblemsRepository.getProblemsList(context, request, new OnSimpleProcessingChangesListener<ProblemListResponse>() {
            @Override
            public void onPostExecute(ProblemListResponse result) {
                // The flag clears on success and failure alike, as onError funnels into this
                // method with null.
                isLoading.setValue(false);
                if (result != null && result.problems != null)
                    problems.setValue(result.problems);
                else
                    ToastMaster.Message(context, context.getString(R.string.feedback_load_failed));
            }

            @Override
            public void onError(Exception e) {
                onPostExecute(null);
            }
        });
    }
}
