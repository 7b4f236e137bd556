/*
 * Robolectric tests of the main screen, MainIntentAndListener, each run after signIn(). They cover
 * drawer navigation and the back stack, the notification icon following the test server's
 * "messages" data, the launch extras target_type and target_id choosing the first screen, and
 * pressing back twice to exit. The helper open builds the launch Intent and hands it to startMain,
 * and shown(...) gives the fragment a test waits for.
 */
package ru.jalnezo.simedpatientcommon.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.jalnezo.simedpatientcommon.AppTest;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRListFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsFragment;
import ru.jalnezo.simedpatientcommon.notifications.NotificationsFragment;

public class MainScreenTest extends AppTest {

    /**
     * The extras are put only when targetType is non-null, so open(null, null) starts from a plain
     * Intent, and target_id is sent only together with a type.
     */
    private MainIntentAndListener open(String targetType, String targetId) {
        Intent intent = new Intent();
        if (targetType != null) {
            intent.putExtra("target_type", targetType);
            intent.putExtra("target_id", targetId);
        }
        return startMain(intent);
    }

    @Test
    public void drawerItemOpensItsScreenAndClearsTheBackStack() {
        signIn();
        MainIntentAndListener main = open(null, null);
        // Notifications are opened first so that the drawer choice starts from another screen; the
        // back-stack count of 0 below then checks that picking a drawer item leaves no entries
        // behind.
        main.findViewById(R.id.iv_notification).performClick();
        waitFor(() -> shown(main) instanceof NotificationsFragment);

        NavigationView nav = main.findViewById(R.id.nav_view);
        // The menu item is handed straight to onNavigationItemSelected instead of tapping it in
        // the open drawer.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_workers));
        waitFor(() -> shown(main) instanceof WorkersFragment);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(nav.getMenu().findItem(R.id.nav_workers).isChecked());
    }

    @Test
    public void badgeFollowsUnreadMessages() {
        signIn();
        MainIntentAndListener main = open(null, null);
        ImageView badge = main.findViewById(R.id.iv_notification);
        // Robolectric's shadow records which resource the drawable was made from. With the
        // server's default data the test waits until that resource becomes the unread icon.
        waitFor(() -> shadowOf(badge.getDrawable()).getCreatedFromResId() == R.drawable.ic_unread_notify);
    }

    @Test
    public void badgeWithoutUnreadMessages() {
        // JsonObject.add replaces any existing "messages" member. The server therefore reports an
        // empty list from sign-in on, so there is nothing unread.
        server.server.data.add("messages", new JsonArray());
        signIn();
        MainIntentAndListener main = open(null, null);
        ImageView badge = main.findViewById(R.id.iv_notification);
        // After idling, the plain icon is asserted at once, because no switch to the unread icon
        // should come.
        idle();
        assertEquals(R.drawable.ic_notify, shadowOf(badge.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void launchExtrasOpenTheirScreens() {
        signIn();
        // "1" ends on reception records and "3" on medical documents. Type "100" with id "999"
        // ends on the notifications list.
        MainIntentAndListener records = open("1", null);
        waitFor(() -> shown(records) instanceof ReceptionRecordsFragment);
        MainIntentAndListener documents = open("3", null);
        waitFor(() -> shown(documents) instanceof EMRListFragment);
        MainIntentAndListener unknownMessage = open("100", "999");
        waitFor(() -> shown(unknownMessage) instanceof NotificationsFragment);
    }

    @Test
    public void backTwiceToExit() {
        signIn();
        MainIntentAndListener main = open(null, null);
        main.onBackPressed();
        // The first back press only shows the "press again to exit" toast and keeps the activity.
        // The second press finishes it.
        assertEquals("Нажмите еще раз для выхода", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
