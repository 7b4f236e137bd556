/*
 * Robolectric tests of the patient app's clinic messages. They cover syncing messages from the
 * test server into the local database, the unread badge on the main screen, and reading a message
 * from the list. They also cover the fifteen-minute polling alarm, Firebase pushes of several
 * object types and registering a new push token. Each test signs in and edits the JSON the test
 * server holds through server.server.data. It then drives the main activity or a freshly built
 * FirebaseMessageService and waits for the database, views, alarms or shown notifications to catch
 * up, which the helpers at the end read back.
 */
package ru.jalnezo.simedpatientcommon.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.AppTest;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordDescriptionFragment;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages.ProblemMessagesFragment;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.notifications.service.FirebaseMessageService;
import ru.jalnezo.simedpatientcommon.start.MainIntentAndListener;

public class NotificationsTest extends AppTest {

    @Test
    public void startSyncsMessagesOnceAndTheBadgeFollows() {
        // Links the signed-in patient to clinic 1 under barcode 100001 before the activity starts,
        // so every message synced below can be checked for that barcode.
        new DBHelper(app).AddPatientInClinic(signIn().PatientId, 1, "100001", true);
        MainIntentAndListener main = startMain(new Intent(app, MainIntentAndListener.class));
        // The first sync stores all three server messages, two of them unread, and those unread
        // ones are what turn the bell to its unread drawable.
        waitFor(() -> stored().size() == 3);
        assertEquals(2, new DBHelper(app).ReadUnreadNotifications().size());
        waitFor(() -> icon(main) == R.drawable.ic_unread_notify);

        // Message 4 is a copy of message 3, so it is unread too; opening the messages screen syncs
        // it, raising the stored count to four and the unread count to three.
        addServerMessage(4);
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_clinic_messages));
        // list() lays the RecyclerView out on each call, so the adapter and its item count are
        // read after a layout pass.
        waitFor(() -> list(main).getAdapter() != null && list(main).getAdapter().getItemCount() == 4);
        assertEquals(4, stored().size());
        assertEquals(3, new DBHelper(app).ReadUnreadNotifications().size());
        for (NotificationApp n : new DBHelper(app).ReadNotifications(1))
            assertEquals("100001", n.userBarcode);
    }

    @Test
    public void openingAMessageFromTheListMarksItReadOnTheServerAndTheBadge() {
        // With message 3 already read on the server, opening Вакцинация (message 2) must leave
        // nothing unread, which is why the bell finally turns to the plain drawable.
        serverMessage(3).addProperty("readed", true);
        signIn();
        MainIntentAndListener main = startMain(new Intent(app, MainIntentAndListener.class));
        waitFor(() -> icon(main) == R.drawable.ic_unread_notify);

        // Tapping the bell opens the same message list that the drawer item opens in the test
        // above.
        main.findViewById(R.id.iv_notification).performClick();
        waitFor(() -> list(main).getAdapter() != null && list(main).getAdapter().getItemCount() == 3);
        row(main, "Вакцинация").itemView.performClick();
        waitFor(() -> serverMessage(2).get("readed").getAsBoolean());
        assertTrue(shown(main) instanceof NotificationFragment);
        assertEquals("Вакцинация", ((TextView) main.findViewById(R.id.tv_notification_title)).getText().toString());
        waitFor(() -> main.findViewById(R.id.iv_notification_image).getVisibility() == View.VISIBLE);
        waitFor(() -> icon(main) == R.drawable.ic_notify);

        // Back returns to the list, where the row of the opened message must now show the read
        // drawable.
        main.onBackPressed();
        waitFor(() -> shown(main) instanceof NotificationsFragment);
        ImageView mark = row(main, "Вакцинация").itemView.findViewById(R.id.iv_notification_read);
        assertEquals(R.drawable.ic_read, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void thePollingAlarmStoresANewMessageAndEachNewOneIsNotifiedOnce() throws Exception {
        signIn();
        startMain(new Intent(app, MainIntentAndListener.class));
        waitFor(() -> stored().size() == 3);
        // Starting main schedules one repeating alarm; polling() picks it out by its positive
        // interval, which must be fifteen minutes.
        ScheduledAlarm polling = polling().get(0);
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, polling.interval);

        addServerMessage(4);
        // Firing the polling alarm by hand plays the fifteen-minute tick and stores message 4.
        alarms().fireAlarm(polling);
        waitFor(() -> stored().size() == 4);
        // Whatever alarms remain after the repeating ones are removed are the one-shot alarms
        // scheduled to show pushes.
        List<ScheduledAlarm> pushes = new ArrayList<>(alarms().getScheduledAlarms());
        pushes.removeAll(polling());
        // Each one-shot alarm is both fired and has its PendingIntent sent directly; the counts
        // below must hold however often the delivery reaches the app.
        for (ScheduledAlarm push : pushes) {
            alarms().fireAlarm(push);
            push.operation.send();
        }
        idle();
        // The notification count stays at three and the database has no message left marked as not
        // pushed.
        assertEquals(3, notifications().getAllNotifications().size());
        assertTrue(new DBHelper(app).ReadAllNotPushedNotifications().isEmpty());

        // The saved intent of the notification for message 4 relaunches main straight onto that
        // message, and relaunching must not add a second polling alarm.
        Intent tap = shadowOf(notification("Новое 4").contentIntent).getSavedIntent();
        MainIntentAndListener main = startMain(tap);
        assertTrue(shown(main) instanceof NotificationFragment);
        assertEquals("Новое 4", ((TextView) main.findViewById(R.id.tv_notification_title)).getText().toString());
        assertEquals(1, polling().size());

        // A target_id that matches no stored message falls back to the whole message list.
        tap.putExtra("target_id", "99");
        assertTrue(shown(startMain(tap)) instanceof NotificationsFragment);
    }

    @Test
    public void aPushOfANewMessageStoresItAndShowsOneNotification() {
        signIn();
        startMain(new Intent(app, MainIntentAndListener.class));
        waitFor(() -> stored().size() == 3);
        addServerMessage(4);

        // The push names object type 100 and id 4, the new server message; handling it syncs
        // messages, so the stored count reaches four.
        service().onMessageReceived(push("100", "4", "Новое 4"));
        waitFor(() -> stored().size() == 4);
        // Zero-interval alarms are the one-shot ones; firing them checks that the alarm path does
        // not show message 4 a second time after the push already did.
        for (ScheduledAlarm alarm : new ArrayList<>(alarms().getScheduledAlarms()))
            if (alarm.interval == 0)
                alarms().fireAlarm(alarm);
        idle();
        int shownForIt = 0;
        for (Notification n : notifications().getAllNotifications())
            if ("Новое 4".equals(n.extras.getString(Notification.EXTRA_TITLE)))
                shownForIt++;
        assertEquals(1, shownForIt);
        // The tap intent carries the push's objectType and objectId as target_type and target_id.
        Intent tap = shadowOf(notification("Новое 4").contentIntent).getSavedIntent();
        assertEquals("100", tap.getStringExtra("target_type"));
        assertEquals("4", tap.getStringExtra("target_id"));
    }

    @Test
    public void aProblemPushBuildsTheProblemNotification() {
        signIn();
        service().onMessageReceived(push("2", "7", "Ответ по обращению"));
        // The notification id is type * 10000 + id, so type 2 with id 7 is posted as 20007;
        // tapping it opens the problem messages screen.
        Notification n = notifications().getNotification(2 * 10000 + 7);
        assertEquals("Ответ по обращению", n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("2", tap.getStringExtra("target_type"));
        assertEquals("7", tap.getStringExtra("target_id"));
        assertTrue(shown(startMain(tap)) instanceof ProblemMessagesFragment);
    }

    @Test
    public void pushesWithoutObjectIdOrTypeDoNotStopTheHandler() {
        signIn();
        // Without objectId the id part counts as 0, so type 1 is posted at 10000; a push with
        // neither key shows nothing and throws nothing, leaving one notification.
        service().onMessageReceived(push("1", null, "Запись"));
        assertEquals("Запись", notifications().getNotification(10000).extras.getString(Notification.EXTRA_TITLE));
        service().onMessageReceived(push(null, null, "Без типа"));
        assertEquals(1, notifications().getAllNotifications().size());
    }

    @Test
    public void aDataPushRunsTheActionsCheckAndStoresTheDeliveredDocuments() {
        signIn();
        // Only objectType is set, none of the notification keys push() adds; type 101 starts the
        // actions check, and the documents it delivers for record GUID 1 land in the database.
        Bundle data = new Bundle();
        data.putString("objectType", "101");
        service().onMessageReceived(new RemoteMessage(data));
        ReceptionRecordDocumentsDBHelper documents = new ReceptionRecordDocumentsDBHelper(app);
        waitFor(() -> documents.readSavedDocumentsAtReceptionRecordGUID("1").size() == 2);
    }

    @Test
    public void aDocumentPushOpensTheRecordOfTheDocument() {
        signIn();
        // A type 4 push with objectId 1 starts the main activity itself, and that started intent
        // leads to the reception record screen.
        service().onMessageReceived(push("4", "1", "Документ к просмотру"));
        MainIntentAndListener main = startMain(shadowOf(app).getNextStartedActivity());
        waitFor(() -> shown(main) instanceof ReceptionRecordDescriptionFragment);
    }

    @Test
    public void aNewTokenIsRegisteredWhenAPatientIsSelected() {
        // A token received before any patient is chosen is not sent; signing in later registers it
        // once with the patient's phone, clinic 1 and this app's package name.
        service().onNewToken("token-1");
        idle();
        assertEquals(0, devices().size());
        signIn();
        waitFor(() -> devices().size() == 1);
        JsonObject device = devices().get(0).getAsJsonObject();
        assertEquals("token-1", device.get("token").getAsString());
        assertEquals(PHONE, device.get("phone").getAsString());
        assertEquals(1, device.get("medorgId").getAsInt());
        assertEquals(app.getPackageName(), device.get("appName").getAsString());
    }

    /**
     * Reads all stored messages anew on each call, so waitFor sees fresh rows.
     */
    private List<NotificationApp> stored() {
        return new DBHelper(app).ReadAllNotifications();
    }

    /**
     * Returns the drawable resource id the bell ImageView was built from, for comparing with
     * R.drawable ids.
     */
    private static int icon(MainIntentAndListener main) {
        ImageView view = main.findViewById(R.id.iv_notification);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * RecyclerView binds view holders only in a layout pass, so the list is measured and laid out
     * at 1080 by 1920 before use; rows below that height get no holder.
     */
    private static RecyclerView list(MainIntentAndListener main) {
        RecyclerView list = main.findViewById(R.id.comm_clinicMessages_reciclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Finds the bound row whose title equals the given text and throws AssertionError if none
     * matches; every position must fit the laid-out height, or findViewHolderForAdapterPosition
     * returns null.
     */
    private static RecyclerView.ViewHolder row(MainIntentAndListener main, String title) {
        RecyclerView list = list(main);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (title.equals(((TextView) holder.itemView.findViewById(R.id.tv_notification_title)).getText().toString()))
                return holder;
        }
        throw new AssertionError("no row " + title);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Collects the repeating alarms, told apart from one-shot ones by an interval above zero.
     */
    private List<ScheduledAlarm> polling() {
        List<ScheduledAlarm> result = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (alarm.interval > 0)
                result.add(alarm);
        return result;
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Returns the first shown notification with this title, or throws AssertionError if there is
     * none.
     */
    private Notification notification(String title) {
        for (Notification n : notifications().getAllNotifications())
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE)))
                return n;
        throw new AssertionError("no notification " + title);
    }

    private static FirebaseMessageService service() {
        // Builds and creates a new service instance on each call, so no service state carries over
        // between pushes.
        return Robolectric.buildService(FirebaseMessageService.class).create().get();
    }

    /**
     * The gcm.n.* keys give the RemoteMessage a notification part with this title and body;
     * objectType and objectId are data keys and are left out when null.
     */
    private static RemoteMessage push(String objectType, String objectId, String title) {
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", title);
        data.putString("gcm.n.body", title + ": подробности в приложении");
        if (objectType != null)
            data.putString("objectType", objectType);
        if (objectId != null)
            data.putString("objectId", objectId);
        return new RemoteMessage(data);
    }

    private JsonArray devices() {
        return server.server.data.getAsJsonArray("devices");
    }

    /**
     * Looks a message up by id in the server's JSON and returns null when it is absent.
     */
    private JsonObject serverMessage(int id) {
        for (JsonElement e : server.server.data.getAsJsonArray("messages"))
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }

    private void addServerMessage(int id) {
        // deepCopy keeps the new message from sharing JSON with message 3, so later edits to
        // either stay apart; message 3 must exist.
        JsonObject m = serverMessage(3).deepCopy();
        m.addProperty("id", id);
        m.addProperty("title", "Новое " + id);
        server.server.data.getAsJsonArray("messages").add(m);
    }
}
