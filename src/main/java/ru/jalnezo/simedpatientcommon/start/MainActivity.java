/*
 * Hosts the app's main screen: a toolbar, a navigation drawer wired to a Navigation component
 * host, and a notifications icon that shows an unread variant while the unread count is above
 * zero. On creation it builds the UI and schedules background message polling for the current
 * user. On a fresh start with intent extras, it then opens the screen named by target_type and
 * target_id. Screens opened through ChangeFragment replace the nav host's content with fragment
 * transactions. A back stack listener records the top fragment's class name, so onBackPressed can
 * clear the matching choice in the shared reception ViewModel before going back. With an empty
 * back stack, back must be pressed twice within two seconds to leave.
 */
package ru.jalnezo.simedpatientcommon.start;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.jalnezo.simedpatientcommon.CustomPinActivity;
import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.IMainActivity;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRListFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.IRecordChainListener;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionFragments;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.ProblemsViewModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.list.ProblemsFragment;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages.ProblemMessagesFragment;
import ru.jalnezo.simedpatientcommon.core.ApplicationTargetViewType;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ClinicDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.notifications.NotificationsFragment;
import ru.jalnezo.simedpatientcommon.notifications.UnreadMessagesViewModel;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequest;
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageDBRepository;
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageRepositoryManager;
import ru.jalnezo.simedpatientcommon.notifications.service.BackgroundAlarmManagerCreator;

import senatorov.roman.simedpatient_security.PinCompatActivity;
import senatorov.roman.simedpatient_security.managers.AppLock;
import senatorov.roman.simedpatient_security.managers.LockManager;

public class MainActivity extends PinCompatActivity implements IFragmentChangingObserver, IRecordChainListener, IMainActivity, NavigationView.OnNavigationItemSelectedListener {
    private final String TAG = "MainActivity";
    private ApplicationDataManager manager;
    /**
     * Set from the target_type extra. It stays null when that extra is missing or its code is
     * unmapped, and showTargetView then opens nothing.
     */
    private ApplicationTargetViewType targetViewType;
    /**
     * Raw target_id text, parsed to an int only for the problem and notification targets.
     */
    private String targetViewId;
    private int targetClinicId;
    private ImageView mIvNotifications;
    private FragmentManager fragmentManager;

    private AppBarConfiguration mAppBarConfiguration;
    private NavController navController;

    private NavigationView navigationView;
    private ReceptionRecordViewModel receptionViewModel;
    /**
     * Simple class name of the last fragment the fragment manager lists, refreshed on every back
     * stack change and read by onBackPressed.
     */
    private String currentFragment;

    private UnreadMessagesViewModel unreadMessagesViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Bundle extras = getIntent().getExtras();
        initUI();

        UserDataModel currentUserModel = UserDataManager.getInstance(this).LoadFromDB().getCurrentUser();

        if (currentUserModel != null) {

            // Polling asks only for new messages, while updateApplicationMessages loads all of
            // them once.
            GetMessagesRequest getMessagesRequest = new GetMessagesRequest();
            getMessagesRequest.onlyNew = true;
            getMessagesRequest.messageType = 0;
            getMessagesRequest.phone = currentUserModel.Phone;
            getMessagesRequest.medorgId = ClinicDataManager.getInstance(this).getApplicationClinicId();
            getMessagesRequest.barcode = UserDataManager.getInstance(this).getBarcodeObserver(getMessagesRequest.medorgId, currentUserModel.PatientId);

            // When an alarm for this request is already running, it is cancelled and created
            // again, so in both branches the alarm ends up built from the current request.
            if (!BackgroundAlarmManagerCreator.isStarted(this, getMessagesRequest)) {
                BackgroundAlarmManagerCreator.createBackgroundHttpAlarmManager(getApplicationContext(), getMessagesRequest);
            } else {
                ToastMaster.Debug(this, "MessagesAlarmMAnager уже запущен");
                BackgroundAlarmManagerCreator.cancel(this, getMessagesRequest);
                BackgroundAlarmManagerCreator.createBackgroundHttpAlarmManager(getApplicationContext(), getMessagesRequest);
            }
        }
        if (savedInstanceState != null) {
            System.out.println();
        }
        // Runs after initUI, so the fragment manager and nav host exist before a target screen
        // opens. Without extras, or when recreated with its screens restored, whatever the nav
        // host shows stays.
        if (extras != null && savedInstanceState == null) {
            readMainActivityExtras(extras);
            showTargetView();
        }
    }

    /**
     * Opens the target screen for targetViewType and puts it on the back stack under TAG. The
     * types unknown and Action, and a null type, open nothing.
     */
    private void showTargetView() {
        targetClinicId = DataPathDefault.clinicIdLoadFromXml(MainActivity.this);
        if (targetViewType == ApplicationTargetViewType.SiMedMobileProblem) {
            int targetViewIdAsInt;
            // A target_id that isn't an integer, including a missing one, throws here, and the
            // code falls back to the problem list with 0 as its second argument.
            try {
                targetViewIdAsInt = Integer.parseInt(targetViewId);
                ChangeFragment(ProblemMessagesFragment.newInstance(targetClinicId, targetViewIdAsInt), TAG, true);
            } catch (NumberFormatException e) {
                ChangeFragment(ProblemsFragment.newInstance(targetClinicId, 0), TAG, true);
            }
        } else if (targetViewType == ApplicationTargetViewType.reception_record) {
            ChangeFragment(ReceptionRecordsFragment.newInstance(0, 0), TAG, true);
        } else if (targetViewType == ApplicationTargetViewType.emr_documents) {
            ChangeFragment(EMRListFragment.newInstance(), TAG, true);
        } else if (targetViewType == ApplicationTargetViewType.notification) {
            Fragment fragment;
            MessageDBRepository messageDBRepository = new MessageDBRepository();
            int notificationId = 0;
            // The id names a stored message, and that message's notificationId picks the fragment.
            // Any exception on the way, such as a non-numeric id, falls back to the full
            // notifications list.
            try {
                notificationId = Integer.parseInt(targetViewId);
                int notificationFragmentId = messageDBRepository.GetNotificationRemoteMessage(getApplicationContext(), notificationId).notificationId;
                fragment = ApplicationDataManager.CommonApplicationFragments.GetNotificationFragment(notificationFragmentId);
                ChangeFragment(fragment, TAG, true);
            } catch (Exception e) {
                ChangeFragment(NotificationsFragment.getInstance(), TAG, true);
            }

        }
    }

    /**
     * Reads three string extras, and each missing one leaves its field as it was. A clinic_id that
     * isn't an integer throws NumberFormatException out of this method. For example, target_type
     * "1" with no target_id sets reception_record and keeps targetViewId null.
     */
    protected void readMainActivityExtras(Bundle extras) {
       String targetViewTypeBundleValue =  extras.getString("target_type");
       String targetViewIdBundleValue = extras.getString("target_id");
       String clinicIdBundleValue = extras.getString("clinic_id");
       Log.i(TAG,"readMainActivityExtras " + targetViewTypeBundleValue + " " + targetViewIdBundleValue);
        if (targetViewTypeBundleValue != null)
            targetViewType = ApplicationTargetViewType.getValue(targetViewTypeBundleValue);
        if (targetViewIdBundleValue != null)
            targetViewId = targetViewIdBundleValue;

        if (clinicIdBundleValue != null)
            targetClinicId = Integer.parseInt(clinicIdBundleValue);

    }


    /**
     * Opens the PIN screen in enable mode, and its result comes back with request code 11.
     */
    public void openPinCreation() {
        Intent intent = new Intent(this, CustomPinActivity.class);
        intent.putExtra("type", AppLock.ENABLE_PINLOCK);
        startActivityForResult(intent, 11);
    }


    /**
     * Must run after setContentView, since every view and the nav host are looked up in
     * activity_main. Also starts an unread count refresh and a one-time load of all messages.
     */
    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Destinations listed here are top level: on them the toolbar shows the drawer button
        // instead of an up arrow.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_workers, R.id.nav_clinic_doctors,
                R.id.nav_card, R.id.nav_records, R.id.nav_profile, R.id.nav_clinic_messages, R.id.nav_problem,
                R.id.nav_medical_data, R.id.nav_problem_menu)
                .setDrawerLayout(drawer)
                .build();
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);


        mIvNotifications = findViewById(R.id.iv_notification);
        mIvNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChangeFragment(NotificationsFragment.getInstance(), "NotificationsFragment", true);
            }
        });

        receptionViewModel = new ViewModelProvider(this).get(ReceptionRecordViewModel.class);

        fragmentManager = getSupportFragmentManager();
        // Every push or pop refreshes currentFragment, which onBackPressed uses to pick the
        // reception choice to reset.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                List<Fragment> fragments = fragmentManager.getFragments();
                // The last fragment in the manager's list is taken as the one on top.
                Fragment currentFragment = fragments.get(fragments.size() - 1);
                MainActivity.this.currentFragment = currentFragment.getClass().getSimpleName();
            }
        });

        unreadMessagesViewModel= new ViewModelProvider(this).get(UnreadMessagesViewModel.class);

        unreadMessagesViewModel.getUnreadMessagesCount().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer unreadMessagesCount) {

                // Only a count above zero shows the unread icon; zero shows the plain one.
                if (unreadMessagesCount > 0) {
                    mIvNotifications.setImageDrawable(getResources().getDrawable(R.drawable.ic_unread_notify,null));
                } else  {
                    mIvNotifications.setImageDrawable(getResources().getDrawable(R.drawable.ic_notify,null));
                }

            }
        });
        // Asks for a fresh count at once, so the observer above sets the icon at startup.
        unreadMessagesViewModel.updateUnreadMessagesCount(this);
        updateApplicationMessages();
    }

    /**
     * Loads all of the user's messages (onlyNew false) once through MessageRepositoryManager,
     * using the same phone, clinic and barcode as the polling request. With no current user,
     * nothing is requested.
     */
    private void updateApplicationMessages() {
        UserDataModel currentUserModel = UserDataManager.getInstance(this).getCurrentUser();

        if (currentUserModel != null) {
            MessageRepositoryManager messageRepositoryManager = new MessageRepositoryManager();
            GetMessagesRequest getMessagesRequest = new GetMessagesRequest();
            getMessagesRequest.onlyNew = false;
            getMessagesRequest.messageType = 0;
            getMessagesRequest.phone = currentUserModel.Phone;
            getMessagesRequest.medorgId = ClinicDataManager.getInstance(this).getApplicationClinicId();
            getMessagesRequest.barcode = UserDataManager.getInstance(this).getBarcodeObserver(getMessagesRequest.medorgId, currentUserModel.PatientId);
            messageRepositoryManager.startHttpLoading(this, getMessagesRequest);

        }

    }

    @Override
    protected void onResume() {

        super.onResume();
    }


    /**
     * Opens PIN creation only when no passcode is set yet, with the same request code as
     * openPinCreation.
     */
    private void checkPinCreationAndInitializeIfNotExist() {
        if (!LockManager.getInstance().getAppLock().isPasscodeSet()) {
            Intent intent = new Intent(this, CustomPinActivity.class);
            intent.putExtra("type", AppLock.ENABLE_PINLOCK);
            startActivityForResult(intent, 11);
        }
    }


    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Tries to navigate up in the nav graph first; the default handling runs only when that
        // fails.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }


    /**
     * With entries on the back stack, it resets the reception choice made on the screen being
     * left, so the previous step starts from an empty choice, and then pops. For example, leaving
     * DoctorSelectionFragment clears the selected doctor and sets the doctor id to -1. With an
     * empty stack, the double-press exit check runs instead.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            if (!TextUtils.isEmpty(currentFragment)) {
                switch (currentFragment) {
                    case "DateTimeSelectionFragment":
                        receptionViewModel.setSelectedReceptionDate("");
                        receptionViewModel.setSelectedTimeList(new ArrayList<>());
                        break;
                    case "DoctorSelectionFragment":
                         receptionViewModel.setSelectedDoctor(null);
                         receptionViewModel.setDoctorId(-1);
                        break;
                    case "WorkerSelectionFragment":
                        receptionViewModel.setSelectedWorker(null);
                        break;
                    case "ServiceSelectionFragment":
                        receptionViewModel.setSelectedServices(new ArrayList<>());
                        receptionViewModel.setNoServicesFlag(false);
                        break;
                    case "ProblemMessagesFragment":
                        // Leaving a problem's messages reloads the problem list for the user
                        // already selected.
                        ProblemsViewModel problemsViewModel = new ViewModelProvider(this)
                                .get(ProblemsViewModel.class);
                        problemsViewModel.updateProblemsWithAlreadySelectedUser(this);
                    default:
                        break;
                }
            }
            super.onBackPressed();
        } else {
            clickClose();
        }
    }

    /**
     * True for two seconds after the first back press on an empty stack.
     */
    private boolean doubleBackToExitPressedOnce = false;

    /**
     * The first press sets the flag, shows a hint and posts a reset for 2000 ms later; a second
     * press inside that window finishes through the default back handling. For example, presses at
     * 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms only show the hint again.
     */
    private void clickClose() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Нажмите еще раз для выхода", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    public void goToMainFragment() {
        // Pops back to the bottom entry's id, including it, which empties the back stack whatever
        // tags the entries share. Does nothing when the stack is empty.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            int fragId = fragmentManager.getBackStackEntryAt(0).getId();
            fragmentManager.popBackStackImmediate(fragId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void ChangeFragment(Fragment fragment, String tag, boolean addToBackStack) {
        replaceMainFragment(fragment, tag, addToBackStack);
    }

    @Override
    public void StartActivity(Class destinationActivity,  Map<String, String> additionalData) {

        Intent intent = new Intent(MainActivity.this,destinationActivity);
        if(additionalData!=null) {
            for (Map.Entry<String ,String> item: additionalData.entrySet()){
                intent.putExtra(item.getKey(),item.getValue());
            }
        }
        startActivity(intent);

    }

    @Override
    public void ShowDialog(DialogFragment fragment, String tag) {
        // Shown through the activity's own fragment manager under the given tag.
        fragment.show(getSupportFragmentManager(), tag);
    }


    /**
     * Replaces the nav host's content. With addToBackStack false no back entry is made, so back
     * can't return to the screen that was replaced. Any exception from the transaction is caught
     * and dropped, leaving the current screen as it was.
     */
    protected void replaceMainFragment(Fragment fragment, String tag, boolean addToBackStack) {
        try {
            if (!addToBackStack) {
                getSupportFragmentManager().beginTransaction().replace(R.id.nav_host_fragment, fragment).commit();
            } else {
                // The tag names the back stack entry; goToMainFragment finds the bottom one by its id.
                getSupportFragmentManager().beginTransaction().replace(R.id.nav_host_fragment, fragment).addToBackStack(tag).commit();
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void onRecordChainSuccess(String tag) {
        // The ViewModel comes from the activity's provider, so it is the same instance
        // receptionViewModel holds, and ReceptionFragments chooses the fragment from it.
        ChangeFragment(ReceptionFragments.getReceptionFragment(new ViewModelProvider(this).get(ReceptionRecordViewModel.class)), tag, true);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Single-top stops a second tap on the current destination from stacking a copy of it.
        navController.navigate(item.getItemId(), null, new NavOptions.Builder() // параметр ID
                .setLaunchSingleTop(true) //анимация при смене фрагмента
                .setEnterAnim(R.anim.nav_default_enter_anim)
                .setExitAnim(R.anim.nav_default_exit_anim)
                .setPopEnterAnim(R.anim.nav_default_pop_enter_anim)
                .setPopExitAnim(R.anim.nav_default_pop_exit_anim) //anim_1 - анимация
                //вхождения нового фрагмента
                //anim_2 - анимация исхода нового фрагмента
                // anim_3 - анимация вхождения вызываемого из backstack фрагмента
                // anim_4 - анимация исхода фрагмента который вызван из стeка
                .build());
        item.setChecked(true);
        //если было нажатие на кнопку, то закрываем весь бэкстэк
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            getSupportFragmentManager().popBackStack();
        }
        //закрыие бурегра
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }
}
