/*
 * Shows a list of services as rows with a name, an optional code and a price line, and passes row
 * taps to one AdapterView.OnItemClickListener. onCreateViewHolder inflates a row and gives its
 * holder a reference to this adapter. The holder listens for taps on the whole row and calls back
 * into onItemHolderClick, which forwards the tap. The service list is kept by reference, so each
 * bind reads whatever the caller's list holds at that moment.
 */
package ru.jalnezo.simedpatientcommon.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;

public class DoctorServiceRVAdapter extends RecyclerView.Adapter<DoctorServiceRVAdapter.ViewHolder> {

    protected final String TAG = "DoctorServiceRVAdapter";

    private List<ServiceModel> services;
    private LayoutInflater inflater;

    private AdapterView.OnItemClickListener mOnItemClickListener;

    /**
     * services may be null; getItemCount then reports 0 and no row is ever bound.
     */
    public DoctorServiceRVAdapter(Context context, List<ServiceModel> services) {
        this.services = services;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_service, parent, false);
        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(DoctorServiceRVAdapter.ViewHolder holder, int position) {
        // A null entry clears the row's texts, which a recycled holder still has from its last
        // service, and binds nothing else.
        ServiceModel service = services.get(position);
        if (service == null) {
            holder.nameView.setText("");
            holder.codeView.setText("");
            holder.priceView.setText("");
            return;
        }

        // A missing or blank name shows "-" so the row never has an empty title.
        if (StringHelper.IsNullOrWhiteSpace(service.name)) {
            holder.nameView.setText("-");
        }
        else holder.nameView.setText(service.name);

        // A blank code hides the view. Visibility is set in both branches because a recycled
        // holder keeps the state of its last bind: one that hid a blank code would otherwise stay
        // hidden for the next service.
        if (StringHelper.IsNullOrWhiteSpace(service.code)) {
            holder.codeView.setText("-");
            holder.codeView.setVisibility(View.GONE);
        }
        else {
            holder.codeView.setVisibility(View.VISIBLE);
            holder.codeView.setText(service.code);
        }

        // A price of exactly 0 clears the price line; any other value is shown between "Стоимость
        // " and " ₽".
        if (service.price == 0) {
            holder.priceView.setText("");
        }
        else {
            holder.priceView.setText("Стоимость " + service.price + " ₽");
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * There is no AdapterView, so the parent argument is null. getAdapterPosition can be
     * RecyclerView.NO_POSITION when a row is tapped while the list is changing.
     */
    private void onItemHolderClick(ViewHolder itemHolder) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(null, itemHolder.itemView, itemHolder.getAdapterPosition(), itemHolder.getItemId());
        }
    }

    @Override
    public int getItemCount() {
        if (services == null) return 0;
        return services.size();
    }

    /**
     * Looks up the three text views once and makes the whole row clickable; it keeps the adapter
     * passed to it so a tap can reach onItemHolderClick.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        final TextView nameView;
        final TextView priceView;
        final TextView codeView;

        DoctorServiceRVAdapter mAdapter;

        ViewHolder(View view, DoctorServiceRVAdapter adapter){
            super(view);

            view.setOnClickListener(this);

            nameView = view.findViewById(R.id.comm_serviceitem_tv_text);
            priceView = view.findViewById(R.id.comm_serviceitem_tv_price);
            codeView = view.findViewById(R.id.comm_service_tv_serviceitem_code);

            mAdapter = adapter;
        }

        @Override
        public void onClick(View v) {
            mAdapter.onItemHolderClick(this);
        }
    }
}
