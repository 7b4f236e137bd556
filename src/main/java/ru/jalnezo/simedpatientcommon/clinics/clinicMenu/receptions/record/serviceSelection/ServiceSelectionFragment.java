/*
 * Shows the services available for a reception as a column of checkboxes and passes the chosen
 * ones along the record chain. initData reads the branch, organization, doctor, worker and
 * reception kind from the activity-shared ReceptionRecordViewModel and starts a
 * ReceptionServicesHTTPLoader. That loader's listener shows a progress bar, builds one checkbox
 * per loaded service and re-ticks earlier or predefined choices. Each tick updates
 * mSelectedServices, whose size decides whether Next is visible. Next writes the selection back to
 * the view model and advances through the host activity, while Later advances with an empty
 * selection and the no-services flag.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.serviceSelection;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.BaseRecordFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.IRecordChainListener;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkersHTTPLoader;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManager;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;

public class ServiceSelectionFragment extends BaseRecordFragment {

    private static final String TAG = "ServiceSelectionF";

    private IRecordChainListener mRecordChainListener;
    private ReceptionRecordViewModel mReceptionRecordVM;

    /**
     * Services from the last successful load; checkbox i in mLlChbGroup stands for mServices[i].
     */
    private ServiceModel[] mServices;
    /**
     * Maps service id to model for the ticked boxes; the checkbox listener fills it and the Next
     * handler reads it.
     */
    private Map<Integer,ServiceModel> mSelectedServices = new HashMap<>();
    private WorkersHTTPLoader.WORKER worker;
    private ReceptionServicesHTTPLoader servicesLoader;

    private Button mBtnNext;
    private Button mBtnSelectLater;
    private TextView mTvBack;
    private LinearLayout mLlChbGroup;
    private ProgressBar mPbServices;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_service_selection;
    }

    @Override
    protected void initUI(View rootView) {
        mTvBack = rootView.findViewById(R.id.tv_back);
        mBtnNext = rootView.findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(onNextBtnClick);
        mPbServices = rootView.findViewById(R.id.pb_services);
        mPbServices.setVisibility(View.INVISIBLE);
        mLlChbGroup = rootView.findViewById(R.id.ll_checkboxgroup);

        mTvBack.setOnClickListener(onBackClickListener);
        mBtnSelectLater = rootView.findViewById(R.id.btn_later);
        mBtnSelectLater.setOnClickListener(onLaterClickListener);

        // Next stays hidden until at least one service is ticked.
        mBtnNext.setVisibility(View.INVISIBLE);
    }

    /**
     * Needs initUI to have run first, because it uses mBtnSelectLater. The view model's branch,
     * organization, doctor and worker values are unboxed into int, so earlier steps must have set
     * each one.
     */
    @Override
    protected void initData(View rootView) {
        mReceptionRecordVM = new ViewModelProvider(getActivity()).get(ReceptionRecordViewModel.class);

        int branchId = mReceptionRecordVM.getBranchId().getValue();
        int medorgId = mReceptionRecordVM.getMedorganizationId().getValue();
        int doctorId = mReceptionRecordVM.getDoctorId().getValue();
        int worer_id = mReceptionRecordVM.getWorkerId().getValue();
        int receptionKind = mReceptionRecordVM.getReceptionKind();
        worker = mReceptionRecordVM.getSelectedWorker().getValue();

        // The option comes back as a string, and Boolean.valueOf gives true only for "true" in any
        // case. Null or any other value therefore hides the Later button.
        String allowRecordWithoutServices = SettingsManager.getBooleanOption(rootView.getContext(), medorgId,
                SettingsManager.SettingType.AllowRecordWithoutServices.toString(), true);
        if (Boolean.valueOf(allowRecordWithoutServices) && worker != null && !worker.onlyPrepaid) { // Записываться без выбора услуги можно только без предоплаты (врач известен)
            mBtnSelectLater.setVisibility(View.VISIBLE);
        } else {
            mBtnSelectLater.setVisibility(View.GONE);
        }

        // The fragment's own listener is passed in, so the loader's callbacks drive the progress
        // bar and the checkboxes.
        servicesLoader = new ReceptionServicesHTTPLoader(rootView.getContext(),
                onServicesLoadingListener, medorgId, doctorId, worer_id, receptionKind, branchId);
        servicesLoader.execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The load fills this view only; a new view starts it again in initData.
        servicesLoader.cancel(true);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement IRecordChainListener; any other host fails at once
        // here.
        if (context instanceof IRecordChainListener) {
            mRecordChainListener = (IRecordChainListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement IRecordChainListener");
        }
    }

    /**
     * Clears old boxes and hides Next before rebuilding, so a failed or cancelled load leaves an
     * empty group. Boxes are added in array order, which recoverState relies on to map a child
     * index to a service.
     */
    private void fillCheckBoxes(ServiceModel[] services) {
        mLlChbGroup.removeAllViews();
        mBtnNext.setVisibility(View.INVISIBLE);

        if (mServices == null || mServices.length <= 0) return;
        for (int i = 0; i < services.length; i++) {
            CheckBox checkBox = createServiceCheckBox(services[i]);
            checkBox.setOnCheckedChangeListener(onServiceCheckBoxChackedListener);
            mLlChbGroup.addView(checkBox);
        }
    }

    // Выбрать ранее выбранные услуги
    void recoverState() {
        boolean anyChecked = false;

        // Matching by child index is only valid when there is exactly one box per loaded service.
        if (mLlChbGroup.getChildCount() > 0 && mLlChbGroup.getChildCount() == mServices.length) {
            if (mReceptionRecordVM.getSelectedServices() != null && mReceptionRecordVM.getSelectedServices().getValue() != null &&
                    mReceptionRecordVM.getSelectedServices().getValue().size() > 0) {
                // Если делаем запись снова
                List<ServiceModel> sels = mReceptionRecordVM.getSelectedServices().getValue();
                for (int i = 0; i < mServices.length; i++) {
                    for (ServiceModel resSel : sels) {
                        if (resSel.id == mServices[i].id) {
                            CheckBox checkBox = ((CheckBox) mLlChbGroup.getChildAt(i));
                            checkBox.setChecked(true);
                            anyChecked = true;
                        }
                    }
                }

            } else if (mReceptionRecordVM.getPredefinedValues() != null &&
                    mReceptionRecordVM.getPredefinedValues().services.size() > 0) {
                // Если есть загруженные данные для выбора
                for (int i = 0; i < mServices.length; i++) {
                    for (Integer service_id : mReceptionRecordVM.getPredefinedValues().services) {
                        // service_id is an Integer compared with an int, so it is unboxed and
                        // compared by value.
                        if (service_id == mServices[i].id) {
                            ((CheckBox) mLlChbGroup.getChildAt(i)).setChecked(true);
                            anyChecked = true;
                        }
                    }
                }
            }
        }

        if (anyChecked) mBtnNext.setVisibility(View.VISIBLE);
    }

    // Заполняет mSelectedServices услугами, выбранными в модели записи
    private void recoverSelectedServicesArray() {
        mSelectedServices = new HashMap<>();
        List<ServiceModel> resSelServices = mReceptionRecordVM.getSelectedServices().getValue();
        for (ServiceModel sModel : resSelServices) {
            mSelectedServices.put(sModel.id, sModel);
        }
    }

    /**
     * Labels the box with the service name, adding the price and the ruble sign when the price is
     * above zero. For example, name X with price 1500.0 gives "X - 1500.0" followed by the sign.
     * The price must not be null, because it is unboxed for the comparison.
     */
    private CheckBox createServiceCheckBox(ServiceModel service) {

        Double servicePrice = service.price;
        String text = service.name;
        if (servicePrice > 0) text += " - " + servicePrice + " \u20BD";

        CheckBox checkBox = new CheckBox(getContext());
        checkBox.setButtonTintList(getResources().getColorStateList(R.color.colorPrimary));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        checkBox.setLayoutParams(params);
        checkBox.setText(text);
        checkBox.setTag(service.id);
        // The view id is offset by 1010 and the checkbox listener subtracts the same offset to get
        // the service id back; for example, id 7 becomes view id 1017.
        checkBox.setId(service.id + 1010);
        checkBox.setPadding(0, 7, 0, 7);
        return checkBox;
    }

    private CompoundButton.OnCheckedChangeListener onServiceCheckBoxChackedListener =
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Undoes the 1010 offset applied in createServiceCheckBox.
            int serviceid = buttonView.getId() - 1010;

            // Ticking an id that is already selected, or unticking one that is not, leaves the map
            // unchanged. A newly ticked id is added only if it is found in mServices.
            if (mSelectedServices.containsKey(serviceid)) {
                if (!isChecked) mSelectedServices.remove(serviceid);
            } else {
                if (isChecked && mServices != null) {
                    for (ServiceModel service : mServices) {
                        if (service.id == serviceid) {
                            mSelectedServices.put(serviceid, service);
                            break;
                        }
                    }
                }
            }
            // Next is visible exactly while at least one service is selected.
            if (mSelectedServices.size() > 0) mBtnNext.setVisibility(View.VISIBLE);
            else mBtnNext.setVisibility(View.INVISIBLE);
        }
    };

    View.OnClickListener onNextBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            List<ServiceModel> services = new ArrayList<>();
            // The list follows HashMap iteration order, not the order shown on screen.
            for (Map.Entry<Integer, ServiceModel> s : mSelectedServices.entrySet()) {
                services.add(s.getValue());
            }

            mReceptionRecordVM.setSelectedServices(services);
            onRecordChainSuccess(TAG);
        }
    };

    View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    // Обработчик нажатия на кнопку "Запишусь без услуг".
    // Запись возможна без услуг, если только настройки клиники и врача разрешают это
    View.OnClickListener onLaterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Replaces any earlier selection in the view model with an empty list before setting
            // the flag and advancing.
            mReceptionRecordVM.setSelectedServices(new ArrayList<>());
            mReceptionRecordVM.setNoServicesFlag(true);
            onRecordChainSuccess(TAG);
        }
    };

    OnAsynchronousProcessingChangesListener onServicesLoadingListener =
            new OnAsynchronousProcessingChangesListener() {
        @Override
        public void onPreExecute() {
            mPbServices.setVisibility(View.VISIBLE);
            mLlChbGroup.setVisibility(View.INVISIBLE);
        }

        @Override
        public void doInBackground() {

        }

        @Override
        public void onPostExecute(Object result) {
            // A null result from a failed request is not a ServiceModel[], so the group is emptied
            // instead.
            if (result instanceof ServiceModel[]) {
                mServices = (ServiceModel[])result;
                fillCheckBoxes(mServices);
                recoverState();
            } else fillCheckBoxes(new ServiceModel[0]);

            // Both branches end with the progress bar hidden and the group shown.
            mPbServices.setVisibility(View.INVISIBLE);
            mLlChbGroup.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCancelled() {
            // Empties the group; the progress bar keeps whatever visibility it had.
            fillCheckBoxes(new ServiceModel[0]);
        }

        @Override
        public void onError(Exception exception) {
            fillCheckBoxes(new ServiceModel[0]);
        }
    };

    @Override
    public void onRecordChainSuccess(String fragmentTag) {
        // Forwards only when a host was attached; onAttach throws for any host that does not
        // implement the listener.
        if (mRecordChainListener != null) mRecordChainListener.onRecordChainSuccess(fragmentTag);
    }
}
