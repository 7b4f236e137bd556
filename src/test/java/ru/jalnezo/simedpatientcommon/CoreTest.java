/*
 * Checks core pieces without the booking screens. It checks how patients are stored and which
 * patient is current, how both HTTP helpers report a refused connection and a non-success status,
 * and that a database left at an older schema version still works after the upgrade. Each test
 * starts from the empty singletons and fresh server that the base class sets up.
 */
package ru.jalnezo.simedpatientcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class CoreTest extends AppTest {

    @Test
    public void patientsAreStoredAndSelected() {
        // signIn stores the seeded phone and makes that patient current, so the first patient is
        // also the selected one.
        UserDataModel first = signIn();
        assertEquals(PHONE, first.Phone);
        assertTrue(UserDataManager.getInstance(app).findPatient(first));

        // Adding a second patient makes it current as well, leaving two stored rows.
        UserDataModel second = addPatient("79990000002", "Анна");
        assertEquals(2, UserDataManager.getInstance(app).getUsers().size());

        // a fresh start finds the last selected patient, not the first stored one
        resetCache();
        // After the cache reset the current patient must come back from the database, and it is
        // the one selected last.
        assertEquals(second.PatientId, UserDataManager.getInstance(app).getCurrentUser().PatientId);
        UserDataManager.getInstance(app).setCurrentUserAt(first.PatientId);
        // The main looper is run so that any work the selection posted has finished before the
        // current patient is read.
        idle();
        assertEquals(first.PatientId, UserDataManager.getInstance(app).getCurrentUser().PatientId);
    }

    /**
     * Wraps the checked exception of resetSingletons in an AssertionError so the test method needs
     * no throws clause.
     */
    private void resetCache() {
        try {
            resetSingletons();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void refusedConnectionReachesTheErrorPath() {
        // With the server stopped, the port refuses connections, so both helpers take their error
        // path.
        server.server.stop();
        String url = app.getString(R.string.server_url) + app.getString(R.string.get_messages);

        // The synchronous helper does not throw: the failure comes back inside the response, with
        // data left null.
        ResponseModel<String> response = new HttpHelper<String>().SendPost(url, "{}", String.class);
        assertNotNull(response.exception);
        assertNull(response.data);

        final AtomicReference<Exception> error = new AtomicReference<>();
        // The asynchronous helper delivers the same failure through onError; waitFor runs the main
        // looper for up to 10 s until it arrives.
        new HttpAsyncHelper<String>(url, new OnSimpleProcessingChangesListener<String>() {
            @Override
            public void onError(Exception e) {
                error.set(e);
            }
        }).post("{}", String.class);
        waitFor(() -> error.get() != null);
    }

    @Test
    public void otherStatusesArriveWithoutData() {
        // A path the server does not know answers with 404, and the helper treats it as a plain
        // status with no exception and no data.
        String url = app.getString(R.string.server_url) + "api/unknown";
        ResponseModel<String> response = new HttpHelper<String>().SendGet(url, String.class);
        assertEquals(404, response.statusCode);
        assertNull(response.exception);
        assertNull(response.data);
    }

    @Test
    public void aDatabaseOfVersion64IsUpgraded() {
        // The database is created by hand under the app's database name before DBHelper opens it,
        // so the first open must upgrade it.
        SQLiteDatabase old = app.openOrCreateDatabase(DBHelper.DATABASE_NAME, Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE PATIENT (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
                + "sName TEXT NOT NULL, mName TEXT NOT NULL, birthdate TEXT NOT NULL, gender TEXT NOT NULL, "
                + "last_selected INTEGER NOT NULL DEFAULT 0, phone_confirmed INTEGER NOT NULL DEFAULT 0, phone TEXT NOT NULL)");
        old.execSQL("CREATE TABLE NOTIFICATION (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        old.execSQL("CREATE TABLE BRANCH (_id INTEGER NOT NULL)");
        // Marking the file as version 64 makes the open helper upgrade from that version; signIn
        // then has to store and read a patient in the upgraded schema.
        old.setVersion(64);
        old.close();
        assertEquals(PHONE, signIn().Phone);
    }
}
