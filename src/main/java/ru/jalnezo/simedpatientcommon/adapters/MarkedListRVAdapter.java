/*
 * Shows a list of strings as bulleted lines, building each row as a plain TextView in code rather
 * than from a layout file. When it is attached to a RecyclerView that has no layout manager, it
 * installs a vertical LinearLayoutManager so the list can render.
 */
package ru.jalnezo.simedpatientcommon.adapters;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A bulleted list, one line an item.
 */
public class MarkedListRVAdapter extends RecyclerView.Adapter<MarkedListRVAdapter.ViewHolder> {

    private final List<String> items;

    public MarkedListRVAdapter(Context context, List<String> items) {
        this.items = items;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The layouts' app:layoutManager is not read in this build, so a plain vertical list is set here.
        if (recyclerView.getLayoutManager() == null)
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Padding is in raw pixels: 8 on the left and right, 4 on the top and bottom.
        view.setPadding(8, 4, 8, 4);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each item is trimmed and prefixed with a bullet and a space, so "  aspirin " becomes "•
        // aspirin".
        holder.textView.setText("\u2022 " + items.get(position).trim());
    }

    @Override
    public int getItemCount() {
        // A null list reads as empty.
        return items == null ? 0 : items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        ViewHolder(TextView view) {
            super(view);
            textView = view;
        }
    }
}
