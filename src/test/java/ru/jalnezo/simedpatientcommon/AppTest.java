package ru.jalnezo.simedpatientcommon;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;

import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ClinicDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.WorkerDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.start.MainIntentAndListener;

/**
 * Base of the app's tests: the clinic server stand-in runs in-process, the app's singletons start
 * empty, and helpers wait for answers that arrive through the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The seeded patient phone of the server's data. */
    public static final String PHONE = "79990000001";

    @Rule
    public ClinicServerRule server = new ClinicServerRule();

    protected Application app;

    @Before
    public void resetSingletons() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[]{UserDataManager.class, ApplicationDataManager.class,
                ClinicDataManager.class, WorkerDataManager.class, AccountUtils.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // the factory keeps the first test's Application, whose database its view models would use
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
    }

    /** Stores a confirmed patient with the given phone and makes it current, as sign-in does. */
    protected UserDataModel addPatient(String phone, String name) {
        UserDataManager users = UserDataManager.getInstance(app);
        UserDataModel added = users.AddToDB(new UserDataModel(0, phone, name, "Иванов", "Петрович",
                "1990-01-01", "M", true, true, 0));
        users.setCurrentUserAt(added.PatientId);
        idle();
        return users.getCurrentUser();
    }

    protected UserDataModel signIn() {
        return addPatient(PHONE, "Иван");
    }

    protected MainIntentAndListener startMain(Intent intent) {
        MainIntentAndListener main = Robolectric.buildActivity(MainIntentAndListener.class, intent).setup().get();
        idle();
        return main;
    }

    /**
     * Stops the server and holds its port, dropping every connection, so that no other test run on
     * the machine answers in its place. Closing the socket frees the port.
     */
    protected ServerSocket dropConnections() throws IOException {
        server.server.stop();
        ServerSocket dropping = new ServerSocket(URI.create(app.getString(R.string.server_url)).getPort(),
                50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                while (true)
                    dropping.accept().close();
            } catch (IOException e) {
            }
        });
        t.setDaemon(true);
        t.start();
        return dropping;
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                idle();
                if (Boolean.TRUE.equals(condition.call()))
                    return;
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("condition not met in 10 s");
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The screen shown in the main container: a ChangeFragment screen or the navigation destination. */
    protected static Fragment shown(FragmentActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        if (f instanceof NavHostFragment) {
            List<Fragment> inner = f.getChildFragmentManager().getFragments();
            return inner.isEmpty() ? f : inner.get(inner.size() - 1);
        }
        return f;
    }

    protected static boolean visible(View view) {
        return view != null && view.isShown();
    }
}
