/*
 * Shows a list of promotion banners in a RecyclerView, one row per Promotion, each with its banner
 * text and an image made from a background bitmap and the promotion's banner image. The adapter
 * hands itself to every ViewHolder it creates. A tap on a row goes from the holder back to the
 * adapter, which passes it on to the listener set through setItemClickListener, if one is set.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.StaticMethods;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.Promotion;

public class PromotionRVAdapter  extends RecyclerView.Adapter<PromotionRVAdapter.ViewHolder> {
    private final Context context;
    /**
     * Kept by reference, not copied; the row count follows this list's size, so a caller that
     * changes the list must notify the adapter itself.
     */
    private ArrayList<Promotion> promotions;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textView;
        ImageView imageView;
        PromotionRVAdapter adapter;
        public ViewHolder(View itemView, PromotionRVAdapter adapter) {
            super(itemView);
            // A tap anywhere on the row view reaches onClick and, through it, the adapter's
            // listener.
            itemView.setOnClickListener(this::onClick);
            textView = itemView.findViewById(R.id.advertising_block_text);
            imageView = itemView.findViewById(R.id.advertising_block_image);
            this.adapter = adapter;
        }
        @Override
        public void onClick(View view) {
            // Reports the click to the adapter's listener.
            adapter.reportItemClick(this);
        }
    }

    // data is passed into the constructor
    public PromotionRVAdapter(ArrayList<Promotion> promotionArrayList, Context context) {
        this.context = context;
        this.promotions = promotionArrayList;
    }

    // inflates the row layout from xml when needed
    @Override
    public PromotionRVAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.promotion_block, parent, false);
        return new PromotionRVAdapter.ViewHolder(view, this);
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(PromotionRVAdapter.ViewHolder holder, int position) {
        // The background is decoded from resources anew on every bind rather than kept in a field.
        Bitmap image_background = BitmapFactory.decodeResource(context.getResources(),R.mipmap.promotion_background);
        Bitmap image = null;
        holder.textView.setText(promotions.get(position).bannerText);
        // A promotion without a banner image leaves image null, so its row shows text only.
        if(promotions.get(position).bannerImage!=null)
        {
            image = StaticMethods.getLogo(image_background,promotions.get(position).bannerImage);
        }
        // null clears the banner a recycled row showed before
        holder.imageView.setImageBitmap(image);
    }

    @Override
    public int getItemCount() {
        return promotions.size();
    }

    public void setItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * With no listener set, taps are dropped. The parent argument is always null, and the position
     * may be RecyclerView.NO_POSITION while the holder's row is being changed or removed.
     */
    private void reportItemClick(ViewHolder viewHolder) {
        if(mOnItemClickListener != null)
            mOnItemClickListener.onItemClick(null,viewHolder.itemView,viewHolder.getAdapterPosition(),viewHolder.getItemId());
    }
}
