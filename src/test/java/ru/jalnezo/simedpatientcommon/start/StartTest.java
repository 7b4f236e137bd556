/*
 * Robolectric tests of the start flow, from SplashActivity into StartActivity. They cover phone
 * confirmation with a code from the clinic test server, the welcome screen leading to
 * MainIntentAndListener, and PIN creation. They also cover the AuthorizationCheckerService that
 * finishes registration at the clinic, forgotten password, the PIN lock after inactivity, and
 * failures without a server. The helpers build on each other: launch opens splash then start and
 * waits for a first screen; askCode fills in the phone and waits for the code sheet; signInByPhone
 * confirms the code; continueToMain leaves for the main screen; runChecker drives the service by
 * hand. Started activities come from a queue that next and pinScreen consume, so each test drains
 * intents in the order they were started.
 */
package ru.jalnezo.simedpatientcommon.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;

import java.net.ServerSocket;
import java.time.Duration;

import ru.jalnezo.simedpatientcommon.AppTest;
import ru.jalnezo.simedpatientcommon.CustomPinActivity;
import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationManager;
import ru.jalnezo.simedpatientcommon.authorization.accountManager.CommonPhoneGetMessageFragment;
import ru.jalnezo.simedpatientcommon.authorization.v2.AuthorizationCheckerService;
import ru.jalnezo.simedpatientcommon.clinics.authentication.PrivateFragment;
import ru.jalnezo.simedpatientcommon.confirmationPhone.ConfirmationViewModel;
import ru.jalnezo.simedpatientcommon.confirmationPhone.ConfirmationViewModel.ForgotPasswordState;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.start.authorizationChain.PhoneConfirmationFragment;
import ru.jalnezo.simedpatientcommon.start.authorizationChain.WelcomeFragment;
import senatorov.roman.simedpatient_security.managers.LockManager;

public class StartTest extends AppTest {

    /**
     * The digits-only form of the phone. signInByPhone types it formatted as "+7 (999) 555-00-11",
     * yet the stored user and the server account are both expected to hold these digits.
     */
    private static final String NEW_PHONE = "79995550011";

    private StartActivity launch() {
        return launch(new Intent());
    }

    private StartActivity launch(Intent intent) {
        StartActivity start = open(intent);
        // Either the phone field (phone screen) or the continue button (welcome screen of a user
        // already signed in) counts as loaded.
        waitFor(() -> start.findViewById(R.id.et_phone) != null || start.findViewById(R.id.btn_continue) != null);
        return start;
    }

    private static StartActivity open(Intent intent) {
        // The splash is set up with the caller's intent, and the intent it starts is checked to
        // target StartActivity and then used to build it. Extras such as target_type therefore
        // pass through the splash.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        return Robolectric.buildActivity(StartActivity.class, next(splash, StartActivity.class)).setup().get();
    }

    private static Intent next(Activity from, Class<?> expected) {
        // Each call takes one intent off the shadow's queue of started activities, so a test that
        // expects the main screen must first drop any PIN screen intent started before it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The private-access chain's screen: inside PrivateFragment, or put in its place after sign-in. */
    private static Fragment screen(FragmentActivity start) {
        Fragment f = start.getSupportFragmentManager().findFragmentById(R.id.start_frame);
        return f instanceof PrivateFragment ? f.getChildFragmentManager().findFragmentById(R.id.private_frame) : f;
    }

    /** Types the phone, asks for the code and waits for the code sheet with the server's code. */
    private CommonPhoneGetMessageFragment askCode(StartActivity start, String phone) {
        ((EditText) start.findViewById(R.id.et_phone)).setText(phone);
        start.findViewById(R.id.btn_get_code).performClick();
        Fragment phoneScreen = screen(start);
        // The sheet must be attached and have a view, and its code field must hold 4 characters.
        // The server returns a 4-digit code (a "%04d" format of 0..9999), which shows up in that
        // field without being typed. phoneScreen is captured once, before the wait.
        waitFor(() -> sheet(phoneScreen) != null && sheet(phoneScreen).getView() != null
                && code(sheet(phoneScreen)).length() == 4);
        return sheet(phoneScreen);
    }

    private static CommonPhoneGetMessageFragment sheet(Fragment phoneScreen) {
        // This gives null until the sheet is added among the phone screen's child fragments.
        for (Fragment f : phoneScreen.getChildFragmentManager().getFragments())
            if (f instanceof CommonPhoneGetMessageFragment)
                return (CommonPhoneGetMessageFragment) f;
        return null;
    }

    private static String code(CommonPhoneGetMessageFragment sheet) {
        // The sheet's view must already exist, which askCode's wait guarantees.
        return ((EditText) sheet.getView().findViewById(R.id.andromeda_authorization_et_code)).getText().toString();
    }

    /** Signs in by phone with the server's code, up to the welcome screen. */
    private StartActivity signInByPhone() {
        StartActivity start = launch();
        CommonPhoneGetMessageFragment sheet = askCode(start, "+7 (999) 555-00-11");
        // Confirms with the code already in the field. The server accepts a code once and then
        // removes it.
        sheet.getView().findViewById(R.id.andromeda_authorization_btn_getCode).performClick();
        waitFor(() -> screen(start) instanceof WelcomeFragment);
        return start;
    }

    /** "Продолжить" on the welcome screen leads to the main screen. */
    private static Intent continueToMain(StartActivity start) {
        start.findViewById(R.id.btn_continue).performClick();
        // The welcome screen finishes the activity before the main screen's intent is read off the
        // queue.
        waitFor(() -> start.isFinishing());
        return next(start, MainIntentAndListener.class);
    }

    /** Runs the registration checker the app started until the patient is registered at the clinic. */
    private void runChecker() {
        // Robolectric only records started services, so the test waits for one, checks that it is
        // AuthorizationCheckerService and then creates it and delivers the start command itself.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(AuthorizationCheckerService.class.getName(), check.getComponent().getClassName());
        Robolectric.buildService(AuthorizationCheckerService.class, check).create().startCommand(0, 1);
        int clinicId = DataPathDefault.clinicIdLoadFromXml(app);
        int patientId = UserDataManager.getInstance(app).getCurrentUser().PatientId;
        // Each poll moves the main looper clock on by one second, so the checker's delayed work
        // runs. The server settles an action only on its second status check, so a single round
        // would still see it pending.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return AuthorizationManager.isRegisteredInClinic(app, clinicId, patientId);
        });
        // A finished registration leaves no started-authentication record. The server's first
        // account then carries NEW_PHONE, and its barcode must match the one stored for the clinic
        // and patient.
        assertNull(new DBHelper(app).getStartedAuthenticationInformationAt(clinicId, patientId));
        JsonObject account = server.server.data.getAsJsonArray("accounts").get(0).getAsJsonObject();
        assertEquals(NEW_PHONE, account.get("phone").getAsString());
        assertEquals(account.get("barcode").getAsString(), AuthorizationManager.getUserBarcode(app, clinicId, patientId));
    }

    @Test
    public void launchShowsPhoneScreenWithATokenFromTheServerOrStored() throws Exception {
        // A first run with the server up shows the phone screen with the phone field and the
        // get-code button.
        StartActivity start = launch();
        assertTrue(screen(start) instanceof PhoneConfirmationFragment);
        assertTrue(visible(start.findViewById(R.id.et_phone)) && visible(start.findViewById(R.id.btn_get_code)));

        // With the server stopped and the singletons reset, the phone screen is still reached,
        // which needs the token kept in the "auth" preferences.
        server.server.stop();
        resetSingletons();
        assertTrue(screen(launch()) instanceof PhoneConfirmationFragment);

        // Without the stored token as well, no first screen appears, so open is used instead of
        // launch. The test waits for the "no connection to the server, try later" toast, and the
        // start frame stays empty.
        app.getSharedPreferences("auth", 0).edit().clear().commit();
        resetSingletons();
        StartActivity offline = open(new Intent());
        waitFor(() -> "Нет связи с сервером. Повторите попытку позже".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(offline.getSupportFragmentManager().findFragmentById(R.id.start_frame));
    }

    @Test
    public void confirmedPhoneStoresPatientAndLeadsToMain() {
        StartActivity start = signInByPhone();
        UserDataManager users = UserDataManager.getInstance(app);
        UserDataModel current = users.getCurrentUser();
        // The phone is stored as digits and marked confirmed, and there is exactly one local user.
        assertEquals(NEW_PHONE, current.Phone);
        assertTrue(current.isPhoneConfirmed());
        assertEquals(1, users.getUsers().size());
        // PIN creation (type 0) is started before the main screen, and this call takes it off the
        // queue so continueToMain then finds the main screen's intent.
        assertEquals(0, (int) next(start, CustomPinActivity.class).getIntExtra("type", -1));
        continueToMain(start);
    }

    @Test
    public void checkerServiceFinishesTheRegistration() {
        StartActivity start = signInByPhone();
        // Drops the PIN screen intent so that continueToMain's next call sees the main screen.
        shadowOf(start).getNextStartedActivity();
        continueToMain(start);
        runChecker();

        // A second launch with target_type "1" goes straight to the welcome screen for the
        // signed-in user. The extra reaches the main screen's intent, and no checker service is
        // started once registration is done.
        StartActivity again = launch(new Intent().putExtra("target_type", "1"));
        assertTrue(screen(again) instanceof WelcomeFragment);
        assertEquals("1", continueToMain(again).getStringExtra("target_type"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void registrationLeftPendingIsCheckedAtTheNextStart() {
        StartActivity start = signInByPhone();
        shadowOf(start).getNextStartedActivity();
        continueToMain(start);
        // Forgetting the started service means the checker never runs, so the registration stays
        // pending until the next launch and continue start it again.
        shadowOf(app).clearStartedServices();

        continueToMain(launch());
        runChecker();
    }

    private StartActivity forgotPassword() {
        StartActivity start = launch();
        ((EditText) start.findViewById(R.id.et_phone)).setText(NEW_PHONE);
        start.findViewById(R.id.btn_forgot_password).performClick();
        return start;
    }

    @Test
    public void forgotPasswordGivesANewPasswordOnlyToAnAccount() {
        StartActivity start = forgotPassword();
        Fragment phoneScreen = screen(start);
        // The view model comes from the activity's provider, so the test reads the same
        // forgot-password state the screen sets.
        LiveData<ForgotPasswordState> state = new ViewModelProvider(start).get(ConfirmationViewModel.class).getForgotPasswordState();
        // At this point the server has no account for NEW_PHONE. The flow still reaches
        // CODE_RECEIVED with the sheet shown, and any typed code ends in the "could not restore
        // the password" error.
        waitFor(() -> sheet(phoneScreen) != null && sheet(phoneScreen).getView() != null
                && state.getValue() == ForgotPasswordState.CODE_RECEIVED);
        ((EditText) sheet(phoneScreen).getView().findViewById(R.id.andromeda_authorization_et_code)).setText("1234");
        TextView error = start.findViewById(R.id.tv_error);
        waitFor(() -> error.getText().length() > 0);
        assertEquals("Не удалось восстановить пароль", error.getText().toString());

        // An account with a known old password is added to the server data. The second attempt
        // must replace that password and show it as "Your password: " followed by the new value.
        JsonObject account = new JsonObject();
        account.addProperty("phone", NEW_PHONE);
        account.addProperty("password", "old");
        account.addProperty("barcode", "100001");
        server.server.data.getAsJsonArray("accounts").add(account);
        TextView password = forgotPassword().findViewById(R.id.tv_password);
        waitFor(() -> password.getText().length() > 0);
        assertFalse(account.get("password").getAsString().equals("old"));
        assertEquals("Ваш пароль: " + account.get("password").getAsString(), password.getText().toString());
        // Recovering a password stores no local user.
        assertTrue(UserDataManager.getInstance(app).getUsers().isEmpty());
    }

    private static void enterPin(Activity pinScreen, String pin) {
        ((EditText) pinScreen.findViewById(android.R.id.edit)).setText(pin);
        // After the text is set the looper is idled, so the PIN screen reacts before the next call
        // or assertion.
        idle();
    }

    private CustomPinActivity createPin(String pin) {
        Intent intent = new Intent(app, CustomPinActivity.class).putExtra("type", 0);
        CustomPinActivity pinScreen = Robolectric.buildActivity(CustomPinActivity.class, intent).setup().get();
        enterPin(pinScreen, pin);
        // The same PIN is entered twice, once to create and once to confirm.
        enterPin(pinScreen, pin);
        return pinScreen;
    }

    @Test
    public void pinCreatedWithTypeZeroIsSet() {
        assertFalse(LockManager.getInstance().getAppLock().isPasscodeSet());
        Intent intent = new Intent(app, CustomPinActivity.class).putExtra("type", 0);
        CustomPinActivity pinScreen = Robolectric.buildActivity(CustomPinActivity.class, intent).setup().get();
        // Mismatched entries (1234, then 4321) set no passcode and keep the screen open.
        enterPin(pinScreen, "1234");
        enterPin(pinScreen, "4321");
        assertFalse(LockManager.getInstance().getAppLock().isPasscodeSet());
        assertFalse(pinScreen.isFinishing());

        assertTrue(createPin("2580").isFinishing());
        assertTrue(LockManager.getInstance().getAppLock().isPasscodeSet());
    }

    /** The PIN screen a PinCompatActivity started, or null. */
    private static Intent pinScreen(Activity activity) {
        // Drains the queue until it finds a CustomPinActivity intent, dropping any other started
        // activity on the way. Null means the queue ran empty.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(CustomPinActivity.class.getName()))
                return i;
        return null;
    }

    @Test
    public void pinScreenAfterTimeoutLetsOnOnlyWithTheStoredPin() {
        createPin("2580");
        signIn();
        ActivityController<MainIntentAndListener> main = Robolectric.buildActivity(MainIntentAndListener.class).setup();
        // Right after setup with a fresh PIN, the main screen asks for no PIN.
        assertNull(pinScreen(main.get()));
        main.pause();
        // last_active is moved 3 * 60 * 1000 + 1000 = 181000 ms into the past. On resume the main
        // screen then starts the PIN screen with type 4.
        app.getSharedPreferences("simedpatient_security", 0).edit()
                .putLong("last_active", System.currentTimeMillis() - 3 * 60 * 1000 - 1000).commit();
        main.resume();
        Intent asked = pinScreen(main.get());
        assertEquals(4, asked.getIntExtra("type", -1));

        CustomPinActivity lock = Robolectric.buildActivity(CustomPinActivity.class, asked).setup().get();
        assertNotNull(((ImageView) lock.findViewById(android.R.id.icon)).getDrawable());
        // A wrong PIN keeps the lock open, and the next resume of the main screen asks again.
        enterPin(lock, "1111");
        assertFalse(lock.isFinishing());
        main.pause().resume();
        assertNotNull(pinScreen(main.get()));

        // The stored PIN finishes the lock, and later resumes ask for no PIN.
        enterPin(lock, "2580");
        assertTrue(lock.isFinishing());
        main.pause().resume();
        assertNull(pinScreen(main.get()));
    }

    @Test
    public void aWrongCodeIsToldAsWrong() {
        StartActivity start = launch();
        CommonPhoneGetMessageFragment sheet = askCode(start, NEW_PHONE);
        ((EditText) sheet.getView().findViewById(R.id.andromeda_authorization_et_code)).setText(code(sheet).equals("0000") ? "1111" : "0000");
        sheet.getView().findViewById(R.id.andromeda_authorization_btn_getCode).performClick();
        TextView error = start.findViewById(R.id.tv_error);
        waitFor(() -> error.getText().length() > 0);
        assertEquals("Введён неверный код", error.getText().toString());
        assertTrue(UserDataManager.getInstance(app).getUsers().isEmpty());
    }

    @Test
    public void forgotPasswordWithoutAConnectionFails() throws Exception {
        StartActivity start = launch();
        // The socket from dropConnections stays open for the whole block and is closed when it
        // ends.
        try (ServerSocket dropping = dropConnections()) {
            ((EditText) start.findViewById(R.id.et_phone)).setText(NEW_PHONE);
            start.findViewById(R.id.btn_forgot_password).performClick();
            LiveData<ForgotPasswordState> state = new ViewModelProvider(start).get(ConfirmationViewModel.class).getForgotPasswordState();
            // Both outcomes are waited for, so a wrong CODE_RECEIVED fails the assertion instead
            // of timing out.
            waitFor(() -> state.getValue() == ForgotPasswordState.CODE_RECEIVED || state.getValue() == ForgotPasswordState.FAILURE);
            assertEquals(ForgotPasswordState.FAILURE, state.getValue());
            assertEquals("Не удалось восстановить пароль", ((TextView) start.findViewById(R.id.tv_error)).getText().toString());
        }
    }
}
