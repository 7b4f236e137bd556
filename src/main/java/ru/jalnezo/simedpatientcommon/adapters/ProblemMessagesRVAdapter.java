/*
 * Shows the messages of one problem thread, each either text or an image, with user and clinic
 * messages in separate layouts, a time-and-date line and a read marker. getItemViewType picks one
 * of four types from contentType and source. onCreateViewHolder maps source 2 to the user layout
 * and everything else to the clinic layout. When an image message has no bitmap yet, binding
 * starts a background thread that asks the IMessageListener to load it and then hands the result
 * to the listener's editItem. This class's own editItem swaps a message into the list by id and
 * rebinds that row. Binding an unread clinic message also reports it through onMessageRead.
 */
package ru.jalnezo.simedpatientcommon.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemMessage;

public class ProblemMessagesRVAdapter extends RecyclerView.Adapter<ProblemMessagesRVAdapter.ViewHolder> {

    /**
     * Never null-checked, so it must be non-null; getItemCount and every bind read it directly.
     */
    private final List<ProblemMessage> mValues;

    /**
     * Without a listener, no image is loaded and no read is reported, so the placeholder stays in
     * place.
     */
    private IMessageListener listener;
    private final Context mContext;

    public ProblemMessagesRVAdapter(Context context, List<ProblemMessage> items) {
        mValues = items;
        mContext = context;
    }

    // 1: clinic image, 2: user image, 3: clinic text, 4: user text
    @Override
    public int getItemViewType(int position) {
        // contentType 2 means an image and source 2 means the user; any other values count as text
        // and as the clinic. For example, contentType 2 with source 1 gives type 1, the clinic
        // image.
        if (mValues.get(position).contentType == 2) {
            if (mValues.get(position).source == 2){
                return 2;
            }
            return 1;
        }
        else{
            if (mValues.get(position).source == 2){
                return 4;
            }
            return 3;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view inflated before the switch is kept only for a type outside 1 to 4, which
        // getItemViewType does not return.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_problem_clinic_message, parent, false);
        switch (viewType){
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_problem_clinic_message, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_problem_user_message, parent, false);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_problem_clinic_message, parent, false);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_problem_user_message, parent, false);
                break;
        }
        return new ViewHolder(view);
    }

    public void setOnReadListener(IMessageListener listener) {
        this.listener = listener;

    }

    /**
     * imageLoadingTask and editItem are called on the loading thread, not the main thread.
     * imageLoadingTask returns a replacement for the message, or null to leave it as it is.
     */
    public interface IMessageListener{
        public void onMessageRead(ProblemMessage item, int position);
        public void editItem(int position, ProblemMessage message);
        public ProblemMessage imageLoadingTask(ProblemMessage item, int position);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);

        // The spinner is switched on before branching so a recycled holder never keeps the loading
        // state of its previous message.
        holder.isLoading = true;
        updateHolderPbLoadingState(holder);

        if (holder.mItem.contentType == 2) {
            holder.mContentView.setVisibility(View.GONE);
            holder.mImage.setVisibility(View.VISIBLE);

            Bitmap bitmap = holder.mItem.getBitmap(mContext);
            if (bitmap != null) {
                holder.mImage.setAdjustViewBounds(false);
                holder.mImage.setImageBitmap(bitmap);

                holder.isLoading = false;
                updateHolderPbLoadingState(holder);
            }
            else{
                holder.isLoading = true;

                // The thread keeps the holder and the bind-time position. If the holder has been
                // rebound meanwhile, say to message 7 while message 5 was loading, the ids differ
                // and the loaded message is dropped.
                Runnable imageLoadingTask = new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null){
                            ProblemMessage message = listener.imageLoadingTask(holder.mItem, position);
                            if (message != null && holder.mItem.messageId == message.messageId) {
                                holder.mItem = message;

                                // Views are changed on the main thread only.
                                holder.mImage.post(() -> holder.mImage.setAdjustViewBounds(false));

                                holder.isLoading = false;

                                listener.editItem(position, message);
                            }
                        }
                    }
                };
                // A thread is started for every bind of an image message without a bitmap, so
                // scrolling the same row back into view starts another load.
                new Thread(imageLoadingTask).start();

                // The placeholder and adjustViewBounds(true) are set at once while the load runs;
                // a loaded message later turns adjustViewBounds off again.
                holder.mImage.setImageResource(R.drawable.ic_no_photo);
                holder.mImage.setAdjustViewBounds(true);
            }
        }
        else {
            holder.isLoading = false;
            updateHolderPbLoadingState(holder);

            holder.mContentView.setVisibility(View.VISIBLE);
            holder.mImage.setVisibility(View.GONE);

            holder.mContentView.setText(holder.mItem.message);
        }
        // Shows the time, a space and the short dotted date.
        holder.mDateTime.setText(holder.mItem.getDateTime().getTime() + " " + holder.mItem.getDateTime().getShortDottedDate());
        if (holder.mItem.readed)
            holder.mRead.setImageResource(R.drawable.ic_read);
        else {
            holder.mRead.setImageResource(R.drawable.ic_unread);
            // Only unread messages with source 1 are reported. They are reported on every bind
            // until their readed flag is set, for example through markViewAsReaded, so the
            // listener can get the same message more than once.
            if (holder.mItem.source == 1 && listener != null)
                listener.onMessageRead(holder.mItem, position);
        }
    }

    void updateHolderPbLoadingState(ViewHolder holder) {
        if (holder.isLoading) {
            holder.mPb.setVisibility(View.VISIBLE);
        } else {
            holder.mPb.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions inside the list use the message id; any other position falls back to
        // RecyclerView's default id.
        if (mValues.size() > position)
            return mValues.get(position).messageId;
        else
            return super.getItemId(position);

    }

    /**
     * The position is where the message was when its load began; the message is looked up by id
     * in case rows moved since, and dropped when it is no longer in the list.
     */
    public void editItem(int position, ProblemMessage updatedProblemMessage){
        // Reuses the parameter as the loop index and scans from the end, so with duplicate ids the
        // last match wins; no match leaves it at -1.
        for (position = mValues.size() - 1; position >= 0; position--)
            if (mValues.get(position).messageId == updatedProblemMessage.messageId) break;
        if (position < 0) return;
        mValues.set(position, updatedProblemMessage);
        notifyItemChanged(position);
    }

    /**
     * Changes the message object in place and rebinds the row so the read icon is shown; position
     * must be inside the list.
     */
    public void markViewAsReaded(int position) {
        ProblemMessage message = mValues.get(position);
        message.readed = true;

        mValues.set(position, message);

        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * mItem is the message now bound to the row; the loading thread may replace it with the loaded
     * one.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mDateTime;
        public final TextView mContentView;
        public ImageView mRead;
        public ImageView mImage;
        public ProgressBar mPb;

        public ProblemMessage mItem;

        public Boolean isLoading = false;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mDateTime = view.findViewById(R.id.tv_datetime);
            mContentView = view.findViewById(R.id.tv_message);
            mRead = view.findViewById(R.id.iv_read);
            mImage = view.findViewById(R.id.iv_image);
            mPb = view.findViewById(R.id.pb);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
