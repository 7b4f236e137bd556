/*
 * Shows a worker's profile in a bottom sheet dialog, built from the static worker field rather
 * than from arguments. The caller must assign WorkerInfoFragment.worker before the sheet creates
 * its view. onCreateView finds the views, wires the close icon to dismiss the sheet and calls
 * initData to fill them. Text handling matches the worker screen: escaped line breaks become real
 * ones, blank fields are hidden or cleared, and services appear as a marked list.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.adapters.MarkedListRVAdapter;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;

public class WorkerInfoFragment extends BottomSheetDialogFragment {
    public static final String TAG = "WorkerInfoFragment";

    private ImageView mImage;
    private TextView mTvFio;
    private TextView mTvQualification;
    private TextView mTvSpecialization;
    private TextView mTvServices;
    private TextView mTvDescription;

    private TextView mTvFreeDay;
    private TextView mTvWithAdult;

    private RecyclerView mRvServices;
    private ImageView mClose;

    /**
     * Static, so every instance shares it and it outlives any single sheet; a sheet whose view is
     * recreated shows whichever worker was last assigned.
     */
    public static WorkersHTTPLoader.WORKER worker;

    /**
     * Takes no arguments; the worker to show is passed through the static field.
     */
    public static WorkerInfoFragment newInstance() {

        WorkerInfoFragment fragment = new WorkerInfoFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_worker_info, container, false);

        mImage = view.findViewById(R.id.andromeda_worker_image);
        mTvFio = view.findViewById(R.id.andromeda_worker_fio);
        mTvQualification = view.findViewById(R.id.andromeda_worker_qualification);
        mTvSpecialization = view.findViewById(R.id.andromeda_worker_specialization);
        mTvDescription = view.findViewById(R.id.andromeda_worker_description);
        mTvServices = view.findViewById(R.id.andromeda_worker_services);
        mTvFreeDay = view.findViewById(R.id.tv_free_day_worker);
        mClose = view.findViewById(R.id.iv_close);
        mRvServices = view.findViewById(R.id.andromeda_worker_rv_services);
        mTvWithAdult = view.findViewById(R.id.andromeda_worker_with_adult);


        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WorkerInfoFragment.this.dismiss();
            }
        });

        // initData must run after all findViewById calls because it writes into those views.
        initData(view);

        return view;
    }

    /**
     * With a null worker the layout's default contents stay. Unlike WorkerFragment, the image is
     * always set from GetLogo with the worker's photo, and the nearest free day is formatted here
     * from a Date.
     */
    protected void initData(View view) {
        if (worker != null) {
            Bitmap logo = WorkerDataModel.GetLogo(view.getContext(), true, worker.photo);
            mImage.setImageBitmap(logo);

            mTvFio.setText(worker.name);

            if (!StringHelper.IsNullOrWhiteSpace(worker.specialization))
                mTvSpecialization.setText(worker.specialization.replace("\\n", "\n"));
            else {
                mTvSpecialization.setVisibility(View.GONE);
                mTvSpecialization.setText("");
            }
            if (!StringHelper.IsNullOrWhiteSpace(worker.qualification))
                mTvQualification.setText(worker.qualification.replace("\\n", "\n"));
            else {
                mTvQualification.setVisibility(View.GONE);
                mTvQualification.setText("");
            }
            if (!StringHelper.IsNullOrWhiteSpace(worker.desc))
                mTvDescription.setText(worker.desc.replace("\\n", "\n"));
            else {
                mTvDescription.setText("");
            }
            if (worker.freeDay != null) {
                // The pattern dd.MM.yyyy gives a two-digit day and month and a four-digit year,
                // separated by dots, in the device's default time zone.
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
                String date = format.format(worker.freeDay);
                mTvFreeDay.setText("Ближайшая запись на " + date);
            } else {
                mTvFreeDay.setText("Записи на ближайшее время нет");
            }

            if (worker.workWith != null)
                mTvWithAdult.setText(worker.workWith);


            // Each line of services becomes one list item, as in WorkerFragment. With blank
            // services no adapter is set here, so the RecyclerView stays without one and the label
            // shows a dash.
            if (!StringHelper.IsNullOrWhiteSpace(worker.services)) {
                List<String> items = Arrays.asList(worker.services.replace("\\n", "\n").split("\n"));

                MarkedListRVAdapter rvAdapter = new MarkedListRVAdapter(getContext(), items);
                mRvServices.setAdapter(rvAdapter);
                mTvServices.setText("");
            } else {
                mTvServices.setText("-");
            }
        }
    }
}
