/*
 * Binds a list of reception records to item_reception_record rows, filling four text fields per
 * row from the record's getters and its medicalDataCount. Row clicks go through the ViewHolder to
 * an optional AdapterView.OnItemClickListener set after construction, which receives the row view
 * and the adapter position.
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
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord;

/**
 * Lists reception records: date and time, worker and doctor, services and the documents count.
 */
public class EMRRVAdapter extends RecyclerView.Adapter<EMRRVAdapter.ViewHolder> {

    /**
     * Held by reference, not copied; a null list shows as empty through getItemCount.
     */
    private final List<ReceptionRecord> records;
    private final LayoutInflater inflater;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    public EMRRVAdapter(Context context, List<ReceptionRecord> records) {
        this.records = records;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_reception_record, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ReceptionRecord record = records.get(position);
        holder.dateView.setText(record.getDateTime());
        holder.workerView.setText(record.getWorkerAndDoctor());
        holder.servicesView.setText(record.getServicesNames());
        // The count is appended to a fixed label, so a record with 3 documents shows "Документов:
        // 3".
        holder.documentsView.setText("Документов: " + record.medicalDataCount);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return records == null ? 0 : records.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView dateView;
        final TextView workerView;
        final TextView servicesView;
        final TextView documentsView;

        ViewHolder(View view) {
            super(view);
            // The holder itself is the click listener, so each row reports its own current
            // position.
            view.setOnClickListener(this);
            dateView = view.findViewById(R.id.tv_date);
            workerView = view.findViewById(R.id.tv_worker);
            servicesView = view.findViewById(R.id.tv_services);
            documentsView = view.findViewById(R.id.tv_documents);
        }

        @Override
        public void onClick(View v) {
            // Without a listener clicks are ignored. The parent argument is always null, so
            // listeners must not rely on it, and the position can be NO_POSITION (-1) while the
            // row is being removed.
            if (mOnItemClickListener != null)
                mOnItemClickListener.onItemClick(null, itemView, getAdapterPosition(), getItemId());
        }
    }
}
