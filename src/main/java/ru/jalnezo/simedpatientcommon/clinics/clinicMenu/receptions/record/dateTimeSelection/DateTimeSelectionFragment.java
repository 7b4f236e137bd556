/*
 * Runs the date-and-time step of the booking as three stacked lists, each filled by an
 * asynchronous request and hidden until it has entries. initData either goes straight to the
 * predefined worker's free days or first asks for the workers who perform the selected services.
 * Picking a worker loads that worker's free days, picking a day loads its free times, and picking
 * a time stores the date and time in the shared view model and ends the step. Each reload hides
 * the lists below it, and every callback returns early once the fragment's view is gone.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.dateTimeSelection;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.BaseRecordFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerFreeDayHTTPLoader;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkersHTTPLoader;
import ru.jalnezo.simedpatientcommon.clinics.clinicServices.AsyncDoctorForServicesHTTPLoader;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;

/**
 * Record-chain step: the worker (when the booking has none, among those who perform the chosen
 * services), then one of the worker's free days and a free time of that day.
 */
public class DateTimeSelectionFragment extends BaseRecordFragment {

    /**
     * Passed to onRecordChainSuccess to tell which step finished.
     */
    private static final String TAG = "DateTimeSelectionF";

    private ReceptionRecordViewModel vm;
    private TextView mTvMessage, mTvWorkersTitle, mTvDaysTitle, mTvTimesTitle;
    private ProgressBar mPb;
    private LinearLayout mLlWorkers, mLlDays, mLlTimes;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_date_time_selection;
    }

    @Override
    protected void initUI(View rootView) {
        mTvMessage = rootView.findViewById(R.id.tv_message);
        mTvWorkersTitle = rootView.findViewById(R.id.tv_workers_title);
        mTvDaysTitle = rootView.findViewById(R.id.tv_days_title);
        mTvTimesTitle = rootView.findViewById(R.id.tv_times_title);
        mPb = rootView.findViewById(R.id.pb_date_time);
        mLlWorkers = rootView.findViewById(R.id.ll_workers);
        mLlDays = rootView.findViewById(R.id.ll_days);
        mLlTimes = rootView.findViewById(R.id.ll_times);
        rootView.findViewById(R.id.tv_back).setOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void initData(View rootView) {
        vm = getRecordViewModel();
        // All three lists start hidden; each appears only when its load returns entries.
        showList(mTvWorkersTitle, mLlWorkers, false);
        showList(mTvDaysTitle, mLlDays, false);
        showList(mTvTimesTitle, mLlTimes, false);
        // A worker chosen before the chain (from the staff) stays; otherwise the patient picks one.
        if (vm.getPredefinedValues() != null && vm.getPredefinedValues().workerId > 0) {
            // getWorkerId already holds the predefined id, because setPredefinedValues copied it
            // there.
            loadDays(vm.getWorkerId().getValue());
            return;
        }
        List<Integer> services = new ArrayList<>();
        // Only the service ids go to the server; the list is never null, because the view model
        // starts it empty.
        for (ServiceModel service : vm.getSelectedServices().getValue()) services.add(service.id);
        setLoading(true);
        new AsyncDoctorForServicesHTTPLoader(rootView.getContext(), onWorkersLoaded, vm.getMedorganizationId().getValue(),
                branchId(), vm.getDoctorId().getValue(), vm.getReceptionKind(), services).execute();
    }

    private int branchId() {
        return vm.getBranchId().getValue();
    }

    private final OnSimpleProcessingChangesListener<WorkersHTTPLoader.WORKER[]> onWorkersLoaded =
            new OnSimpleProcessingChangesListener<WorkersHTTPLoader.WORKER[]>() {
        @Override
        public void onPostExecute(WorkersHTTPLoader.WORKER[] workers) {
            // The request can finish after the user has left, and touching the views then would
            // fail, so the result is dropped.
            if (getView() == null) return;
            setLoading(false);
            // A null array means the request failed, as opposed to an empty array, which means no
            // worker performs the services.
            if (workers == null) {
                mTvMessage.setText("Ошибка загрузки списка врачей. Проверьте подключение к интернету");
                return;
            }
            if (workers.length == 0) mTvMessage.setText("Нет врачей, оказывающих выбранные услуги");
            showList(mTvWorkersTitle, mLlWorkers, workers.length > 0);
            for (final WorkersHTTPLoader.WORKER worker : workers) {
                // Each click handler captures its own final worker.
                addChoice(mLlWorkers, worker.name, v -> {
                    // The worker object keeps the name for the confirmation summary, and its id
                    // goes into every later request.
                    vm.setSelectedWorker(worker);
                    vm.setWorkerId(worker.workerId);
                    loadDays(worker.workerId);
                    mTvDaysTitle.setText("Свободные дни: " + worker.name);
                });
            }
        }
    };

    private void loadDays(int workerId) {
        // Hiding the day and time lists first keeps another worker's days or times from being
        // picked while the new ones load.
        showList(mTvDaysTitle, mLlDays, false);
        showList(mTvTimesTitle, mLlTimes, false);
        setLoading(true);
        new WorkerFreeDayHTTPLoader(getContext(), onDaysLoaded, vm.getMedorganizationId().getValue(), branchId(),
                vm.getDoctorId().getValue(), workerId, vm.getReceptionKind()).execute();
    }

    private final OnSimpleProcessingChangesListener<WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse> onDaysLoaded =
            new OnSimpleProcessingChangesListener<WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse>() {
        @Override
        public void onPostExecute(WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse response) {
            if (getView() == null) return;
            setLoading(false);
            // A missing response and a missing day list both count as a load failure.
            if (response == null || response.WorkerWorkingDaysList == null) {
                mTvMessage.setText("Ошибка загрузки свободных дней. Проверьте подключение к интернету");
                return;
            }
            // Clears the days of any worker picked earlier.
            mLlDays.removeAllViews();
            SimpleDateFormat shown = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
            for (WorkerFreeDayHTTPLoader.WorkerWorkingDays worker : response.WorkerWorkingDaysList) {
                // The response can hold several workers, and only the one now in the view model is
                // shown: with workerId 12, an entry with Work_ID 12 is kept and one with 15 is
                // skipped.
                if (worker.Work_ID != vm.getWorkerId().getValue() || worker.WorkingDayList == null) continue;
                for (final WorkerFreeDayHTTPLoader.WorkingDayList day : worker.WorkingDayList) {
                    if (day.FreeDay == null) continue;
                    // The list shows dd.MM.yyyy, while the request below formats the same Date as
                    // yyyy-MM-dd, so the two formats don't depend on each other.
                    final String shownDay = shown.format(day.FreeDay);
                    addChoice(mLlDays, shownDay, v -> {
                        // A day that names a branch replaces the booking's branch, so a booking
                        // still at 0 gets one here; this runs before loadTimes, which reads the
                        // branch for its URL.
                        if (day.Branch_ID > 0) vm.setBranchId(day.Branch_ID);
                        mTvTimesTitle.setText("Свободное время на " + shownDay);
                        loadTimes(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.FreeDay));
                    });
                }
            }
            // Counting the added views means that an empty list and a list of only null days both
            // give the "no records" message.
            mTvMessage.setText(mLlDays.getChildCount() == 0 ? "Записи на ближайшее время нет" : "");
            showList(mTvDaysTitle, mLlDays, mLlDays.getChildCount() > 0);
        }
    };

    private void loadTimes(final String date) {
        showList(mTvTimesTitle, mLlTimes, false);
        // The path template's placeholders are filled with the booking's current ids and the
        // yyyy-MM-dd date, read at call time.
        String url = getString(R.string.server_url) + getString(R.string.free_reception_times)
                .replace("{MEDORG_ID}", "" + vm.getMedorganizationId().getValue())
                .replace("{BRA_ID}", "" + vm.getBranchId().getValue())
                .replace("{DOCT_ID}", "" + vm.getDoctorId().getValue())
                .replace("{WORK_ID}", "" + vm.getWorkerId().getValue())
                .replace("{DATE}", date);
        new HttpAsyncHelper<String[]>(url, new OnSimpleProcessingChangesListener<String[]>() {
            @Override
            public void onPreExecute() {
                // The progress bar is shown when the request starts rather than when loadTimes is
                // called.
                setLoading(true);
            }

            @Override
            public void onPostExecute(String[] times) {
                if (getView() == null) return;
                setLoading(false);
                mLlTimes.removeAllViews();
                if (times != null)
                    for (final String time : times) {
                        addChoice(mLlTimes, time, v -> {
                            // A one-element list: this step books a single time, which the
                            // confirmation step reads as element 0.
                            List<String> chosen = new ArrayList<>();
                            chosen.add(time);
                            // Date and time are stored together on the time click, so they always
                            // come from the same choice.
                            vm.setSelectedReceptionDate(date);
                            vm.setSelectedTimeList(chosen);
                            onRecordChainSuccess(TAG);
                        });
                    }
                // Null means failure, an empty array means no free time, and otherwise the message
                // is cleared.
                mTvMessage.setText(times == null ? "Ошибка загрузки свободного времени" : times.length == 0 ? "Нет свободного времени на этот день" : "");
                showList(mTvTimesTitle, mLlTimes, mLlTimes.getChildCount() > 0);
            }

            @Override
            public void onError(Exception e) {
                if (getView() == null) return;
                setLoading(false);
                mTvMessage.setText("Ошибка загрузки свободного времени. Проверьте подключение к интернету");
            }
        }).get(String[].class);
    }

    private void setLoading(boolean loading) {
        mPb.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * The title and its list always share one visibility.
     */
    private static void showList(TextView title, LinearLayout list, boolean visible) {
        title.setVisibility(visible ? View.VISIBLE : View.GONE);
        list.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
