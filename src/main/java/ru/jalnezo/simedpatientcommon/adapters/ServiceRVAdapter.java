/*
 * Shows a list of services with a name, an optional code and a price line, and passes row taps to
 * one AdapterView.OnItemClickListener through the holder and onItemHolderClick. The list is kept
 * by reference and may be null, in which case no rows are shown.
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

public class ServiceRVAdapter extends RecyclerView.Adapter<ServiceRVAdapter.ViewHolder> {

    protected final String TAG = "ServiceRVAdapter";

    private List<ServiceModel> services;

    private AdapterView.OnItemClickListener mOnItemClickListener;

    public ServiceRVAdapter(Context context, List<ServiceModel> services) {
        this.services = services;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_service, parent, false);
        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ServiceModel service = services.get(position);
        // A null entry binds nothing, leaving a recycled holder as it was.
        if (service == null)
            return;

        // A missing or blank name is shown as "-".
        if (StringHelper.IsNullOrWhiteSpace(service.name)) {
            holder.nameView.setText("-");
        }
        else holder.nameView.setText(service.name);

        // A blank code hides the code view; visibility is reset in both branches because holders
        // are recycled.
        if (StringHelper.IsNullOrWhiteSpace(service.code)) {
            holder.codeView.setText("-");
            holder.codeView.setVisibility(View.GONE);
        }
        else {
            holder.codeView.setVisibility(View.VISIBLE);
            holder.codeView.setText(service.code);
        }

        // Zero clears the price line; any other price is shown between "Стоимость " and " ₽".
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
     * Forwards a null parent, the tapped row view, its adapter position and the holder's id;
     * nothing happens when no listener is set.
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
     * Looks up the row's three text views once and makes the whole row a click target for the
     * adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

        final TextView nameView;
        final TextView priceView;
        final TextView codeView;

        ServiceRVAdapter mAdapter;

        ViewHolder(View view, ServiceRVAdapter adapter){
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
