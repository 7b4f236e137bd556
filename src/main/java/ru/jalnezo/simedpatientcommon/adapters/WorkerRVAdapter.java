/*
 * A RecyclerView adapter that shows a list of workers, one row each, and looks up the nearest free
 * day for each row. Each bind fills the photo, name, specialization, qualification and work-with
 * text. It also wires both buttons and starts a WorkerFreeDayHTTPLoader, whose callback writes the
 * date into the row. The callback only does so if the holder still shows the same position.
 * Callers register the two listeners through the setters, and row or info taps go through
 * onItemHolderClick to an AdapterView.OnItemClickListener.
 */
package ru.jalnezo.simedpatientcommon.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerFreeDayHTTPLoader;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;

public class WorkerRVAdapter extends RecyclerView.Adapter<WorkerRVAdapter.ViewHolder> {

    protected final String TAG = "WorkerDataRVAdapter";
    private List<WorkerDataModel> workers;
    private LayoutInflater inflater;
    /**
     * Passed unchanged to every WorkerFreeDayHTTPLoader this adapter starts, so all free-day
     * lookups use the specialization chosen when the adapter was built.
     */
    private int selectionSpecializationId = 0;

    /**
     * When this is null, taps on a row or on its info button do nothing, because onItemHolderClick
     * checks for it.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener;
    /**
     * The reception button calls this without a null check, so it has to be set before a row's
     * reception button can be tapped.
     */
    private OnWorkerReceptionRecordClickListener onWorkerReceptionRecordClickListener;
    private final Context context;


    public interface OnWorkerReceptionRecordClickListener {

        void onRecordCLick(WorkerDataModel worker);
    }

    // data is passed into the constructor
    public WorkerRVAdapter(Context context, List<WorkerDataModel> data, int _selectionSpecializationId) {
        // Only the list reference is kept, so getItemCount and onBindViewHolder read the caller's
        // list directly.
        this.workers = data;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.selectionSpecializationId = _selectionSpecializationId;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // надуваем верстку из файла
        View view = layoutInflater.inflate(R.layout.item_worker, parent, false);
        // The holder gets the adapter so that a tap on the whole row can reach the private
        // onItemHolderClick.
        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final WorkerDataModel worker = workers.get(position);

        try {
            // Any exception from loading the logo is only printed, and the rest of the row is
            // still bound.
            Bitmap workerImgBmp = worker.GetLogoNotDefault(this.context, false);
            // When no bitmap comes back, the row shows the no-photo picture, as a new row does.
            if (workerImgBmp != null)
                holder.imageView.setImageBitmap(workerImgBmp);
            else
                holder.imageView.setImageResource(R.drawable.ic_no_photo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.nameView.setText(worker.GetFIO());

        String doctorString = worker.specialization;
        // Visibility is set in both branches because holders are reused, so a row bound after a
        // blank one would otherwise stay hidden.
        if (StringHelper.IsNullOrWhiteSpace(doctorString)) {
            holder.doctorView.setVisibility(View.GONE);
        } else {
            holder.doctorView.setVisibility(View.VISIBLE);
        }

        holder.doctorView.setText(doctorString);
        if (StringHelper.IsNullOrWhiteSpace(worker.qualification)) {
            holder.qualificationView.setVisibility(View.GONE);
        } else {
            holder.qualificationView.setVisibility(View.VISIBLE);
        }
        holder.qualificationView.setText(worker.qualification);

        // The info button triggers the same item click as a tap anywhere on the row.
        holder.btnInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemHolderClick(holder);
            }
        });

        holder.btnReceptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWorkerReceptionRecordClickListener.onRecordCLick(worker);
            }
        });

        // Only a non-null workWith overwrites the text, and a null value leaves whatever the
        // holder showed before.
        if (worker.workWith != null) {
            holder.withAdult.setText(worker.workWith);
        }

        // A new callback is made on every bind and captures this row's worker, holder and position
        // for the later position check.
        OnSimpleProcessingChangesListener onReceivedFreeDay = new OnSimpleProcessingChangesListener<WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse>() {

            @Override
            public void onPostExecute(WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse response) {
                super.onPostExecute(response);
                // Takes the first free day of the first worker in the response. A null response,
                // an empty list or a null date all land in the catch. That shows the
                // no-appointment text and disables the reception button. A holder rebound to
                // another row meanwhile is left to that row's own request.
                try {
                    Date time = response.WorkerWorkingDaysList.get(0).WorkingDayList.get(0).FreeDay;
                    // The pattern gives a two-digit day, a two-digit month and a four-digit year,
                    // separated by dots.
                    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
                    // The day is stored on the worker before the position check, so the model
                    // keeps it even when the row's view has moved on.
                    worker.setFreeDay(format.format(time));
                    // getAdapterPosition differs from the captured position once the holder is
                    // rebound to another row, or returns NO_POSITION after removal.
                    if (holder.getAdapterPosition() != position) return;
                    holder.nearestAppointment.setText("Ближайшая запись на " + worker.getFreeDay());
                    holder.btnReceptionView.setEnabled(true);
                } catch (Exception e) {
                    if (holder.getAdapterPosition() != position) return;
                    holder.nearestAppointment.setText("Записи на ближайшее время нет");
                    holder.btnReceptionView.setEnabled(false);
                }
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
            }
        };
        // With no branch IDs no request is made, and the row shows no nearest day and an enabled
        // button, as a new row does.
        if (worker != null && worker.branchIDs != null && worker.branchIDs.size() > 0) {
            new WorkerFreeDayHTTPLoader(context, onReceivedFreeDay, worker, selectionSpecializationId,0).execute();
        } else {
            holder.nearestAppointment.setText("");
            holder.btnReceptionView.setEnabled(true);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public void setOnWorkerReceptionRecordClickListener(OnWorkerReceptionRecordClickListener onWorkerReceptionRecordClickListener) {
        this.onWorkerReceptionRecordClickListener = onWorkerReceptionRecordClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView imageView;
        final TextView nameView, doctorView, qualificationView;
        final Button btnReceptionView, btnInfoView;
        final TextView nearestAppointment;
        final TextView withAdult;
        WorkerRVAdapter mAdapter;

        ViewHolder(View view, WorkerRVAdapter adapter) {
            super(view);
            view.setOnClickListener(this);
            imageView = view.findViewById(R.id.comm_workeritem_imageView);
            nameView = view.findViewById(R.id.comm_workeritem_fio);
            doctorView = view.findViewById(R.id.comm_workeritem_services);
            qualificationView = view.findViewById(R.id.comm_workeritem_qualification);
            btnReceptionView = view.findViewById(R.id.andromeda_workeritem_btn_reception);
            btnInfoView = view.findViewById(R.id.andromeda_workeritem_btn_info);
            nearestAppointment = view.findViewById(R.id.nearest_appointment);
            withAdult = view.findViewById(R.id.comm_workeritem_with_adult);
            mAdapter = adapter;
        }

        @Override
        public void onClick(View v) {
            mAdapter.onItemHolderClick(ViewHolder.this);
        }
    }

    private void onItemHolderClick(ViewHolder itemHolder) {
        if (mOnItemClickListener != null) {
            // No AdapterView exists here, so the parent argument is null and the position is the
            // holder's current adapter position.
            mOnItemClickListener.onItemClick(null, itemHolder.itemView, itemHolder.getAdapterPosition(), itemHolder.getItemId());
        }
    }

    @Override
    public int getItemCount() {
        return workers.size();
    }
}
