/*
 * Lists the services loaded for a clinic, doctor and branch, with a name search and a tap that
 * opens the chosen service's own screen. The loaded services, the search text and the chosen
 * service live in the activity-scoped ClinicServicesViewModel, so they outlast this fragment's
 * view. Each change of the loaded list or of the search text runs searchProcessing. It rebuilds
 * mServices and a new adapter over it, then scrolls back to the chosen service. Typed text goes to
 * the view model first and comes back through its filter observer, which does the filtering, and
 * the doctor's name comes from the activity-scoped ClinicDoctorsViewModel in initData.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicServices;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.IMainActivity;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.adapters.ServiceRVAdapter;
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;

public class ClinicServicesFragment extends BaseServicesFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "ClinicServicesFragment";

    private RecyclerView rv;
    /**
     * Holds exactly the rows the current adapter shows, so onItemClick can look up a tapped
     * position in it; each filter run replaces it rather than editing it.
     */
    private List<ServiceModel> mServices;
    private Button mBtnAllDoctors;
    private Button mBtnHome;
    private TextView mTvDoctor;
    /**
     * Position of the chosen service in mServices, or -1 when it is not among the rows shown.
     */
    private int selectedServiceIndex;
    private EditText mEtSearch;
    private ImageView mIvSearch;
    private NestedScrollView mNestedSV;


    public ClinicServicesFragment() {
        // Required empty public constructor
    }

    /**
     * The ids go into the arguments Bundle, which Android restores when it recreates the fragment,
     * rather than into fields that would be lost.
     */
    public static ClinicServicesFragment newInstance(int clinicId, int doctorId, int branchId) {
        ClinicServicesFragment fragment = new ClinicServicesFragment();
        Bundle args = new Bundle();
        args.putInt("arg_clinicId", clinicId);
        args.putInt("arg_doctorId", doctorId);
        args.putInt("arg_branchId", branchId);

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_clinic_services;
    }

    @Override
    protected void initUI(View view) {
        rv = view.findViewById(R.id.comm_doctors_rv);

        rv.setNestedScrollingEnabled(false);

        LinearLayoutManager llm = new LinearLayoutManager(view.getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        rv.setLayoutManager(llm);

        // This second manager is built only to read its default orientation, vertical, so the
        // divider lines fall between rows.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                rv.getContext(),
                mLayoutManager.getOrientation()
        );
        rv.addItemDecoration(dividerItemDecoration);

        mServices = new ArrayList<>();
        // An empty adapter is attached at once so the list has one before any data arrives; with
        // no rows, nothing is scrolled.
        updateRVData(mServices);

        mBtnAllDoctors = view.findViewById(R.id.comm_doctors_btn_all_doctors);
        mBtnAllDoctors.setOnClickListener(onDoctorWorkersBtnClickListener);

        mBtnHome = view.findViewById(R.id.comm_btn_home);
        mBtnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home button works only inside an activity that implements IMainActivity;
                // anywhere else the click is ignored.
                if (getActivity() != null && getActivity() instanceof IMainActivity)
                    ((IMainActivity) getActivity()).goToMainFragment();
            }
        });

        mTvDoctor = view.findViewById(R.id.comm_services_tv_doctor_name);
        mEtSearch = view.findViewById(R.id.comm_service_et_search);
        mEtSearch.addTextChangedListener(
                new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(
                            CharSequence s,
                            int start,
                            int count,
                            int after) {
                    }
                    // Every keystroke only posts the text to the view model; the filtering itself
                    // runs when the filter observer below receives it.
                    @Override
                    public void onTextChanged(
                            CharSequence s,
                            int start,
                            int before,
                            int count) {

                        /////// fast search
                        vm.setFilterText(mEtSearch.getText().toString());
                    }
                }
        );

        mIvSearch = view.findViewById(R.id.comm_service_iv_search);

        ////////////////////VIEW MODEL
        vm = new ViewModelProvider(getActivity()).get(ClinicServicesViewModel.class);

        // LiveData hands an observer the latest value when it starts observing, so a list loaded
        // earlier shows at once without a new request.
        vm.getServices().observe(getViewLifecycleOwner(), new Observer<List<ServiceModel>>() {
            @Override
            public void onChanged(List<ServiceModel> services) {
                // The loaded list is shown through the filter the search field holds.
                searchProcessing();
            }
        });

        // A load starts only when the clinic, doctor or branch differs from the last request, or
        // when the last one failed.
        vm.StartHttpLoadingIfNotLoaded(view.getContext(), mClinicId, mDoctorId, mBranchId);
        mIvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchProcessing();
            }
        });


        vm.getFilterText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                // Writing the same text back would fire the watcher, post the text again and call
                // this observer once more; the check stops that loop and only restores text the
                // field lacks, such as after the view is rebuilt.
                if (!mEtSearch.getText().toString().equals(s))
                    mEtSearch.setText(s);
                searchProcessing();
            }
        });

        vm.getException().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                // The view model posts an empty message when a load starts, so only a non-empty
                // message from a failed load shows the toast.
                if (!TextUtils.isEmpty(s)) {
                    ToastMaster.Message(view.getContext(), "Ошибка загрузки данных. Проверьте подключение к интернету");
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // rv is null until initUI has run; re-filtering on resume shows the rows for the current
        // search and scrolls back to the service picked before leaving.
        if(rv != null){
            searchProcessing();
        }
    }



    /**
     * The adapter is built over the field mServices, not the argument, so callers set mServices
     * before calling; each call replaces the old adapter with a new one.
     */
    private void updateRVData(List<ServiceModel> services){
        RecyclerView.Adapter adapter = getRVAdapter(mServices);
        rv.setAdapter(adapter);

        scrollToSelectedService();
    }

    /**
     * Finds the chosen service by comparing ids rather than objects. With id 42 at row 3 the index
     * becomes 3 and the list scrolls there; a later row with the same id would win. The bounds
     * check keeps an index from scrolling past the adapter's rows.
     */
    private void scrollToSelectedService(){
        selectedServiceIndex = -1;
        if(vm != null && vm.SelectedService != null) {
            if(mServices != null){
                ServiceModel selServ = vm.SelectedService;
                for (int i = 0; i < mServices.size(); i++) {
                    if(mServices.get(i).id == selServ.id){
                        selectedServiceIndex = i;
                    }
                }
            }
        }
        if(selectedServiceIndex >= 0 && rv.getAdapter() != null && rv.getAdapter().getItemCount() > selectedServiceIndex) {
            rv.getLayoutManager().scrollToPosition(selectedServiceIndex);
        }
    }

    /**
     * A blank or whitespace-only search shows the whole loaded list; otherwise a row is kept when
     * its name contains the text, both lowercased in the default locale. For example, "рент" keeps
     * "Рентген лёгких" and drops "Анализ крови".
     */
    private void searchProcessing() {
        mServices = new ArrayList<>();
        List<ServiceModel> listFromServer = vm.getServices().getValue();
        String like = mEtSearch.getText().toString();
        if (StringHelper.IsNullOrWhiteSpace(like)) {
            // Here mServices is the view model's list itself, not a copy.
            mServices = listFromServer;
            updateRVData(listFromServer);
        } else {
            like = like.toLowerCase();
            // the list is not loaded yet while the request is still running
            if (listFromServer != null) {
                for (ServiceModel serv :
                        listFromServer) {
                    if(serv.name.toLowerCase().contains(like)){
                        mServices.add(serv);
                    }

                }
            }
            updateRVData(mServices);
        }
    }

    /**
     * The fragment listens for taps, and onItemClick reads the tapped position from mServices, so
     * the adapter must be given that same list.
     */
    public RecyclerView.Adapter getRVAdapter(List<ServiceModel> services) {
        ServiceRVAdapter mAdapter = new ServiceRVAdapter(getContext(), services);
        //Устанавливаем слушателя кликов
        mAdapter.setOnItemClickListener(this);
        return mAdapter;
    }

    /**
     * The doctors view model is activity-scoped too and is asked to load only when it holds
     * another clinic, with 0 passed as its second id.
     */
    @Override
    protected void initData(View view) {
        // to set FIO of doctor
        ClinicDoctorsViewModel doctorsVm = new ViewModelProvider(getActivity()).get(ClinicDoctorsViewModel.class);
        // The screen's doctor becomes the selected one once the clinic's doctors are loaded.
        doctorsVm.getDoctors().observe(getViewLifecycleOwner(), new Observer<List<DoctorModel>>() {
            @Override
            public void onChanged(List<DoctorModel> doctors) {
                // A matching doctor becomes the selected one; if none matches, an earlier
                // selection stays, so the check below shows a name only for this screen's doctor.
                for (DoctorModel d : doctors)
                    if (d.id == mDoctorId) doctorsVm.SelectedDoctor = d;
                if(doctorsVm.SelectedDoctor != null && doctorsVm.SelectedDoctor.id == mDoctorId) {
                    mTvDoctor.setText(doctorsVm.SelectedDoctor.name);
                }
            }
        });
        if (doctorsVm.getMedorgId() != mClinicId)
            doctorsVm.StartHttpLoadingIfNotLoaded(view.getContext(), mClinicId, 0);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes mServices, the list the current adapter was built from.
        selectedServiceIndex = position;
        ServiceModel service = mServices.get(position);
        if(service != null){
            ToastMaster.Debug(getContext(), "Выбрана услуга " + service.name);

            // Kept in the view model so that scrollToSelectedService brings this row back into
            // view on return.
            vm.SelectedService = service;

            //узнаем тип события (промо или услуга) помогаем перейти на новую страницу, но в ней уже проверку сделаем
            int serviceType = 1;
            // A service type id of 14 gives type 2 and any other gives 1; the type goes to the new
            // screen along with the clinic, doctor, service and branch ids.
            if(service.serv_type_id == 14){
                serviceType = 2;
            }

            mListener.ChangeFragment(ClinicServiceFragment.newInstance(mClinicId, mDoctorId, service.id, mBranchId, serviceType)
                    , "ClinicServicesFragment", true);
        }
    }

    /**
     * The listener calls the overridable method rather than doing the work itself, so a subclass's
     * override runs; in this class the button does nothing.
     */
    public View.OnClickListener onDoctorWorkersBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onDoctorWorkersBtnClick();
        }
    };

    //метод для переопределения. Кнопка сотрудники
    public void onDoctorWorkersBtnClick() {
    }
}
