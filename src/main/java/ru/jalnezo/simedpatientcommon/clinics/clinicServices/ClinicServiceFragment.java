/*
 * Shows one service offered by a doctor, with its name, description, code and price, and lets the
 * user start booking it. The ids come in as fragment arguments. initUI looks the service up in the
 * activity-scoped ClinicServicesViewModel, and initData reads the doctor's name from the
 * activity-scoped ClinicDoctorsViewModel, so these views stay blank unless those models already
 * hold data. The record button copies the ids into ReceptionRecordViewModel and opens
 * SelectUserFragment. Once a user is chosen, it asks the host activity, through
 * IFragmentChangingObserver, to show the reception-record fragment.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicServices;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.List;

import ru.jalnezo.simedpatientcommon.IMainActivity;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionFragments;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment;
import ru.jalnezo.simedpatientcommon.profile.newProfile.SelectUserFragment;

/**
 * Фрагмент отображения услуги
 */
public class ClinicServiceFragment extends BaseFragment
{
    String TAG = "ClinicServiceF";
    private IFragmentChangingObserver mListener;
    protected static final String ARG_CLINIC_ID = "arg_clinicId";
    protected static final String ARG_DOCTOR_ID = "arg_doctorId";
    protected static final String ARG_SERVICE_ID = "arg_serviceId";
    protected static final String ARG_BRANCH_ID = "arg_branchId";
    protected static final String ARG_RECEPTION_KIND = "arg_reception_kind";

    
    private ClinicServicesViewModel vm;

    private int mClinicId, mDoctorId, mServiceId, mBranchId, mReceptionKind;
    private TextView mTvDoctorName;
    private TextView mTvServiceName;
    private Button mBtnRecord;
    private TextView mTvServicePrice;
    private TextView mTvServiceDescription;
    private TextView mTvCode;
    private Button mBtnHome;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The record flow navigates through this observer, so any host activity that does not
        // implement it fails at attach time with a RuntimeException.
        if (context instanceof IFragmentChangingObserver) {
            mListener = (IFragmentChangingObserver) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement IFragmentChangingObserver");
        }
    }

    /**
     * Android recreates fragments through a public no-argument constructor, which is why the ids
     * travel in the arguments bundle.
     */
    public ClinicServiceFragment()
    {
    }

    /**
     * Stores the five ids under the ARG_ keys, and onCreate reads them back, also after the system
     * recreates the fragment.
     */
    public static ClinicServiceFragment newInstance(int clinicId, int doctorId, int serviceId, int branchId, int receptionKind)
    {
        ClinicServiceFragment fragment = new ClinicServiceFragment();
        Bundle args = new Bundle();
        
        args.putInt(ARG_CLINIC_ID, clinicId);
        args.putInt(ARG_DOCTOR_ID, doctorId);
        args.putInt(ARG_BRANCH_ID, branchId);
        args.putInt(ARG_SERVICE_ID, serviceId);
        args.putInt(ARG_RECEPTION_KIND, receptionKind);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Each key is read only when present, so a missing argument leaves its field at 0.
        if (getArguments() != null)
        {
            if (getArguments().containsKey(ARG_CLINIC_ID)) 
                mClinicId = getArguments().getInt(ARG_CLINIC_ID);
            if (getArguments().containsKey(ARG_DOCTOR_ID)) 
                mDoctorId = getArguments().getInt(ARG_DOCTOR_ID);
            if (getArguments().containsKey(ARG_SERVICE_ID)) 
                mServiceId = getArguments().getInt(ARG_SERVICE_ID);
            if (getArguments().containsKey(ARG_BRANCH_ID))
                mBranchId = getArguments().getInt(ARG_BRANCH_ID);
            if (getArguments().containsKey(ARG_RECEPTION_KIND))
                mReceptionKind = getArguments().getInt(ARG_RECEPTION_KIND);
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_clinic_service;
    }

    @Override
    protected void initUI(View view)
    {
        mTvDoctorName = view.findViewById(R.id.comm_service_tv_doctor_name);
        mTvServiceName = view.findViewById(R.id.comm_service_tv_service_name);
        mBtnRecord = view.findViewById(R.id.comm_service_btn_record);
        mTvServicePrice = view.findViewById(R.id.comm_service_tv_service_price);
        mTvServiceDescription = view.findViewById(R.id.comm_service_tv_service_description);
        mTvCode = view.findViewById(R.id.comm_service_tv_service_code);
        mBtnHome = view.findViewById(R.id.comm_btn_home);
        
        // Goes back to the main screen only when the host implements IMainActivity; otherwise the
        // click does nothing.
        mBtnHome.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (getActivity() != null && getActivity() instanceof IMainActivity)
                {
                    ((IMainActivity) getActivity()).goToMainFragment();
                }
            }
        });
        
        mBtnRecord.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Preset for the booking flow: this clinic, branch and doctor, no preselected
                // worker doctors, and this one service id.
                ReceptionRecordViewModel.PredefinedValues values = new ReceptionRecordViewModel.PredefinedValues();
                values.medorgId = mClinicId;
                values.branchId = mBranchId;
                values.doctorId = mDoctorId;
                values.workerDoctors.clear();
                values.services.add(mServiceId);
                values.reception_kind = mReceptionKind;

                // Scoped to the activity, so other fragments of that activity share this instance,
                // and it is handed below to ReceptionFragments.getReceptionFragment.
                ReceptionRecordViewModel recordVm = new ViewModelProvider(getActivity()).get(ReceptionRecordViewModel.class);
                recordVm.setPredefinedValues(values);
                
                // Открываем окно выбора пользователя
                SelectUserFragment f = new SelectUserFragment();
                // Runs only when SelectUserFragment calls startNextFragment, and builds the
                // reception fragment from the captured recordVm with the preset set above.
                f.setNextFragment(new NextFragment()
                {
                    @Override
                    public void startNextFragment()
                    {
                        // Получаем стандартный фрагмент записи на приём
                        Fragment fReceptionRecord = ReceptionFragments.getReceptionFragment(recordVm);
                        // Открываем его
                        mListener.ChangeFragment(fReceptionRecord, TAG, true);
                    }
                });
                f.show(getActivity().getSupportFragmentManager(), TAG);
            }
        });
        // Cleared first, so when no matching service is found below the views show nothing instead
        // of their layout text.
        mTvServiceName.setText("");
        mTvServiceDescription.setText("");
        mTvServicePrice.setText("");
        mTvCode.setText("");
        // Получаем выбранную услугу
        vm = new ViewModelProvider(getActivity()).get(ClinicServicesViewModel.class);
        // Reads the current value once without observing it. A null list leaves every field empty.
        List<ServiceModel> serivces = vm.getServices().getValue();
        
        if (serivces != null)
        {
            for (ServiceModel serv: serivces)
            {
                // The doctor id must match too, so a service with the same id under another doctor
                // is not shown. The break makes the first match win.
                if (serv.id == mServiceId && serv.doct_id == mDoctorId)
                {
                    mTvServiceName.setText(serv.name);
                    if (serv.description != null)
                    {
                        // Turns each two-character sequence backslash-n into a real line break, so
                        // "Step 1\nStep 2" shows on two lines.
                        mTvServiceDescription.setText(serv.description.replace("\\n", "\n"));
                    }
                    else
                    {
                        mTvServiceDescription.setText("");
                    }
                    // Код услуги
                    if (serv.code != null)
                    {
                        mTvCode.setText(serv.code.replace("\\n", "\n"));
                    }
                    else
                    {
                        mTvCode.setText("");
                    }
                    
                    // The price goes in through its string form, between the label and the ruble
                    // sign.
                    mTvServicePrice.setText("Стоимость " + serv.price + " ₽");
                    break;
                }
            }
        }
    }
    
    @Override
    protected void initData(View view)
    {
        // Получаем выбранного врача
        ClinicDoctorsViewModel doctorsVm = new ViewModelProvider(getActivity()).get(ClinicDoctorsViewModel.class);
        // When SelectedDoctor is null, the doctor name view keeps what it was inflated with.
        if (doctorsVm.SelectedDoctor != null)
        {
            mTvDoctorName.setText(doctorsVm.SelectedDoctor.name);
        }
    }
}
