/*
 * Robolectric tests of the patient's reception records and their medical documents. They cover the
 * records list, opening a record from a document push, the EMR list with document download and
 * viewing, and the actions check that stores documents in the local database. Tests sign in, edit
 * the test server's JSON or book a record through HttpHelper, then drive the main activity through
 * its navigation drawer and read rows back from the shown fragment's views. Holding
 * server.server's lock is used to hold back a server answer while the app moves on.
 */
package ru.jalnezo.simedpatientcommon.records;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import ru.jalnezo.simedpatientcommon.AppTest;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordDescriptionFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.recordConfirmation.ReceptionRecordHTTPRequest.InternetRecordModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.recordConfirmation.ReceptionRecordHTTPRequest.InternetRecordService;
import ru.jalnezo.simedpatientcommon.core.actions.ActionsHttpRepository;
import ru.jalnezo.simedpatientcommon.core.actions.ActionsRepositoryManager;
import ru.jalnezo.simedpatientcommon.core.actions.models.CheckActionsRequest;
import ru.jalnezo.simedpatientcommon.core.actions.models.CheckActionsResponse;
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.SavingFileState.FileState;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.start.MainIntentAndListener;

public class RecordsTest extends AppTest {

    @Test
    public void recordsListShowsThePatientsRecordsAndFollowsThePatient() {
        int first = signIn().PatientId;
        // book() adds a third record for this patient at 15.01.2030 09:00; after the second
        // patient is added, the records list starts empty until the first patient is made current
        // again.
        book();
        addPatient("79990000002", "Анна");
        MainIntentAndListener main = startMain(new Intent(app, MainIntentAndListener.class));
        open(main, R.id.nav_records);
        waitFor(() -> visible(view(main, R.id.tv_empty)));
        assertTrue(rows(main, R.id.rv_records).isEmpty());

        // Switching the current patient back must refresh the open list without reopening the
        // screen.
        UserDataManager.getInstance(app).setCurrentUserAt(first);
        waitFor(() -> rows(main, R.id.rv_records).size() == 3);
        // Rows come in date order; the booked record shows only a start time because its
        // timeInterval gives just one.
        assertEquals(Arrays.asList("20.11.2026 10:00-10:30", "01.12.2026 11:00-11:30", "15.01.2030 09:00"), rows(main, R.id.rv_records));
        assertFalse(visible(view(main, R.id.tv_empty)));

        // row() lays the list out, so position 2 has a view holder to click.
        row(main, R.id.rv_records, 2).performClick();
        idle();
        assertTrue(shown(main) instanceof ReceptionRecordDescriptionFragment);
        assertEquals("15.01.2030 09:00", text(main, R.id.tv_date));
    }

    @Test
    public void documentForReviewLaunchOpensTheRecordsDescription() {
        signIn();
        // target_type 4 with DOC_ID 1 is the launch a document push makes; it must open the record
        // that holds document 1 and report its two documents.
        MainIntentAndListener main = startMain(new Intent(app, MainIntentAndListener.class)
                .putExtra("target_type", "4").putExtra("DOC_ID", "1").putExtra("clientCard", ""));
        waitFor(() -> shown(main) instanceof ReceptionRecordDescriptionFragment);
        assertEquals("20.11.2026 10:00-10:30", text(main, R.id.tv_date));
        assertEquals("Медицинских документов: 2", text(main, R.id.tv_documents));

        // a push without objectId sends no DOC_ID (and never a target_id)
        MainIntentAndListener second = startMain(new Intent(app, MainIntentAndListener.class).putExtra("target_type", "4"));
        assertFalse(shown(second) instanceof ReceptionRecordDescriptionFragment);
    }

    @Test
    public void emrListShowsRecordsWithDocumentsAndOpensThem() throws Exception {
        signIn();
        MainIntentAndListener main = startMain(new Intent(app, MainIntentAndListener.class));
        open(main, R.id.nav_medical_data);
        // the screen's actions check brings the documents into the database
        waitFor(() -> documents().size() == 2);
        // Leaving and reopening the screen reloads the list now that documents are stored; only
        // one record has any, so one row shows.
        open(main, R.id.nav_records);
        open(main, R.id.nav_medical_data);

        waitFor(() -> rows(main, R.id.rv_emr).size() == 1);
        assertEquals(Collections.singletonList("20.11.2026 10:00-10:30"), rows(main, R.id.rv_emr));
        row(main, R.id.rv_emr, 0).performClick();
        idle();
        assertTrue(shown(main) instanceof EMRFragment);
        ListView documents = view(main, R.id.lv_documents);
        assertEquals(2, documents.getAdapter().getCount());
        assertEquals("Заключение терапевта", documents.getAdapter().getItem(0));

        // Fetched from the activity's ViewModelProvider; the test relies on the fragment using
        // this same instance, so savingFileState follows the tapped download.
        EMRViewModel emr = new ViewModelProvider(main).get(EMRViewModel.class);
        documents.performItemClick(null, 0, 0);
        waitFor(() -> emr.savingFileState.getValue().state == FileState.LOADED);
        idle();
        // The saved cache file must match, byte for byte, the Base64 content the server holds for
        // the first document, and a text/plain viewer intent follows.
        byte[] content = Base64.getDecoder().decode(server.server.data.getAsJsonArray("records").get(0).getAsJsonObject()
                .getAsJsonArray("documents").get(0).getAsJsonObject().get("content").getAsString());
        assertArrayEquals(content, Files.readAllBytes(new File(app.getCacheDir(), "conclusion.txt").toPath()));
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());

        // Tapping the second document ends in UNAVAILABLE, which the screen reports in tv_state.
        documents.performItemClick(null, 1, 1);
        Thread.sleep(300); // time for the tap's writing thread
        idle();
        assertEquals(FileState.UNAVAILABLE, emr.savingFileState.getValue().state);
        assertEquals("Документ недоступен", text(main, R.id.tv_state));
    }

    @Test
    public void actionsChecksStoreEachDocumentOnceAndDropTheOnesTheClinicLost() throws Exception {
        signIn();
        // the EMR screen and the push handler may check at the same time
        CheckActionsRequest request = ActionsRepositoryManager.getCheckActionsRequestModel(app);
        CheckActionsResponse response = ActionsHttpRepository.checkActionsRequest(app, request);
        Runnable check = () -> {
            for (PatientAction action : response.Actions)
                ActionsRepositoryManager.processingServerAction(app, action, request);
        };
        Thread first = new Thread(check), second = new Thread(check);
        first.start();
        second.start();
        first.join();
        second.join();
        // Despite the race each document is stored once, and the next request lists two GUIDs.
        assertEquals(2, documents().size());
        assertEquals(2, ActionsRepositoryManager.getCheckActionsRequestModel(app).GUIDs.size());

        // Removing the second document on the server means the next check must drop it locally.
        server.server.data.getAsJsonArray("records").get(0).getAsJsonObject().getAsJsonArray("documents").remove(1);
        ActivityController<MainIntentAndListener> screen = Robolectric.buildActivity(MainIntentAndListener.class).setup();
        synchronized (server.server) {
            // the check is answered only after the app is left
            open(screen.get(), R.id.nav_medical_data);
            // The activity is paused, stopped and destroyed while the answer is held back; the
            // check must still finish afterwards and leave only conclusion.txt.
            screen.pause().stop().destroy();
        }
        waitFor(() -> documents().size() == 1);
        assertEquals("conclusion.txt", documents().get(0).fileName);
    }

    /**
     * Reads the documents stored for record GUID 1 anew on each call.
     */
    private List<ReceptionDocumentEntity> documents() {
        return new ReceptionRecordDocumentsDBHelper(app).readSavedDocumentsAtReceptionRecordGUID("1");
    }

    /**
     * Books a visit on 15.01.2030 at 09:00 with one service for the signed-in phone by posting to
     * the server, which must answer with "3".
     */
    private void book() {
        InternetRecordModel record = new InternetRecordModel();
        record.Phone = PHONE;
        record.Name = "Иванов Иван";
        record.MEDORG_ID = 1;
        record.BRA_ID = 1;
        record.DOCT_ID = 1;
        record.WORK_ID = 1;
        record.Date = "2030-01-15T00:00:00";
        record.timeInterval = "09:00";
        InternetRecordService service = new InternetRecordService();
        service.servId = 1;
        service.count = 1;
        service.cost = 1500;
        record.services = Collections.singletonList(service);
        String url = app.getString(R.string.server_url) + app.getString(R.string.reception_record_mobile);
        assertEquals("3", new HttpHelper<String>().SendPost(url, record, String.class).data);
    }

    private static void open(MainIntentAndListener main, int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
        idle();
    }

    /**
     * Collects the date text of every row, or returns an empty list while the list has no adapter;
     * each row is laid out and read through row().
     */
    private static List<String> rows(MainIntentAndListener main, int id) {
        RecyclerView rv = view(main, id);
        List<String> dates = new ArrayList<>();
        for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++)
            dates.add(((TextView) row(main, id, i).findViewById(R.id.tv_date)).getText().toString());
        return dates;
    }

    /**
     * Lays the list out 4000 pixels tall so each requested position has a bound view holder.
     */
    private static View row(MainIntentAndListener main, int id, int position) {
        RecyclerView rv = view(main, id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Searches the currently shown fragment's view; requireView throws if the fragment has no view
     * yet.
     */
    private static <T extends View> T view(MainIntentAndListener main, int id) {
        return shown(main).requireView().findViewById(id);
    }

    private static String text(MainIntentAndListener main, int id) {
        return ((TextView) view(main, id)).getText().toString();
    }
}
