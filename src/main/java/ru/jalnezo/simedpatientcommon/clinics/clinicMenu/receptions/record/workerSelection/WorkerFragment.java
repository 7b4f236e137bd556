/*
 * Shows one worker's profile and starts the reception-record flow for that worker. The worker
 * comes from the activity-scoped WorkersViewModel: initData reads its current value once to fill
 * the views, and an observer keeps the worker field current for the record button. Pressing that
 * button seeds the activity-scoped ReceptionRecordViewModel and starts OneWorkerHTTPLoader, whose
 * result replaces the selected worker in that model. It also opens a user-selection dialog that
 * continues to DoctorSelectionFragment. The host activity must implement
 * IFragmentChangingObserver.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import ru.jalnezo.simedpatientcommon.IMainActivity;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.adapters.MarkedListRVAdapter;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionFragment;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment;
import ru.jalnezo.simedpatientcommon.profile.newProfile.SelectUserFragment;

public class WorkerFragment extends BaseFragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
     * keys.
     */
    private static String ARG_WORKER_ID = "worker_id";
    private static String ARG_BRANCH_ID = "branch_id";
    private static String ARG_CLINIC_ID = "clinic_id";
    private String TAG = "DoctorFragment";
    private int workerId;
    private int branchId;
    /**
     * Filled in initData and by the view model observer; it must be non-null by the time the
     * record button is pressed, because the click handler reads its fields directly.
     */
    private WorkerDataModel worker;
    private int clinicId;

    private ImageView mImage;
    private Button mBtnHome;
    private Button mBtnReceptionRecord;
    private TextView mTvFio;
    private TextView mTvQualification;
    private TextView mTvSpecialization;
    private TextView mTvServices;
    private TextView mTvDescription;

    private TextView mTvFreeDay;
    private TextView mTvWithAdult;

    private RecyclerView mRvServices;

    private View view;
    private IFragmentChangingObserver mListener;
    private WorkersViewModel vm;


    /**
     * The ids travel in the arguments Bundle so they survive the system recreating the fragment;
     * onCreate reads them back.
     */
    public static WorkerFragment newInstance(int workerId, int clinicId, int branchId) {

        WorkerFragment fragment = new WorkerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_WORKER_ID, workerId);
        args.putInt(ARG_CLINIC_ID, clinicId);
        args.putInt(ARG_BRANCH_ID, branchId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the three ids keep their default of 0.
        if (getArguments() != null) {
            workerId = getArguments().getInt(ARG_WORKER_ID);
            branchId = getArguments().getInt(ARG_BRANCH_ID);
            clinicId = getArguments().getInt(ARG_CLINIC_ID);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_worker;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Checking the host here makes a wrong activity fail at attach time, not later when
        // startNextFragment calls mListener.
        if (context instanceof IFragmentChangingObserver) {
            mListener = (IFragmentChangingObserver) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IFragmentChangingObserver"
            );
        }
    }

    @Override
    protected void initUI(View view) {
        mImage = view.findViewById(R.id.andromeda_worker_image);
        mTvFio = view.findViewById(R.id.andromeda_worker_fio);
        mTvQualification = view.findViewById(R.id.andromeda_worker_qualification);
        mTvSpecialization = view.findViewById(R.id.andromeda_worker_specialization);
        mTvDescription = view.findViewById(R.id.andromeda_worker_description);
        mTvServices = view.findViewById(R.id.andromeda_worker_services);
        mTvFreeDay = view.findViewById(R.id.tv_free_day_worker);
        mBtnHome = view.findViewById(R.id.andromeda_btn_home);
        mBtnReceptionRecord = view.findViewById(R.id.btn_reception_record);
        mTvWithAdult = view.findViewById(R.id.andromeda_worker_with_adult);

        mBtnReceptionRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WorkerReceptionRecordBtnClick();
            }
        });


        mBtnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home button does nothing when the fragment is detached or the host is not an
                // IMainActivity.
                if (getActivity() != null
                        && getActivity() instanceof IMainActivity)
                    ((IMainActivity) getActivity()).goToMainFragment();
            }
        });


        // An adapter over an empty list is set up front so the RecyclerView has one even when the
        // worker lists no services; initData swaps in a filled adapter when services exist.
        mRvServices = view.findViewById(R.id.andromeda_worker_rv_services);
        ArrayList<String> list = new ArrayList<>();
        MarkedListRVAdapter rvAdapter = new MarkedListRVAdapter(getContext(), list);
        mRvServices.setAdapter(rvAdapter);
    }

    /**
     * Steps run in this order: build predefined values from the current worker plus this
     * fragment's branchId, store them in the record view model, then start the network refresh and
     * show the dialog together. The loader's result arrives later through
     * onAsynchronousProcessingChangesListener, whatever the user is doing in the dialog by then.
     */
    private void WorkerReceptionRecordBtnClick() {

        ReceptionRecordViewModel.PredefinedValues predefinedValues = new ReceptionRecordViewModel.PredefinedValues();
        predefinedValues.medorgId = worker.medorgId;
        predefinedValues.workerId = worker.workerId;
        predefinedValues.branchId = branchId;

        // Clearing first makes the list hold exactly the ids of worker.doctors; a worker with null
        // doctors leaves it empty.
        predefinedValues.workerDoctors.clear();

        if (worker.doctors != null)
            for (DoctorModel doctor : worker.doctors) {
                predefinedValues.workerDoctors.add(doctor.id);
            }

        // Asking the provider with the activity returns the instance that other fragments of the
        // same activity also get. init runs before setPredefinedValues, so the predefined values
        // are the last thing written.
        ReceptionRecordViewModel recordVm = new ViewModelProvider(getActivity()).get(ReceptionRecordViewModel.class);
        recordVm.init();
        recordVm.setPredefinedValues(predefinedValues);

        OneWorkerHTTPLoader loader = new OneWorkerHTTPLoader(getContext(), onAsynchronousProcessingChangesListener, predefinedValues.medorgId, worker.workerId);
        loader.execute();

        // The next screen opens only when the dialog calls startNextFragment, which swaps in
        // DoctorSelectionFragment for this fragment's clinicId.
        SelectUserFragment fragment = new SelectUserFragment();
        fragment.setNextFragment(new NextFragment() {
            @Override
            public void startNextFragment() {
                mListener.ChangeFragment(DoctorSelectionFragment.newInstance(clinicId), TAG, true);
            }
        });
        fragment.show(getActivity().getSupportFragmentManager(), TAG);
    }

    @Override
    protected void initData(View view) {
        vm = new ViewModelProvider(getActivity()).get(WorkersViewModel.class);

        // The observer only stores non-null updates in the field and does not redraw, so the views
        // keep what was filled from the value read below.
        vm.getSelectedWorker().observe(getViewLifecycleOwner(), new Observer<WorkerDataModel>() {
            @Override
            public void onChanged(WorkerDataModel worker) {
                if (worker != null)
                    WorkerFragment.this.worker = worker;
            }
        });

        // The current value is read directly because LiveData delivers to a new observer only once
        // the view lifecycle is started, which is after the views are filled here.
        if (vm.getSelectedWorker() != null && vm.getSelectedWorker().getValue() != null)
            worker = vm.getSelectedWorker().getValue();

        // With no worker the layout keeps its default contents.
        if (worker != null) {
            // Only a non-null bitmap replaces the layout's image.
            Bitmap logo = worker.GetLogoNotDefault(view.getContext(), true);
            if (logo != null)
                mImage.setImageBitmap(logo);

            mTvFio.setText(worker.GetFIO());

            // Server text carries line breaks as the two characters backslash and n; replace turns
            // each pair into a real newline, so "a\nb" shows on two lines. A blank specialization
            // or qualification hides its view, while a blank description only clears the text.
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
            if (!StringHelper.IsNullOrWhiteSpace(worker.description))
                mTvDescription.setText(worker.description.replace("\\n", "\n"));
            else {
                mTvDescription.setText("");
            }
            // The record button is enabled only when a nearest free day is known, so a worker
            // without one cannot start the record flow from this screen.
            if (!StringHelper.IsNullOrWhiteSpace(worker.getFreeDay())) {
                String text = "Ближайшая запись на " + worker.getFreeDay();
                mTvFreeDay.setText(text);
                mBtnReceptionRecord.setEnabled(true);
            } else {
                mTvFreeDay.setText("Записи на ближайшее время нет");
                mBtnReceptionRecord.setEnabled(false);
            }

            if(!StringHelper.IsNullOrWhiteSpace(worker.services)){
                // Each line becomes one list item: services "x\ny" gives the items x and y. The
                // label is cleared because the list now shows the services.
                List<String> items = Arrays.asList( worker.services.replace("\\n", "\n").split("\n") );

                MarkedListRVAdapter rvAdapter = new MarkedListRVAdapter(getContext(), items);
                mRvServices.setAdapter(rvAdapter);
                mTvServices.setText("");

            }else {
                // With no services the empty adapter from initUI stays and the label shows a dash.
                mTvServices.setText("-");
            }

            // A null workWith leaves the label with its layout text.
            if (worker.workWith != null)
                mTvWithAdult.setText(worker.workWith);
        }
    }

    /**
     * Receives OneWorkerHTTPLoader's callbacks; only onPostExecute acts, and the other hooks do
     * nothing.
     */
    OnAsynchronousProcessingChangesListener<WorkersHTTPLoader.WORKER> onAsynchronousProcessingChangesListener = new OnAsynchronousProcessingChangesListener<WorkersHTTPLoader.WORKER>() {
        @Override
        public void onPreExecute() {

        }

        @Override
        public void doInBackground() {

        }

        @Override
        public void onPostExecute(WorkersHTTPLoader.WORKER obj) {
            // A null result means the request failed. The user gets a toast, and the view model
            // keeps its previous worker. A fragment that has left its activity drops the result.
            if (obj == null)
                ToastMaster.Message(getContext(), "Не загружен список врачей. Проверьте подключение к интернету");
            else if (getActivity() != null) {
                //обновляем вьюмодель
                ReceptionRecordViewModel recordVm = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(ReceptionRecordViewModel.class);
                recordVm.setSelectedWorker(obj);
            }
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onError(Exception ex) {
        }
    };
}
