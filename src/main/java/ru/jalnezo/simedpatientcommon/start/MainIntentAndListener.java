/*
 * Runs the main screen: a toolbar and drawer bound to a navigation controller, plus a content
 * container whose fragments are swapped through ChangeFragment. On creation it sets up the map
 * library and builds the UI. For the current user it schedules a background message poll,
 * cancelling and recreating it if one already runs. On a fresh launch with intent extras it opens
 * the screen those extras point to. A back-stack listener keeps the top fragment's class name so
 * the back handler can reset the reception-record selections of the step being left, and drawer
 * selections navigate through the controller while clearing that fragment back stack.
 */
package ru.jalnezo.simedpatientcommon.start;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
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
import com.yandex.mapkit.MapKitFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.jalnezo.simedpatientcommon.CustomPinActivity;
import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.IMainActivity;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRListFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordDescriptionFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.IRecordChainListener;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionFragments;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.ProblemsViewModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.list.ProblemsFragment;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages.ProblemMessagesFragment;
import ru.jalnezo.simedpatientcommon.core.ApplicationNotificationType;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.StartIntentAndFinishListener;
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

/**
 * Serves as the host for the fragment-changing, record-chain, main-activity, drawer and
 * start-and-finish callbacks, so fragments drive screen changes through these methods and not
 * through their own managers.
 */
public class MainIntentAndListener extends PinCompatActivity
        implements IFragmentChangingObserver, IRecordChainListener,
        IMainActivity, NavigationView.OnNavigationItemSelectedListener, StartIntentAndFinishListener  {

    /**
     * Also used as the back-stack entry name for every screen opened by showTargetView.
     */
    private final  String TAG = "MainActivity";

    /**
     * Activity-scoped view model shared with the reception record fragments; onBackPressed clears
     * its selections and onRecordChainSuccess reads it to choose the next step.
     */
    private ReceptionRecordViewModel receptionViewModel;

    private NavController navController;
    private AppBarConfiguration mAppBarConfiguration;
    private FragmentManager fragmentManager;
    /**
     * Set by clickClose on a first exit press and cleared by a runnable posted 2000 ms later.
     */
    private boolean doubleBackToExitPressedOnce = false;

    /**
     * Null until the back stack first changes, which is why onBackPressed checks it with
     * TextUtils.isEmpty before the switch.
     */
    private String currentFragment;

    private String targetViewId;
    private ApplicationNotificationType targetViewType;
    /**
     * Filled from the clinic_id extra, but showTargetView reloads it from DataPathDefault before
     * building any screen, so the screens use the stored value.
     */
    private int targetClinicId;

    private String barcode;
    private String documentId;

    private NavigationView navigationView;
    private ImageView mIvNotifications;
    private UnreadMessagesViewModel unreadMessagesViewModel;

    private ApplicationDataManager manager;

    public static final String ARG_CLIENT_CARD = "clinicCard";
    /**
     * Key read by readMainActivityExtras into documentId, which the DocumentForReview branch tries
     * first as a reception id.
     */
    public static final String ARG_DOC_ID = "DOC_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The API key is set before initialize, as the map library requires; both run before the
        // layout with its views is inflated.
        MapKitFactory.setApiKey(getString(R.string.yandex_map_key));
        MapKitFactory.initialize(this);

        setContentView(R.layout.activity_main);
        Bundle extras = getIntent().getExtras();


        // Must follow setContentView because it looks up views; it also assigns navController,
        // which onBackPressed and onNavigationItemSelected rely on.
        initUI();

        // The user is loaded from the database first; with no current user no poll is scheduled.
        UserDataModel currentUser =  UserDataManager.getInstance(this).LoadFromDB().getCurrentUser();
        if (currentUser != null) {

            // Request for only new messages; the clinic id is fetched before the barcode because
            // the barcode lookup is keyed by clinic id and patient id.
            GetMessagesRequest request = new GetMessagesRequest();
            request.onlyNew = true;
            request.messageType = 0;
            request.phone = currentUser.Phone;

            request.medorgId = ClinicDataManager.getInstance(this)
                    .getApplicationClinicId();
            request.barcode =  UserDataManager.getInstance(this)
                    .getBarcodeObserver(request.medorgId, currentUser.PatientId);

            // Both branches end with a newly created alarm for this request; the already-started
            // branch cancels the existing one first.
            if (!BackgroundAlarmManagerCreator.isStarted(this, request))
                BackgroundAlarmManagerCreator.createBackgroundHttpAlarmManager(getApplicationContext(), request);
            else {
                ToastMaster.Debug(this, "MessagesAlarmMAnager уже запущен");
                BackgroundAlarmManagerCreator.cancel(this, request);

                BackgroundAlarmManagerCreator.createBackgroundHttpAlarmManager(getApplicationContext(), request);
            }
        }

        if (savedInstanceState != null) {
            System.out.println();
        }
        // Extras are present when the activity is launched with target data. showTargetView reads
        // only the fields that readMainActivityExtras fills. A recreated activity keeps the screens
        // restored with its back stack.
        if (extras != null && savedInstanceState == null) {
            readMainActivityExtras(extras);
            showTargetView();
        }

        requestPermission();
    }

    private void requestPermission(){
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
    }

    /**
     * Dispatches on targetViewType; every branch pushes its screen onto the back stack under TAG,
     * and a null or unmatched type opens nothing.
     */
    private void showTargetView() {
        targetClinicId = DataPathDefault.clinicIdLoadFromXml(this);
        if (targetViewType == ApplicationNotificationType.SiMedMobileProblem) {
            // A target_id of "42" opens the messages of problem 42; a non-numeric or null id makes
            // parseInt throw NumberFormatException, and the problems list opens instead.
            try {
                int problemId = Integer.parseInt(targetViewId);
                ProblemMessagesFragment frg = ProblemMessagesFragment.newInstance(
                        targetClinicId,
                        problemId);
                ChangeFragment(frg, TAG, true);
            } catch (NumberFormatException e) {
                ChangeFragment(ProblemsFragment.newInstance(targetClinicId, 0),
                        TAG, true);
            }
        } else if (targetViewType == ApplicationNotificationType.reception_record) {

            // Opens the reception records list with both arguments zero, ignoring targetViewId.
            ReceptionRecordsFragment receptionFrag = ReceptionRecordsFragment.newInstance(0, 0);
            ChangeFragment(receptionFrag, TAG, true);

        } else if (targetViewType == ApplicationNotificationType.emr_documents) {
            ChangeFragment(EMRListFragment.newInstance(), TAG, true);
        } else if (targetViewType == ApplicationNotificationType.notification) {

            // Any exception is caught here: a non-numeric id, a failing lookup, or a null lookup
            // result whose notificationId access throws all fall back to the notifications list.
            MessageDBRepository repository = new MessageDBRepository();
            try {
                int messageId = Integer.parseInt(targetViewId);
                ChangeFragment(
                        ApplicationDataManager.CommonApplicationFragments.GetNotificationFragment(
                                repository.GetNotificationRemoteMessage(getApplicationContext(), messageId).notificationId
                        ), TAG, true
                );
            } catch (Exception e) {
                ChangeFragment(NotificationsFragment.getInstance(), TAG, true);
            }

        } else if (targetViewType == ApplicationNotificationType.DocumentForReview) {
            try {
                // The doc id extra is tried as the reception id first, then a numeric target_id.
                int receptionId = Integer.parseInt(documentId);

                // The reception id came from the doc id extra; a null or non-numeric value throws
                // and falls into the catch below.
                ReceptionRecordDescriptionFragment.preLoadWithDialog(this,
                        receptionId, barcode);
            } catch (Exception e) {
                // The digit check keeps the second parseInt from throwing inside the catch; for
                // example "123" opens reception 123, while "12a" or null opens nothing.
                if (targetViewId != null && targetViewId.matches("\\d+"))
                    ReceptionRecordDescriptionFragment.preLoadAndStart(this,
                        Integer.parseInt(targetViewId), barcode);
            }
        }
    }

    /**
     * Each field is overwritten only when its key is present, so absent keys keep their defaults;
     * a non-numeric clinic_id makes parseInt throw, and nothing here catches it.
     */
    protected void readMainActivityExtras(Bundle extras) {
        String type = extras.getString("target_type");
        String localViewId = extras.getString("target_id");
        String clinicId = extras.getString("clinic_id");
        String clientCard = extras.getString("clientCard");
        String docId = extras.getString(ARG_DOC_ID);

        Log.i(TAG, "readMainActivityExtras " + type + " " + localViewId);

        if (type != null) {
            targetViewType = ApplicationNotificationType.getValue(type);
        }
        if (localViewId != null) {
            targetViewId = localViewId;
        }
        if (clinicId != null) {
            targetClinicId = Integer.parseInt(clinicId);
        }
        if (clientCard !=null) {
            barcode = clientCard;
        }
        if (docId !=null) {
            documentId = docId;
        }
    }

    /**
     * Opens pin creation with request code 11, the same code the other pin-creation path in this
     * class uses.
     */
    public void openPinCreation() {
        Intent i = new Intent(this, CustomPinActivity.class);
        i.putExtra("type", AppLock.ENABLE_PINLOCK);
        startActivityForResult(i, 11);
    }
    private void initUI() {


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
       DrawerLayout drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        // These destinations count as top level, so the toolbar shows the drawer toggle there and
        // an up arrow elsewhere; setOpenableLayout links that toggle to the drawer.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_workers, R.id.nav_clinic_doctors, R.id.nav_card,
                R.id.nav_records, R.id.nav_profile, R.id.nav_clinic_messages,
                R.id.nav_problem, R.id.nav_medical_data, R.id.nav_problem_menu)
                .setOpenableLayout(drawer)
                .build();

        // The inline assignment stores the controller in the field while wiring it to the action
        // bar.
        NavigationUI.setupActionBarWithNavController(
                this, (navController =
                Navigation.findNavController(this, R.id.nav_host_fragment)),
                mAppBarConfiguration);

        mIvNotifications = findViewById(R.id.iv_notification);
        mIvNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The notifications screen is pushed with the name "NotificationsFragment", so
                // back returns to the previous screen.
                ChangeFragment(NotificationsFragment.getInstance(),
                        "NotificationsFragment", true);
            }
        });

        receptionViewModel = new ViewModelProvider(this).get(ReceptionRecordViewModel.class);

        fragmentManager = getSupportFragmentManager();
        // Runs after pushes and pops alike and takes the last fragment in the manager's list as
        // the screen now showing, whose simple class name onBackPressed matches.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                List<Fragment> fragments = fragmentManager.getFragments();
                Fragment frg = fragments.get(fragments.size() - 1);
                currentFragment = frg.getClass().getSimpleName();
            }
        });

        unreadMessagesViewModel = new ViewModelProvider(this).get(UnreadMessagesViewModel.class);
        // Switches the bell icon on every count change: any count above zero shows the unread
        // icon, zero shows the plain one.
        unreadMessagesViewModel.getUnreadMessagesCount().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer unreadMessagesCount) {
                if (unreadMessagesCount > 0)
                    mIvNotifications.setImageDrawable(getResources().getDrawable(R.drawable.ic_unread_notify, null));
                else
                    mIvNotifications.setImageDrawable(getResources().getDrawable(R.drawable.ic_notify, null));
            }
        });

        // Asks for an initial count so the observer receives a value at start-up.
        unreadMessagesViewModel.updateUnreadMessagesCount(this);

        updateApplicationMessages();
    }

    /**
     * Starts an HTTP load of all messages (onlyNew false), unlike the new-only poll in onCreate.
     * It is called from initUI, so it runs before onCreate's LoadFromDB and reads the current user
     * without loading first.
     */
    private void updateApplicationMessages() {
        UserDataModel currentUser = UserDataManager.getInstance(this).getCurrentUser();
        if (currentUser != null) {
            MessageRepositoryManager messageRepositoryManager = new MessageRepositoryManager();
            GetMessagesRequest request = new GetMessagesRequest();
            request.onlyNew = false;
            request.messageType = 0;
            request.phone = currentUser.Phone;
            request.medorgId = ClinicDataManager.getInstance(this).getApplicationClinicId();
            request.barcode = UserDataManager.getInstance(this).getBarcodeObserver(
                    request.medorgId, currentUser.PatientId);
            messageRepositoryManager.startHttpLoading(this, request);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Opens pin creation only when the lock manager reports no passcode set, using request code
     * 11.
     */
    private void checkPinCreationAndInitializeIfNotExist(){
        if (!LockManager.getInstance().getAppLock().isPasscodeSet()) {
            Intent i = new Intent(this, CustomPinActivity.class);
            i.putExtra("type", AppLock.ENABLE_PINLOCK);
            startActivityForResult(i, 11);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // At a top-level destination with the drawer configured, navigateUp opens the drawer;
        // otherwise it moves up. When neither is handled, the base class gets the event.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {

        // Three cases: entries on the fragment back stack are popped after resetting selections,
        // the full-screen map is popped from the navigation controller, and anything else goes to
        // the double-press exit.
        int count = getSupportFragmentManager().getBackStackEntryCount();

        if (count > 0) {
            // Reset the reception record selections of the step being left
            if (!TextUtils.isEmpty(currentFragment))
                switch (currentFragment) {
                    case "WorkerSelectionFragment":
                        receptionViewModel.setSelectedWorker(null);
                        break;
                    case "ServiceSelectionFragment":
                        receptionViewModel.setSelectedServices(new ArrayList<>());
                        receptionViewModel.setNoServicesFlag(false);
                        break;
                    case "DoctorSelectionFragment":
                        receptionViewModel.setSelectedDoctor(null);
                        // The doctor id is reset to -1 along with clearing the selected doctor, so
                        // both describe an unselected state.
                        receptionViewModel.setDoctorId(-1);
                        break;
                    case "DateTimeSelectionFragment":
                        receptionViewModel.setSelectedReceptionDate("");
                        receptionViewModel.setSelectedTimeList(new ArrayList<>());
                        break;
                    // Leaving a problem's messages makes the shared problems view model reload
                    // problems for the already selected user.
                    case "ProblemMessagesFragment":
                        new ViewModelProvider(this).get(ProblemsViewModel.class)
                                .updateProblemsWithAlreadySelectedUser(this);
                        break;
                }

            // The reset must come before this pop, while currentFragment still names the screen
            // being left.
            super.onBackPressed();
        } else if (navController.getCurrentDestination().getId() == R.id.yandexMapFullFragment) {
            navController.popBackStack();
        } else
            clickClose();
    }

    /**
     * First press sets the flag and shows a toast; a second press before the posted runnable
     * clears it goes to the base back handler. For example, presses at 0 s and 1.5 s exit, while
     * presses at 0 s and 2.5 s just show the toast twice.
     */
    private void clickClose() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Нажмите еще раз для выхода", Toast.LENGTH_SHORT).show();

        // Handler with no looper argument binds to the calling thread's looper, here the main
        // thread, so the flag is reset on the same thread that reads it.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }
    @Override
    public void goToMainFragment() {

        // Pops up to and including the bottom entry, found by its id: entry names are the tags
        // passed to ChangeFragment, and several entries can share one.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            int id = fragmentManager.getBackStackEntryAt(0).getId();
            fragmentManager.popBackStack(id,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void ChangeFragment(Fragment targetFragment, String tag, boolean isAddToBackStack) {
        replaceMainFragment(targetFragment, tag, isAddToBackStack);
    }

    @Override
    public void StartActivity(Class targetClass, Map<String, String> extras) {
        Intent intent = new Intent(this, targetClass);
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        startActivity(intent);
    }

    @Override
    public void ShowDialog(DialogFragment dialogFragment, String tag) {
        dialogFragment.show(getSupportFragmentManager(), tag);
    }

    @Override
    public void startActivityFinish(Class targetClass) {
        startActivity(new Intent(this, targetClass));
        finish();
    }
    /**
     * Replaces the contents of the nav host container directly, outside the navigation controller;
     * tag names the back-stack entry, not the fragment. Any exception, such as the
     * IllegalStateException commit throws after state is saved, is only logged under tag.
     */
    protected void replaceMainFragment(Fragment targetFragment, String tag, boolean isAddToBackStack) {

        try {
            if (!isAddToBackStack)
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.nav_host_fragment, targetFragment)
                        .commit();
            else
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.nav_host_fragment, targetFragment)
                        .addToBackStack(tag)
                        .commit();
        }catch (Exception e) {
            Log.e(tag, e.toString());
        }
    }

    @Override
    public void onRecordChainSuccess(String source) {
        ReceptionRecordViewModel receptionViewModel =
                new ViewModelProvider(this).get(ReceptionRecordViewModel.class);
        Fragment frg = ReceptionFragments.getReceptionFragment(receptionViewModel);
        ChangeFragment(frg, source, true);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        NavOptions.Builder navigationOptionsBuilder = new NavOptions.Builder()
                .setLaunchSingleTop(true)
                .setEnterAnim(R.anim.nav_default_enter_anim)
                .setExitAnim(R.anim.nav_default_exit_anim)
                .setPopEnterAnim(R.anim.nav_default_pop_enter_anim)
                .setPopExitAnim(R.anim.nav_default_pop_exit_anim);

        NavOptions navigationOptions = navigationOptionsBuilder.build();

        navController.navigate(item.getItemId(), null, navigationOptions);

        item.setChecked(true);
        // popBackStack is asynchronous, so the count stays the same during the loop and one pop is
        // queued per entry; with three entries, three pops clear the stack the drawer destination
        // now covers.
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            getSupportFragmentManager().popBackStack();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Returning true marks the item as handled so the drawer keeps it selected.
        return true;
    }
}
