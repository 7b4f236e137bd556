/*
 * Lists notifications from an activity-scoped NotificationViewModel, either for one clinic or,
 * when created without arguments, with the all-clinics flag set. The fragment inflates its view
 * and sets up the RecyclerView. It then observes three LiveData: the loading flag, the full list,
 * which rebuilds the adapter, and a single edited item, which updates one position in the current
 * adapter. On each resume it asks the view model to refresh the notification at its selected
 * index.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.adapters.NotificationsDataRVAdapter;
import ru.jalnezo.simedpatientcommon.core.ILoadingView;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationAppViewModel;
import ru.jalnezo.simedpatientcommon.notifications.NotificationViewModel;

public class ClinicMessagesFragment extends Fragment implements ILoadingView {

    private static final String ARG_CLINIC_ID = "arg_clinicId";

    private NotificationViewModel viewModel;

    private RecyclerView mRcyclerView;
    private View view;
    /**
     * Stays 0 when no arguments were given, and that 0 is still passed to setClinicId.
     */
    private int mClinicId;
    private boolean isAllClinics;

    /**
     * Stores the id in the arguments so it survives fragment recreation; onCreate reads it back.
     */
    public static ClinicMessagesFragment getInstance(int clinicId) {
        ClinicMessagesFragment fragment = new ClinicMessagesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CLINIC_ID, clinicId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAllClinics = true;
        // Non-empty arguments mean a single clinic; a fragment built with the no-argument
        // constructor keeps isAllClinics true.
        if (getArguments() != null && !getArguments().isEmpty()){
            mClinicId = getArguments().getInt(ARG_CLINIC_ID);
            isAllClinics = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_clinic_messages, container, false);

        initUI();
        // initUI comes first because the observers' callbacks use mRcyclerView.
        initObservers();

        return view;
    }

    private void initObservers(){

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Activity scope: one view model is shared by every fragment of this activity, so the
            // clinic id from the most recent setClinicId call applies.
            viewModel = new ViewModelProvider(activity).get(NotificationViewModel.class);
            viewModel.setClinicId(mClinicId);
        }

        viewModel.getLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isLoading) {
                if (isLoading) showLoading();
                else hideLoading();
            }
        });

        viewModel.getnotifications().observe(getViewLifecycleOwner(), new Observer<List<NotificationAppViewModel>>() {
            @Override
            public void onChanged(List<NotificationAppViewModel> notifications) {
                setNotifications(notifications);
            }
        });

        viewModel.getEditedNotification().observe(getViewLifecycleOwner(), new Observer<NotificationViewModel.KeyValue>() {
            @Override
            public void onChanged(NotificationViewModel.KeyValue pair) {
                // The pair carries the adapter position as key and the replacement model as value;
                // a null pair is skipped.
                if (pair != null)
                    updateNotificationAtPosition((Integer)pair.key, (NotificationAppViewModel)pair.value);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // viewModel stays null only if no activity was attached when onCreateView ran.
        if (viewModel == null)
            initObservers();
        viewModel.UpdateAtSelectedNotificationIndex(getContext());
    }

    private void initUI(){
        mRcyclerView = view.findViewById(R.id.comm_clinicMessages_reciclerView);
        mRcyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    //region Методы управления
    public void setNotifications(List<NotificationAppViewModel> notifications) {

        // A null list is shown as empty rather than skipped, so the old items disappear.
        if (notifications == null)
            notifications = new ArrayList<>();

        // A new adapter on each update, so updateNotificationAtPosition always works on the latest
        // list.
        NotificationsDataRVAdapter adapter = new NotificationsDataRVAdapter(view.getContext(), notifications);
        mRcyclerView.setAdapter(adapter);
        // разделитель добавляется один раз, иначе при каждом обновлении они накапливаются
        if (mRcyclerView.getItemDecorationCount() == 0) {
            DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
            mRcyclerView.addItemDecoration(divider);
        }
    }

    public void updateNotificationAtPosition(int position, NotificationAppViewModel model){
        // Skipped before the first list arrives, while no adapter is set yet.
        if (mRcyclerView != null && mRcyclerView.getAdapter() instanceof NotificationsDataRVAdapter)
            ((NotificationsDataRVAdapter) mRcyclerView.getAdapter()).updateNotification(position, model);
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }
    //endregion
}
