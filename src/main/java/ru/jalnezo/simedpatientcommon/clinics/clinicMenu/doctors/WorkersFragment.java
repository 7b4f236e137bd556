/*
 * Shows a clinic's workers in a RecyclerView and filters them by a spinner of doctor specialties,
 * with the lists, the selected spinner index and the selected worker held in an activity-scoped
 * WorkersViewModel. initUI binds the views and gets the view model, then initData sets up the
 * spinner and the LiveData observers. The exception and loading observers switch between the
 * progress bar and the list, the workers observer fills the list, and the doctors observer
 * rebuilds the spinner entries. Choosing a spinner entry keeps only the workers linked to that
 * doctor id. Tapping a worker opens WorkerFragment, while a record click fills
 * ReceptionRecordViewModel, starts loading that worker and shows SelectUserFragment, which then
 * moves on to DoctorSelectionFragment.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.adapters.WorkerRVAdapter;
import ru.jalnezo.simedpatientcommon.clinics.baseFragments.BaseWorkersFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.OneWorkerHTTPLoader;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkersHTTPLoader;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.ClinicDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment;
import ru.jalnezo.simedpatientcommon.profile.newProfile.SelectUserFragment;
import ru.jalnezo.simedpatientcommon.quicklyIntent.PhoneCallArgument;

/**
 * Besides the worker list, the class acts as the record-click listener for WorkerRVAdapter and as
 * a PhoneCallArgument whose getBranch and getClinic return the current branch and clinic ids.
 */
public class WorkersFragment extends BaseWorkersFragment implements WorkerRVAdapter.OnWorkerReceptionRecordClickListener, PhoneCallArgument
{
    public static final String TAG = "WorkersFragment";

    private RecyclerView mRvWorkers;

    private TextView mTvBranchName;

    private ImageView mIvBranchIcon;
    private Spinner mSpinner;

    private ProgressBar mPb;

    /**
     * The list the adapter currently shows, either the full worker list or a filtered copy.
     * onItemClick indexes into it by adapter position, so it must always be the same list that was
     * last passed to setRVData.
     */
    private List<WorkerDataModel> mWorkers;

    private NestedScrollView mNestedSV;

    /**
     * The label at spinner position 0. The doctor entries follow it, so spinner position p maps to
     * doctors list index p-1.
     */
    private final String All_DOCTORS = "Все специальности";

    // Factory method (creating fragment)
    public static WorkersFragment newInstance(int clinicId, int branchId)
    {
        WorkersFragment fragment = new WorkersFragment();

        Bundle b = new Bundle();
        // The ids are stored in the argument bundle under the keys "mClinicId" and "mBranchId".
        b.putInt("mClinicId", clinicId);
        b.putInt("mBranchId", branchId);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only on first creation is the clinic id replaced by the value DataPathDefault reads from
        // XML. When the fragment is recreated from saved state, this step is skipped.
        if(savedInstanceState == null)
            mClinicId = DataPathDefault.clinicIdLoadFromXml(getContext());  //default
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_workers;
    }

    @Override
    protected void initUI(View view)
    {
        mPb = view.findViewById(R.id.andromeda_workers_pb);
        mRvWorkers = view.findViewById(R.id.andromeda_workers_rv_workers);
        // Installs an empty adapter at once, so the list has an adapter before any data arrives.
        // At this point vm may not be assigned yet, which getAdapter and scrollToSelectedWorker
        // both allow for.
        setRVData(null);

        // This layout manager is used only to read the orientation for the divider. The list
        // itself gets its own vertical manager below.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration divider = new DividerItemDecoration(mRvWorkers.getContext(), layoutManager.getOrientation());
        mRvWorkers.addItemDecoration(divider);

        LinearLayoutManager rvlayoutManager = new LinearLayoutManager(view.getContext());
        rvlayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRvWorkers.setLayoutManager(rvlayoutManager);
        // The list sits inside a NestedScrollView, so nested scrolling is turned off and the outer
        // view does the scrolling.
        mRvWorkers.setNestedScrollingEnabled(false);

        mTvBranchName = view.findViewById(R.id.andromeda_workers_tv_branch_name);

        mSpinner = view.findViewById(R.id.andromeda_workers_sp_doctors);

        mIvBranchIcon = view.findViewById(R.id.andromeda_workers_tv_branch_icon);

        // The view model is scoped to the activity, so the loaded lists, the selected doctor index
        // and the selected worker survive when this fragment is replaced and later shown again.
        vm = new ViewModelProvider(getActivity()).get(WorkersViewModel.class);

        // A branch id of 0 hides the branch header. Any other value shows it.
        if(mBranchId == 0)
        {
            mIvBranchIcon.setVisibility(View.GONE);
            mTvBranchName.setVisibility(View.GONE);
        }
        else
        {
            mIvBranchIcon.setVisibility(View.VISIBLE);
            mTvBranchName.setVisibility(View.VISIBLE);
        }

        vm.getDoctors();

        mNestedSV = view.findViewById(R.id.nestedscrollview);
    }

    @Override
    protected void initData(View view){


        // Looks up the branch name in the first locally stored clinic, using mBranchId as the
        // branch index. If either lookup returns null, the name text is left unchanged.
        ClinicDataModel clinic = ApplicationDataManager.getInstance(view.getContext()).getClinicManager().getLocalClinicNum(0);
        if(clinic != null)
        {
            BranchDataModel branch = clinic.getLocalBranchAt(mBranchId);
            if(branch != null)
            {
                mTvBranchName.setText(branch.name);
            }
        }

        vm.setClinicId(mClinicId);
        vm.setBranchId(mBranchId);
        // Until the doctors list arrives, the spinner holds only the "all" entry. The observer on
        // the selected index therefore skips positions that are out of range.
        List<String> doctorsName = new ArrayList<>();
        doctorsName.add(All_DOCTORS);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, doctorsName);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);

        /**
         * Событие , OBSERVERS
         * */
        vm.getException().observe(getViewLifecycleOwner(), new Observer<Exception>() {
            @Override
            public void onChanged(Exception e) {

                // A non-null exception ends the loading state and shows a connection error toast.
                // A null value does nothing.
                if(e != null)
                    onStopLoading("Ошибка загрузки списка врачей. Проверьте подключение к интернету");
            }
        });

        vm.getIsLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {

                if(aBoolean)
                    onStartLoading();
                else
                    onStopLoading("");
            }
        });


        vm.getWorkers().observe(getViewLifecycleOwner(), new Observer<List<WorkerDataModel>>() {
            @Override
            public void onChanged(List<WorkerDataModel> workerDataModels) {

                Log.i(TAG, "getWorkers");

                // A new worker list replaces the shown list with the full, unfiltered list.
                mWorkers = workerDataModels;
                setRVData(workerDataModels);
            }
        });

        vm.getDoctors().observe(getViewLifecycleOwner(), new Observer<List<DoctorModel>>() {
            @Override
            public void onChanged(List<DoctorModel> doctorModels) {
                Log.i(TAG, "getDoctors");

                List<String> doctorsName = new ArrayList<>();
                doctorsName.add(All_DOCTORS);

                // Rebuilds the entries as the "all" label followed by each doctor's name, in the
                // same order as the doctors list. Setting a new adapter puts the spinner back at
                // position 0, so the two calls below reapply the stored or predefined selection.
                for(DoctorModel doctor: doctorModels)
                    doctorsName.add(doctor.name);

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, doctorsName);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mSpinner.setAdapter(adapter);
                updateSelectedDoctorIndexAtPredefinedDoctorId();
                restoreDoctorSelection();
            }
        });


        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The index is stored first, so the view model keeps the choice across view
                // recreation.
                vm.setSelectedDoctorIndex(i);
                // Example: doctors [A id 5, B id 7] give entries ["all", A, B]. Position 0 shows
                // every worker. Position 2 takes doctors index 1 (B) and keeps the workers whose
                // doctors include id 7.
                if(i==0 && adapterView.getItemAtPosition(i).equals(All_DOCTORS)){   //выбрали все специальности
                    mWorkers = vm.getWorkers().getValue();
                    setRVData(mWorkers);
                }
                else {  //выбор любой конкретной специальности
                        String str = (String) adapterView.getItemAtPosition(i);
                        DoctorModel d= vm.getDoctors().getValue().get(i-1);

                        // Comparing the name checks that the spinner entries and the doctors list
                        // still line up. If they differ, the shown list is left unchanged.
                        if(d!=null && d.name.equals(str))
                        {
                            mWorkers = new ArrayList<>();
                            for (WorkerDataModel w : vm.getWorkers().getValue()) {
                                if(w.doctors!=null)
                                    for (DoctorModel dd : w.doctors) {
                                        Log.i("WorkesSelect", dd.name+" "+dd.id);
                                        // A worker is added once for each matching doctor entry,
                                        // so a worker that lists the same id twice appears twice.
                                        if (dd.id == d.id)
                                            mWorkers.add(w);
                                    }
                            }
                            setRVData(mWorkers);
                        }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        vm.getSelectedDoctorIndex().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                // Selects the spinner entry only when it differs from the current one and exists,
                // which avoids re-selecting the same entry and going out of range before the
                // doctors load.
                if(mSpinner.getSelectedItemPosition() != integer)
                {
                    if(mSpinner.getCount() > integer)
                        mSpinner.setSelection(integer);
                }
            }
        });



    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, the view model is asked to start its HTTP load unless
        // one already exists. The load needs a non-null context.
        if(getContext() != null)
            vm.StartHTTPLoadingIfNotExist(getContext());
    }

    //Востанавливаем значения после пропадания фокуса и тд
    private void restoreState()
    {
        scrollToSelectedWorker();
    }

    /**
     * A stored index above 0 is posted again unchanged. Otherwise a predefined doctor id is looked
     * up in the doctors list and cleared once found, so it is applied only once. Example:
     * predefined id 7 with doctors [5, 7] gives i = 1 and a stored index of 2.
     */
    private void updateSelectedDoctorIndexAtPredefinedDoctorId()
    {
        if(vm == null)
            return;

        if(vm.getSelectedDoctorIndex() != null && vm.getSelectedDoctorIndex().getValue() != null && vm.getSelectedDoctorIndex().getValue() > 0)
        {
            int index = vm.getSelectedDoctorIndex().getValue();
            vm.setSelectedDoctorIndex(index);
        }
        else if(vm.getPredefinedDoctorId() > 0)
        {
            int index = -1; // stays -1 when no doctor has the id, so "all" is selected
            if(vm.getDoctors() != null && vm.getDoctors().getValue() != null)
            {
                for(int i = 0; i < vm.getDoctors().getValue().size(); i++)
                {
                    if(vm.getDoctors().getValue().get(i).id == vm.getPredefinedDoctorId())
                    {
                        index = i;
                        vm.setPredefinedDoctorId(0);
                        break;
                    }
                }
            }
            vm.setSelectedDoctorIndex(index + 1); // +1: item 0 of the spinner is All_DOCTORS
        }
    }

    private void restoreDoctorSelection()
    {
        // Only an index above 0 is pushed to the spinner, and only if the spinner has that many
        // entries. Index 0 is already the spinner's position after a new adapter is set.
        if(vm != null && vm.getSelectedDoctorIndex() != null && vm.getSelectedDoctorIndex().getValue() != null && vm.getSelectedDoctorIndex().getValue() > 0)
        {
            if(mSpinner.getCount() > vm.getSelectedDoctorIndex().getValue() && mSpinner.getCount() > vm.getSelectedDoctorIndex().getValue())
                mSpinner.setSelection(vm.getSelectedDoctorIndex().getValue());
        }
    }

    private void scrollToSelectedWorker()
    {
        // The position is searched in the full worker list from the view model. If no worker has
        // the selected id, i ends at the list size and the item-count check below skips the
        // scroll.
        if(vm == null || vm.getSelectedWorker() == null || vm.getSelectedWorker().getValue() == null || vm.getWorkers().getValue() == null)
            return;

        int selectedWorkerId = vm.getSelectedWorker().getValue().workerId;
        int i = 0;
        for(WorkerDataModel w : vm.getWorkers().getValue())
        {
            if(w.workerId == selectedWorkerId)
                break;
            i++;
        }

        if(mRvWorkers.getAdapter() == null || mRvWorkers.getAdapter().getItemCount() <= i)
            return;
        mRvWorkers.getLayoutManager().scrollToPosition(i);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Ignores a position outside the shown list, for example a click that arrives after the
        // list has been replaced.
        if(mWorkers == null || mWorkers.size() <= position)
            return;

        WorkerDataModel selectedWorker = mWorkers.get(position);

        // The selected worker is stored so that scrollToSelectedWorker can bring it back into view
        // when the list is rebuilt.
        vm.setSelectedWorker(selectedWorker);

        WorkerFragment workerFragment = WorkerFragment.newInstance(selectedWorker.workerId, mClinicId, mBranchId);
        mListener.ChangeFragment(workerFragment, TAG, true);
    }

    @Override
    protected RecyclerView.Adapter getAdapter(List<WorkerDataModel> data) {
        WorkerRVAdapter adapter;
        // The predefined doctor id is passed to the adapter, and 0 is used when vm is still null
        // on the first call from initUI.
        if(vm != null)
            adapter = new WorkerRVAdapter(getContext(), data, vm.getPredefinedDoctorId());
        else
            adapter = new WorkerRVAdapter(getContext(), data, 0);
        adapter.setOnItemClickListener(this);
        adapter.setOnWorkerReceptionRecordClickListener(this);
        return adapter;
    }

    @Override
    public void setRVData(List<WorkerDataModel> data)
    {
        // A null list is shown as an empty one.
        if(data == null)
            data = new ArrayList<>();

        // Each call builds a fresh adapter with both click listeners attached, then scrolls back
        // to the selected worker.
        RecyclerView.Adapter adapter = getAdapter(data);
        mRvWorkers.setAdapter(adapter);

        restoreState();
    }

    @Override
    public void onStartLoading()
    {
        // While loading, the list is hidden and the progress bar is shown. onStopLoading reverses
        // this.
        mRvWorkers.setVisibility(View.GONE);
        mPb.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopLoading(String msg)
    {
        mRvWorkers.setVisibility(View.VISIBLE);
        mPb.setVisibility(View.GONE);
        // An empty message, as sent by the loading observer, ends loading without a toast.
        if(!TextUtils.isEmpty(msg))
            ToastMaster.Message(getContext(),msg);
    }


    /**
     * This receives the result of OneWorkerHTTPLoader started in onRecordCLick. A null worker
     * means the load failed. Otherwise the worker goes to the activity-scoped
     * ReceptionRecordViewModel used by the record flow, unless this fragment has left its activity.
     */
    OnAsynchronousProcessingChangesListener<WorkersHTTPLoader.WORKER> onAsynchronousProcessingChangesListener = new OnAsynchronousProcessingChangesListener<WorkersHTTPLoader.WORKER>()
    {
        // Only onPostExecute reacts to the loader. The other callbacks do nothing.
        @Override public void onPreExecute() {  }
        @Override public void doInBackground() {  }
        @Override public void onPostExecute(WorkersHTTPLoader.WORKER worker) {
            if(worker==null){
                ToastMaster.Message(WorkersFragment.this.getContext(),"Не загружен список врачей. Проверьте подключение к интернету");
                return;
            }
            if(WorkersFragment.this.getActivity()==null)
                return;

            ReceptionRecordViewModel rrvm = new ViewModelProvider(WorkersFragment.this.getActivity())
                    .get(ReceptionRecordViewModel.class);
            rrvm.setSelectedWorker(worker);
        }

        @Override public void onCancelled() {  }

        @Override
        public void onError(Exception e) {  }
    };

    /**запись на прием*/
    @Override
    public void onRecordCLick(WorkerDataModel worker) {
        // Collects the clinic, worker and branch ids and the worker's doctor ids for the record
        // flow. workerDoctors is cleared first, so only this worker's ids are kept.
        ReceptionRecordViewModel.PredefinedValues pv =
                new ReceptionRecordViewModel.PredefinedValues();
        pv.medorgId=mClinicId;
        pv.workerId=worker.workerId;
        pv.branchId=mBranchId;
        pv.workerDoctors.clear();
        if(worker.doctors!=null)
            for(DoctorModel dm: worker.doctors)
                pv.workerDoctors.add(dm.id);

        // Also records the worker in WorkersViewModel, so the list scrolls back to it when this
        // fragment is shown again.
        vm.setSelectedWorker(worker);

        ReceptionRecordViewModel rrvm = new ViewModelProvider(WorkersFragment.this.getActivity())
                .get(ReceptionRecordViewModel.class);
        // The record view model is initialised before the new predefined values are stored in it.
        rrvm.init();
        rrvm.setPredefinedValues(pv);
        //загрузим данные выбранного врача
        OneWorkerHTTPLoader owhl = new OneWorkerHTTPLoader(getContext(),onAsynchronousProcessingChangesListener,
                pv.medorgId,worker.workerId);
        // The worker load runs asynchronously, and its result goes to
        // onAsynchronousProcessingChangesListener. The user-selection dialog below is shown at
        // once, without waiting for it.
        owhl.execute();
        SelectUserFragment slf = new SelectUserFragment();
        slf.setNextFragment(new NextFragment() {
            @Override
            public void startNextFragment() {
                // Only the clinic id is passed here. The worker, branch and doctor ids were
                // already placed in the activity-scoped ReceptionRecordViewModel above.
                mListener.ChangeFragment(DoctorSelectionFragment
                        .newInstance(mClinicId),TAG,true);
            }
        });
        slf.show(getActivity().getSupportFragmentManager(),TAG);
    }

    @Override
    public int getBranch() {
        // Both PhoneCallArgument getters return the ids this fragment currently holds.
        return mBranchId;
    }

    @Override
    public int getClinic() {
        return mClinicId;
    }
}
