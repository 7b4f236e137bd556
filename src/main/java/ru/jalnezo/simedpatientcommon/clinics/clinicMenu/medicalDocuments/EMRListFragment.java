/*
 * Shows the current user's reception records that have medical documents, and opens the detail
 * screen for a record the user taps. Each record's saved documents are read from the local
 * database. initData sets observers on the activity-scoped EMRViewModel and starts loading, and it
 * reruns whenever SelectUserViewModel signals a user change. Each loaded UserRecords is filtered
 * on a worker thread by findDBActions, and the result is posted to the main thread. There
 * updateRVData builds a new adapter only if that UserRecords is still the view model's current
 * value. A broadcast receiver, registered in onResume and removed in onPause, starts a reload when
 * documents change, while deleteAction syncs server actions in the background.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.adapters.EMRRVAdapter;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecords;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.actions.ActionsHttpRepository;
import ru.jalnezo.simedpatientcommon.core.actions.ActionsRepositoryManager;
import ru.jalnezo.simedpatientcommon.core.actions.action.medicalData.NecessityUpdateReceptionDocuments;
import ru.jalnezo.simedpatientcommon.core.actions.models.CheckActionsRequest;
import ru.jalnezo.simedpatientcommon.core.actions.models.CheckActionsResponse;
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper;
import ru.jalnezo.simedpatientcommon.custom.selectUser.SelectUserViewModel;

public class EMRListFragment extends BaseFragment {

    private RecyclerView mRv;
    private EMRViewModel mViewModel;
    private ProgressBar mPb;
    /**
     * Non-null only between registerBroadcastReceiver and unregisterBroadcastReceiver, so a second
     * registration first drops the old receiver.
     */
    private NecessityUpdateReceptionDocuments receiver;
    /**
     * The list the current adapter was built from; the click listener indexes into it, so it is
     * replaced in step with the adapter in updateRVData.
     */
    private List<ReceptionRecord> visibleRecords;

    public static EMRListFragment newInstance() {
        return new EMRListFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_e_m_r_list;
    }

    @Override
    protected void initUI(final View view) {
        mRv = view.findViewById(R.id.rv_emr);
        mPb = view.findViewById(R.id.pb);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mRv.setLayoutManager(llm);
        DividerItemDecoration divider = new DividerItemDecoration(mRv.getContext(), llm.getOrientation());
        mRv.addItemDecoration(divider);

        // Scoped to the activity, so the instance, including the record stored by
        // setSelectedRecord, outlives this fragment and is shared with other fragments of the same
        // activity.
        mViewModel = new ViewModelProvider(getActivity()).get(EMRViewModel.class);

        //изменение текущего пользователя
        SelectUserViewModel userViewModel = new ViewModelProvider(getActivity()).get(SelectUserViewModel.class);
        // Each signal from the user selector reruns initData with the view captured here, which
        // reloads the records for the newly chosen user.
        userViewModel.updateCurrentUserForListener().observe(
                getViewLifecycleOwner(),
                new Observer<Void>() {
                    @Override
                    public void onChanged(Void unused) {
                        initData(view);
                    }
                });
    }

    @Override
    protected void initData(View view) {

        // Runs on its own thread. Its list refresh can land before or after the load started
        // below; a refresh of records no longer current is dropped.
        deleteAction();

        final Context context = view.getContext();
        // Hidden at once; the isLoading observer below shows it again while a load runs.
        mPb.setVisibility(View.GONE);
        if (mViewModel != null) {
            // initData reruns on each user change: the observers of the previous run go first.
            mViewModel.getIsLoading().removeObservers(getViewLifecycleOwner());
            mViewModel.getUserRecords().removeObservers(getViewLifecycleOwner());
            mViewModel.getIsLoading().observe(
                    getViewLifecycleOwner(),
                    new Observer<Boolean>() {
                        @Override
                        public void onChanged(Boolean isLoading) {
                            // Boolean.TRUE.equals treats a null value as not loading instead of
                            // failing to unbox it.
                            if (Boolean.TRUE.equals(isLoading))
                                mPb.setVisibility(View.VISIBLE);
                            else
                                mPb.setVisibility(View.GONE);
                        }
                    }
            );

            mViewModel.getUserRecords().observe(
                    getViewLifecycleOwner(),
                    new Observer<UserRecords>() {
                        @Override
                        public void onChanged(final UserRecords userRecords) {
                            //Если у какого-то ReceptionRecord не получены полные данные, то поиск их в СУБД
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // With no history there is nothing to filter, and the list
                                    // keeps whatever it showed before.
                                    if (userRecords == null || userRecords.history == null)
                                        return;

                                    final List<ReceptionRecord> result = findDBActions(userRecords);
                                    // Adapters and views may only be touched on the main thread,
                                    // hence the post through the main looper.
                                    new Handler(context.getMainLooper())
                                            .post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Reference comparison: if another load, for example
                                                    // after a user switch, replaced the value while the
                                                    // database was being read, this list is dropped.
                                                    if (userRecords == mViewModel.getUserRecords().getValue())
                                                        updateRVData(result);
                                                }
                                            });
                                }
                            }).start();
                        }
                    }
            );

            mViewModel.setUserRecordsViewModelState(ReceptionRecordsFragment.getViewModelState(context, 0, 0));
            mViewModel.startRecordsLoading(context);
        }
    }

    /**
     * Отбор записей с медицинскими документами и загрузка сохранённых документов из СУБД
     * @param userRecords
     */
    private List<ReceptionRecord> findDBActions(UserRecords userRecords) {

        List<ReceptionRecord> receptionRecordList = new ArrayList<>();
        // Called from worker threads, so each call opens its own helper on the RecyclerView's
        // context.
        ReceptionRecordDocumentsDBHelper receptionRecordDocumentsDBHelper = new ReceptionRecordDocumentsDBHelper(mRv.getContext());

        for (ReceptionRecord record : userRecords.history) {
            // Only records with a positive medicalDataCount are kept, in history order; e.g.
            // counts 0, 2, 1 yield a list of the second and third records.
            if (record.medicalDataCount > 0) {
                //поиск локальных данных
                record.medicalData = receptionRecordDocumentsDBHelper.readSavedDocumentsAtReceptionRecordGUID(record.internetEntryGUID);

                receptionRecordList.add(record);
            }
        }

        return receptionRecordList;
    }

    /**
     * Обновить данные RecyclerView
     * @param records
     */
    private void updateRVData(List<ReceptionRecord> records) {
        visibleRecords = records;

        // visibleRecords is set before this check, so a detached fragment still remembers the list
        // but builds no adapter.
        if (getContext() == null)
            return;

        EMRRVAdapter adapter = new EMRRVAdapter(getContext(), records);
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A position beyond the list is ignored, e.g. position 3 with two records does
                // nothing.
                if (visibleRecords != null && visibleRecords.size() > position) {
                    mViewModel.setSelectedRecord(visibleRecords.get(position));

                    // The host activity must implement IFragmentChangingObserver; otherwise this
                    // cast throws ClassCastException.
                    IFragmentChangingObserver fragmentsChangingObserver = (IFragmentChangingObserver) getActivity();
                    // No record is passed to EMRFragment.newInstance; the selection travels only
                    // through the shared view model set just above.
                    fragmentsChangingObserver.ChangeFragment(EMRFragment.newInstance(), "EMR", true);
                }

            }
        });

        mRv.setAdapter(adapter);

    }

    /**
     * Если есть действия при прикреплении файлов, связанных с записью о приеме, произвести удаление
     */
    private void deleteAction() {

        // The network check runs on a worker thread. When the server reports NotFoundedActions,
        // they are deleted locally. Any already loaded records are then re-read from the database,
        // since their saved documents may have changed. Actions new to this device (documents) are
        // handed to processingServerAction, whose broadcast reloads the list. A list read from
        // records that were replaced meanwhile (another user's) is not shown.
        final Context context = requireContext().getApplicationContext();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                //проверить действия, для отмены
                CheckActionsRequest checkActionsRequest = ActionsRepositoryManager.getCheckActionsRequestModel(context);
                // Blocking network call, which is why the whole check runs off the main thread; a
                // null response skips both steps below.
                CheckActionsResponse checkActionsResponse = ActionsHttpRepository.checkActionsRequest(context, checkActionsRequest);
                if (checkActionsResponse != null && checkActionsResponse.Actions != null)
                    for (PatientAction action : checkActionsResponse.Actions)
                        ActionsRepositoryManager.processingServerAction(context, action, checkActionsRequest);
                if (checkActionsResponse != null && checkActionsResponse.NotFoundedActions != null && checkActionsResponse.NotFoundedActions.size() > 0) {
                    ActionsRepositoryManager.deleteAction(checkActionsResponse, context);

                    // Only records already loaded are refreshed; if none are loaded yet, the next
                    // load goes through findDBActions anyway.
                    final UserRecords userRecords = mViewModel.getUserRecords().getValue();

                    if (userRecords != null && userRecords.history != null) {
                        //есть приемы, которые были загружены ранее, обновлять записи в Recycler

                        final List<ReceptionRecord> result = findDBActions(userRecords);
                        // The same check as in initData: the list is shown only if these records
                        // are still current when the main thread runs the post.
                        new Handler(context.getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (userRecords == mViewModel.getUserRecords().getValue())
                                            updateRVData(result);
                                    }
                                });
                    }
                }
            }
        };

        new Thread(runnable).start();
    }

    @Override
    public void onResume() {
        //работа с регистрацией широковещательных сообщений
        Context context = getContext();
        // getContext is null once the fragment is detached, and then no receiver is registered.
        if (context != null)
            registerBroadcastReceiver(context);
        super.onResume();
    }


    @Override
    public void onPause() {
        Context context = getContext();
        // Mirrors onResume, so the receiver is active only while the fragment is resumed.
        if (context != null)
            unregisterBroadcastReceiver(context);
        super.onPause();
    }

    public void unregisterBroadcastReceiver(Context context) {
        // перед удалением фрагмента, нужно отменить регистрацию receiver
        try {
            // unregisterReceiver throws for a receiver that is not registered; the catch logs it,
            // so onPause still goes on.
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared so that registerBroadcastReceiver does not try to unregister this receiver
        // again.
        receiver = null;
    }

    /**
     * Регистрация приема широковещ. сообщений
     */

    private void registerBroadcastReceiver(final Context context) {
        // Prevents a double registration, which would start two reloads per broadcast.
        if (receiver != null)
            unregisterBroadcastReceiver(context);

        try {
            receiver = new NecessityUpdateReceptionDocuments();
            receiver.setListener(new NecessityUpdateReceptionDocuments.INecessityUpdateReceptionDocumentsListener() {
                @Override
                public void onReceive() {
                    if (mViewModel != null) {
                        // Starts a reload with the context given at registration.
                        mViewModel.startRecordsLoading(context);
                    }
                }
            });
            // From Android 14 (targetSdk 34) a receiver must say whether other apps may reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                context.registerReceiver(receiver, new IntentFilter("ru.jalnezo.reception_record_documents"), Context.RECEIVER_NOT_EXPORTED);
            else
                context.registerReceiver(receiver, new IntentFilter("ru.jalnezo.reception_record_documents"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
