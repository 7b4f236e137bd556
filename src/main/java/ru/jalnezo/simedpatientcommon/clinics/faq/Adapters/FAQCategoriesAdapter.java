/*
 * Binds a list of FAQ categories to expandable rows: each row shows the category name and one text
 * block holding all its question and answer pairs, and a tap on the row toggles that block.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQCategoryDataModel;

/**
 * One row per FAQ category: its name, and under it, shown or hidden by a tap, its questions with
 * their answers.
 */
public class FAQCategoriesAdapter extends RecyclerView.Adapter<FAQCategoriesAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    private final List<FAQCategoryDataModel> categories;

    public FAQCategoriesAdapter(Context context, List<FAQCategoryDataModel> categories) {
        this.inflater = LayoutInflater.from(context);
        this.categories = categories;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_faq_category, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FAQCategoryDataModel category = categories.get(position);
        holder.name.setText(category.name);
        // Builds the block as question, line break, answer, with a blank line between pairs; for
        // two pairs it yields "Q1\nA1\n\nQ2\nA2", and an empty question list leaves it empty.
        StringBuilder text = new StringBuilder();
        for (FAQCategoryDataModel.Question item : category.questions) {
            if (text.length() > 0)
                text.append("\n\n");
            text.append(item.question).append('\n').append(item.answer);
        }
        holder.questions.setText(text);
        // Collapsed on every bind because holders are recycled; otherwise a row reused for another
        // category would open already expanded.
        holder.questions.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView questions;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_name);
            questions = view.findViewById(R.id.tv_questions);
            // The open or closed state lives only in the view, so scrolling a row out and back in
            // collapses it.
            view.setOnClickListener(v -> questions.setVisibility(
                    questions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        }
    }
}
