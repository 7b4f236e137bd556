/*
 * Lists problems, each with its message as title, the name of its category, its state name, a
 * comment count and an unread marker, and passes row taps to one AdapterView.OnItemClickListener.
 * Category names come from a map built once in the constructor. A tap on a row goes through its
 * holder to onItemHolderClick, which forwards the position and the holder id.
 */
package ru.jalnezo.simedpatientcommon.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInfo;

public class ProblemsRVAdapter extends RecyclerView.Adapter<ProblemsRVAdapter.ViewHolder> {

    protected final String TAG = "ProblemsRVAdapter";

    private List<ProblemInfo> problems;
    private HashMap<Integer, String> categories;
    private LayoutInflater inflater;

    private AdapterView.OnItemClickListener mOnItemClickListener;

    /**
     * categories must be non-null. It is turned into an id-to-name map in which a repeated id
     * keeps the name seen last.
     */
    public ProblemsRVAdapter(Context context, List<ProblemInfo> problems, ProblemCategory[] categories) {
        this.problems = problems;
        this.categories = new HashMap<>();
        for (ProblemCategory item : categories) {
            this.categories.put(item.id, item.name);
        }
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public ProblemsRVAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_problem, parent, false);

        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(ProblemsRVAdapter.ViewHolder holder, int position) {
        ProblemInfo problem = problems.get(position);
        // A null entry binds nothing, so the holder keeps whatever it last showed.
        if (problem == null)
            return;

        holder.titleView.setText(problem.message);

        // An id with no category gives null, which TextUtils.isEmpty treats as empty, so the
        // category line is cleared. The text is set in both branches because holders are recycled.
        String categoryName = categories.get(problem.categoryId);
        if (!TextUtils.isEmpty(categoryName))
            holder.categoryView.setText(categoryName);
        else
            holder.categoryView.setText("");

        // problem.state must be non-null here.
        holder.statusView.setText(problem.state.stateName);
        // A null message list counts as 0; three messages give "Комментариев: 3".
        int messagesCount = problem.messages != null
                ? problem.messages.size() : 0;
        holder.commentsView.setText("Комментариев: " + messagesCount);

        // INVISIBLE keeps the marker's space in the layout, so rows line up whether or not they
        // have unread messages.
        if (problem.hasUnread())
            holder.readStatus.setVisibility(View.VISIBLE);
        else
            holder.readStatus.setVisibility(View.INVISIBLE);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * The parent argument is null because there is no AdapterView; the position may be
     * RecyclerView.NO_POSITION if the row is tapped while the list changes.
     */
    private void onItemHolderClick(ViewHolder itemHolder) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(null, itemHolder.itemView, itemHolder.getAdapterPosition(), itemHolder.getItemId());
        }
    }

    @Override
    public int getItemCount() {
        if (problems == null) return 0;
        return problems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        final TextView titleView;
        final TextView statusView;
        final TextView categoryView;
        final TextView commentsView;
        final ImageView readStatus;

        ProblemsRVAdapter mAdapter;

        ViewHolder(View view, ProblemsRVAdapter adapter) {
            super(view);

            view.setOnClickListener(this);

            titleView = view.findViewById(R.id.tv_title);
            statusView = view.findViewById(R.id.tv_status);
            categoryView = view.findViewById(R.id.tv_category);
            commentsView = view.findViewById(R.id.tv_comments);
            readStatus = view.findViewById(R.id.iv_unread);

            mAdapter = adapter;
        }

        @Override
        public void onClick(View v) {
            mAdapter.onItemHolderClick(this);
        }
    }
}
