/*
 * Shows a clinic's frequently asked questions grouped by category. initUI prepares a vertical
 * list, and initData reads the clinic id from a string resource and asks FAQRepository for the
 * data. The listener's onPostExecute then sets an adapter over the categories that have at least
 * one question, while its other callbacks do nothing.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.faq.Adapters.FAQCategoriesAdapter;
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQCategoryDataModel;
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQDataModel;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;

public class FAQFragment extends BaseFragment{

    private RecyclerView recyclerView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_f_a_q;
    }

    @Override
    protected void initUI(View view) {
        recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager  = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(layoutManager);


    }

    @Override
    protected void initData(View view) {
        // The resource must hold a whole number, or parseInt throws NumberFormatException.
        int clinicId = Integer.parseInt(getContext().getResources().getString(R.string.clinic_identificator));
        FAQRepository.getFAQ(getContext(), clinicId, onFAQeListener);
    }

    OnAsynchronousProcessingChangesListener<FAQDataModel> onFAQeListener = new OnAsynchronousProcessingChangesListener<FAQDataModel>() {

        @Override
        public void doInBackground() {

        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onPostExecute(FAQDataModel faq) {
            // Only success fills the list. After an error (null here) the list has no adapter and
            // stays blank.
            if (faq != null)
                initializeAdapter(faq.categories);
        }

        @Override
        public void onCancelled() {

        }

        @Override
        public void onError(Exception e) {

        }
    };

    private void initializeAdapter(List<FAQCategoryDataModel> categories) {
        // Each result sets a new adapter over a filtered new list, which leaves the received
        // categories list untouched.
        RecyclerView.Adapter adapter = new FAQCategoriesAdapter(getContext(), hideEmptyCategories(categories));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Keeps the received order; categories with 3, 0 and 2 questions give a list of the first and
     * the third.
     */
    private List<FAQCategoryDataModel> hideEmptyCategories(List<FAQCategoryDataModel> categories) {
        List<FAQCategoryDataModel> nonEmptyCategories = new ArrayList<>();
        for (FAQCategoryDataModel category:
             categories) {
            if(category.questions.size() > 0) {
                nonEmptyCategories.add(category);
            }
        }
        return nonEmptyCategories;
    }
}
