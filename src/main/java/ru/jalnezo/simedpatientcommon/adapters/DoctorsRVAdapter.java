/*
 * Lists doctors by name, with the current filter text highlighted, and under each doctor a nested
 * vertical list of that doctor's services. Every bind gives the row's nested RecyclerView a new
 * DoctorServiceRVAdapter whose click listener is this adapter. A service tap therefore reaches
 * onItemClick, while a doctor-row tap reaches onItemHolderClick through the holder. Both forward
 * to the same outer listener: a doctor tap arrives with the row view and the doctor's position,
 * and a service tap arrives with a null view, id 0 and the position inside that doctor's service
 * list.
 */
package ru.jalnezo.simedpatientcommon.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;

public class DoctorsRVAdapter extends RecyclerView.Adapter<DoctorsRVAdapter.ViewHolder> implements AdapterView.OnItemClickListener {

    protected final String TAG = "DoctorsRVAdapter";

    private List<DoctorModel> doctors;
    private LayoutInflater inflater;
    private Context context;

    /**
     * Each holder constructor stores its new layout manager both here and in its own RecyclerView,
     * so this field only holds the most recently made one.
     */
    private LinearLayoutManager linearLayoutManager;


    private AdapterView.OnItemClickListener mOnItemClickListener;
    /**
     * Must not be null, since onBindViewHolder reads its length on every bind.
     */
    String filter;

    public DoctorsRVAdapter(Context context, String filter, List<DoctorModel> doctors) {
        this.doctors = doctors;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.filter = filter;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_doctor, parent, false);
        return new ViewHolder(view, this);
    }

    /**
     * Returns the list the adapter itself holds, not a copy.
     */
    public List<DoctorModel> getDoctors() {
        return doctors;
    }

    @Override
    public void onBindViewHolder(DoctorsRVAdapter.ViewHolder holder, int position) {
        DoctorModel doctor = doctors.get(position);

        String name = doctor.name;
        int color = context.getColor(R.color.colorPrimary);
        // Highlight the filter text, first trying its capitalized form, then the form as typed
        if (filter.length() > 1){
            // For example, filter "ann" and name "Anna Joann": this pass finds "Ann" in "Anna" and
            // wraps it as bold "ANN" in the primary colour, so highlighted matches are shown
            // upper-cased.
            String capitalizedFilter = filter.substring(0, 1).toUpperCase() + filter.substring(1);
            name = name.replace(capitalizedFilter, "<font color=\"" + color + "\"><b>" + capitalizedFilter.toUpperCase() + "</b></font>");
        }
        // The as-typed form is tried only when the first pass changed nothing, so in the example
        // above the "ann" inside "Joann" stays plain. For a one-character filter the first pass is
        // skipped and this is the only one.
        if (name.equals(doctor.name)) {
            name = name.replace(filter, "<font color=\"" + color + "\"><b>" + filter.toUpperCase() + "</b></font>");
        }
        holder.nameView.setText(Html.fromHtml(name));

        List<ServiceModel> serviceModels = doctor.service;

        // A doctor with no service list hides the nested list; visibility is set in both branches
        // because holders are recycled between doctors.
        if (serviceModels != null) {
            // A new nested adapter is made on every bind.
            DoctorServiceRVAdapter serviceInDoctorRVAdapter = new DoctorServiceRVAdapter(context, serviceModels);
            serviceInDoctorRVAdapter.setOnItemClickListener(this);

            holder.rvServiceInDoctor.setAdapter(serviceInDoctorRVAdapter);
            holder.rvServiceInDoctor.setVisibility(View.VISIBLE);
        }
        else holder.rvServiceInDoctor.setVisibility(View.GONE);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    private void onItemHolderClick(ViewHolder itemHolder) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(null, itemHolder.itemView, itemHolder.getAdapterPosition(), itemHolder.getItemId());
        }
    }

    @Override
    public int getItemCount() {
        if (doctors == null) return 0;
        return doctors.size();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(null, null, position, 0);
        }
    }

    /**
     * Gives its nested RecyclerView its own vertical LinearLayoutManager once, at creation, so
     * each bind only has to swap the adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        final LinearLayout layoutClick;
        final TextView nameView;
        final RecyclerView rvServiceInDoctor;

        DoctorsRVAdapter mAdapter;

        ViewHolder(View view, DoctorsRVAdapter adapter) {
            super(view);

            view.setOnClickListener(this);

            layoutClick = view.findViewById(R.id.layout_click);
            nameView = view.findViewById(R.id.comm_doctoritem_tv_text);
            rvServiceInDoctor = view.findViewById(R.id.rv_services_in_doctor);

            linearLayoutManager = new LinearLayoutManager(context);
            linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

            rvServiceInDoctor.setLayoutManager(linearLayoutManager);

            mAdapter = adapter;
        }

        @Override
        public void onClick(View v) {
            mAdapter.onItemHolderClick(this);
        }
    }
}
