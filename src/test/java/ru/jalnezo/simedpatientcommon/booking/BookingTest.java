/*
 * Drives booking through the real screens and checks the result in the in-process server's JSON.
 * The path runs from the staff list or a service card, through the patient dialog, the doctor
 * choices, services and date and time, to confirmation, then recording and paying. The view
 * helpers search only the fragment shown in the main container, matching text by prefix and
 * returning null until a view exists. waitFor polls these helpers, so every step waits for the
 * server's answer before the next click. Edits to the server's data during a test are made while
 * holding the server object's monitor, the same object the server's threads answer from.
 */
package ru.jalnezo.simedpatientcommon.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.AppTest;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.dateTimeSelection.DateTimeSelectionFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment.OrderPaymentActivity;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.recordConfirmation.RecordConfirmationFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.serviceSelection.ServiceSelectionFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicServices.ClinicServiceFragment;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.start.MainIntentAndListener;

public class BookingTest extends AppTest {

    /**
     * The activity under test, set by toServices or startMain; every view helper reads the shown
     * fragment through it.
     */
    private MainIntentAndListener main;

    @Test
    public void bookingFromAWorkerInAChosenBranchStoresTheRecordAndPaysItsOrder() {
        // This is the live data the server answers from, so edits here change every later
        // response.
        JsonObject data = server.server.data;
        // Adds a second branch, links the worker at index 1 to it, and gives worker 2 one free
        // time in that branch.
        data.getAsJsonObject("clinic").getAsJsonArray("branches").add(JsonParser.parseString("{id: 2, name: 'Второй филиал', address: 'ул. Новая, 2'}"));
        data.getAsJsonArray("workers").get(1).getAsJsonObject().getAsJsonArray("branchIDs").add(2);
        data.getAsJsonArray("schedule").add(JsonParser.parseString("{workerId: 2, branchId: 2, doctorId: 2, date: '2030-01-21', times: ['11:00']}"));
        // The extra choice picks the new branch on the doctor step after the specialty.
        toServices(2, "Кардиолог", "Второй филиал");
        check("Приём кардиолога");
        check("Электрокардиография");
        click(R.id.btn_next);
        waitFor(() -> find("21.01.2030") != null);
        // Only the day of the chosen branch is offered; the day the worker has in the other branch
        // must be absent.
        assertNull(find("20.01.2030"));
        toConfirmation("21.01.2030", "11:00");
        // The basket sums both checked services to 2800.0 and shows it in this exact format.
        waitFor(() -> text(R.id.tv_basket_sum).equals("Итого: 2800.0 ₽"));
        // The count before recording gives the index at which the new record must appear.
        int before = records().size();
        click(R.id.btn_record);
        waitFor(() -> text(R.id.tv_status).startsWith("Вы записаны"));

        assertEquals(before + 1, records().size());
        JsonObject record = records().get(before).getAsJsonObject();
        // All fields are joined into one string so a single assert shows every mismatch at once.
        // The services are sorted ids, so their order on the server does not matter.
        assertEquals("2 2 2 2030-01-21T11:00:00 " + PHONE + " [4, 5]", record.get("WORK_ID") + " " + record.get("DOCT_ID") + " "
                + record.get("BRA_ID") + " " + record.get("Date").getAsString() + " " + record.get("Phone").getAsString() + " " + services(record));
        // Booking removes the taken time from the worker's schedule for that day.
        assertFalse(schedule(2, "2030-01-21").contains(new JsonPrimitive("11:00")));

        click(R.id.btn_pay);
        // Paying creates an order for the record on the server and opens the consent dialog under
        // the tag OrderPaymentDocument.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("OrderPaymentDocument") != null);
        JsonObject order = server.server.data.getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals(record.get("id").getAsInt(), order.get("recordId").getAsInt());
        assertEquals(2800.0, order.get("sum").getAsDouble(), 0);
        DialogFragment consent = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("OrderPaymentDocument");
        // Accepting the consent starts the payment activity; Robolectric only records that intent,
        // so the test builds the activity from it.
        consent.requireView().findViewById(R.id.btn_yes).performClick();
        idle();

        Intent payment = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderPaymentActivity.class.getName(), payment.getComponent().getClassName());
        OrderPaymentActivity page = Robolectric.buildActivity(OrderPaymentActivity.class, payment).setup().get();
        // The page must load exactly the payment URL stored with the order.
        String url = shadowOf((WebView) page.findViewById(R.id.wv_payment)).getLastLoadedUrl();
        assertEquals(order.get("paymentUrl").getAsString(), url);
        // Fetching that URL directly shows that the order is still unpaid.
        assertTrue(new HttpHelper<String>().SendGet(url, String.class).data.endsWith("не оплачен"));
    }

    @Test
    public void backFromTheServicesStepClearsThemAndARecordWithoutServicesHasNothingToPay() {
        // Going back one step keeps the checked services, but going back to the doctor step and
        // choosing again clears them.
        toServices(2, "Кардиолог");
        check("Приём кардиолога");
        click(R.id.btn_next);
        waitFor(() -> shown(main) instanceof DateTimeSelectionFragment);
        main.onBackPressed();
        waitFor(() -> shown(main) instanceof ServiceSelectionFragment && find("Приём кардиолога") != null);
        assertTrue(((CheckBox) find("Приём кардиолога")).isChecked());

        main.onBackPressed();
        waitFor(() -> shown(main) instanceof DoctorSelectionFragment && find("Кардиолог") != null);
        find("Кардиолог").performClick();
        waitFor(() -> shown(main) instanceof ServiceSelectionFragment && find("Приём кардиолога") != null);
        assertFalse(((CheckBox) find("Приём кардиолога")).isChecked());

        // Skipping the services step gives a record with no services, which has nothing to price
        // or pay.
        click(R.id.btn_later);
        toConfirmation("20.01.2030", "11:30");
        assertEquals("Запись без услуг", text(R.id.tv_basket_sum));
        int before = records().size();
        click(R.id.btn_record);
        waitFor(() -> text(R.id.tv_status).startsWith("Вы записаны"));
        assertEquals(0, records().get(before).getAsJsonObject().getAsJsonArray("services").size());
        // With an empty basket the pay button stays hidden after recording.
        assertEquals(View.GONE, view(R.id.btn_pay).getVisibility());
    }

    @Test
    public void bookingFromAServiceCardPicksTheWorkerAndARefusedTimeStoresNothing() {
        // Starts from a service card on the main screen, so that service comes already checked and
        // the worker is picked on the date step.
        signIn();
        main = startMain(null);
        waitFor(() -> row(R.id.comm_doctors_rv, R.id.comm_serviceitem_tv_text, "Приём терапевта первичный") != null);
        row(R.id.comm_doctors_rv, R.id.comm_serviceitem_tv_text, "Приём терапевта первичный").performClick();
        waitFor(() -> shown(main) instanceof ClinicServiceFragment);
        click(R.id.comm_service_btn_record);
        choosePatient();
        waitFor(() -> shown(main) instanceof ServiceSelectionFragment && find("Приём терапевта первичный") != null);
        assertTrue(((CheckBox) find("Приём терапевта первичный")).isChecked());
        click(R.id.btn_next);

        waitFor(() -> shown(main) instanceof DateTimeSelectionFragment && find("Петров Сергей") != null);
        find("Иванова Анна").performClick();
        toConfirmation("15.01.2030", "09:00");
        waitFor(() -> text(R.id.tv_basket_sum).equals("Итого: 1500.0 ₽"));
        int before = records().size();
        // The time is taken away on the server between choosing it and recording, so the request
        // is refused.
        synchronized (server.server) {
            schedule(1, "2030-01-15").remove(new JsonPrimitive("09:00"));
        }
        click(R.id.btn_record);
        waitFor(() -> text(R.id.tv_status).startsWith("Не удалось записаться"));
        // A refused time stores no record and leaves the record button visible for another try.
        assertEquals(before, records().size());
        assertEquals(View.VISIBLE, view(R.id.btn_record).getVisibility());

        // Going back and picking another time of the same worker records normally.
        main.onBackPressed();
        waitFor(() -> shown(main) instanceof DateTimeSelectionFragment && find("Иванова Анна") != null);
        find("Иванова Анна").performClick();
        toConfirmation("15.01.2030", "09:30");
        click(R.id.btn_record);
        waitFor(() -> text(R.id.tv_status).startsWith("Вы записаны"));
        JsonObject record = records().get(before).getAsJsonObject();
        assertEquals("1 1 2030-01-15T09:30:00 [1]", record.get("WORK_ID") + " " + record.get("DOCT_ID")
                + " " + record.get("Date").getAsString() + " " + services(record));
    }

    // Opens the staff from the drawer, books the worker with the given id, picks the patient and the choices of the doctor step.
    private void toServices(int workerId, String... choices) {
        signIn();
        main = startMain(null);
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_workers));
        // Adding a space after the surname makes the prefix match the whole surname, so "Ab " does
        // not match a row for "Abc".
        String name = null;
        for (JsonElement w : server.server.data.getAsJsonArray("workers"))
            if (w.getAsJsonObject().get("workerId").getAsInt() == workerId)
                name = w.getAsJsonObject().get("surname").getAsString() + " ";
        // Copied into an effectively final variable so the lambdas below can use it.
        String worker = name;
        // The reception button is clicked only after it is enabled, because the row appears before
        // the worker's data is ready.
        waitFor(() -> shown(main) instanceof WorkersFragment && row(R.id.andromeda_workers_rv_workers, R.id.comm_workeritem_fio, worker) != null
                && row(R.id.andromeda_workers_rv_workers, R.id.comm_workeritem_fio, worker).findViewById(R.id.andromeda_workeritem_btn_reception).isEnabled());
        row(R.id.andromeda_workers_rv_workers, R.id.comm_workeritem_fio, worker).findViewById(R.id.andromeda_workeritem_btn_reception).performClick();
        choosePatient();
        // Each choice is waited for separately, since the doctor step reloads its options after
        // each click.
        for (String choice : choices) {
            waitFor(() -> shown(main) instanceof DoctorSelectionFragment && find(choice) != null);
            find(choice).performClick();
        }
        // The services step counts as ready once its checkbox group has children.
        waitFor(() -> shown(main) instanceof ServiceSelectionFragment && ((ViewGroup) view(R.id.ll_checkboxgroup)).getChildCount() > 0);
    }

    private void choosePatient() {
        // The dialog is shown through the main looper, so the looper runs before the latest dialog
        // is taken and its positive button picks the patient it offers.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void toConfirmation(String day, String time) {
        waitFor(() -> shown(main) instanceof DateTimeSelectionFragment && find(day) != null);
        find(day).performClick();
        waitFor(() -> find(time) != null);
        find(time).performClick();
        waitFor(() -> shown(main) instanceof RecordConfirmationFragment);
    }

    /**
     * Returns null while the list or its adapter is missing, which keeps waitFor polling.
     */
    private View row(int rvId, int textId, String start) {
        RecyclerView rv = main.findViewById(rvId);
        if (rv == null || rv.getAdapter() == null) return null;
        // The test has no real layout pass, so measuring and laying out by hand makes the
        // RecyclerView bind its holders; 5000 px of height lets every row fit.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Unbound positions give a null holder and are skipped.
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h != null && ((TextView) h.itemView.findViewById(textId)).getText().toString().startsWith(start))
                return h.itemView;
        }
        return null;
    }

    private JsonArray records() {
        return server.server.data.getAsJsonArray("records");
    }

    private JsonArray schedule(int workerId, String date) {
        for (JsonElement e : server.server.data.getAsJsonArray("schedule")) {
            JsonObject day = e.getAsJsonObject();
            if (day.get("workerId").getAsInt() == workerId && day.get("date").getAsString().equals(date))
                return day.getAsJsonArray("times");
        }
        // An unknown worker or day gives an empty array, so contains checks are false instead of
        // failing.
        return new JsonArray();
    }

    private static List<Integer> services(JsonObject record) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement s : record.getAsJsonArray("services"))
            ids.add(s.getAsJsonObject().get("servId").getAsInt());
        // Natural order makes the list independent of the server's order: services 5 and 4 become
        // [4, 5].
        ids.sort(null);
        return ids;
    }

    /**
     * Sets the state directly rather than clicking, so an already checked box stays checked.
     */
    private void check(String service) {
        ((CheckBox) find(service)).setChecked(true);
    }

    private View view(int id) {
        // requireView throws while the shown fragment has no view, so callers use this only after
        // a wait.
        return shown(main).requireView().findViewById(id);
    }

    private void click(int id) {
        // Work that the click posts to the main looper runs before the next step reads the screen.
        view(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View find(String start) {
        View root = shown(main).getView();
        // A fragment without a view gives null, so waitFor conditions keep polling.
        return root == null ? null : find(root, start);
    }

    private static View find(View v, String start) {
        // CheckBox is a TextView, so services are found by their label, and only views actually
        // shown can match.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(start))
            return v;
        // Depth-first: the first match in child order wins.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), start);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void aBasketOrAnOrderTheServerRefusesLeavesTheConfirmationUsable() {
        toServices(2, "Кардиолог");
        check("Приём кардиолога");
        click(R.id.btn_next);
        JsonElement withdrawn;
        synchronized (server.server) {
            // Withdrawing a checked service leaves the basket impossible to price. Confirmation
            // must still allow recording, with the progress bar hidden.
            withdrawn = server.server.data.getAsJsonArray("services").remove(3);
        }
        toConfirmation("20.01.2030", "11:30");
        waitFor(() -> view(R.id.btn_record).isEnabled());
        assertEquals(View.GONE, view(R.id.pb_confirmation).getVisibility());
        assertEquals("Стоимость не рассчитана", text(R.id.tv_basket_sum));

        synchronized (server.server) {
            // With the service restored, going back and choosing the same time prices the basket
            // again, at 2000.0.
            server.server.data.getAsJsonArray("services").add(withdrawn);
        }
        main.onBackPressed();
        toConfirmation("20.01.2030", "11:30");
        waitFor(() -> text(R.id.tv_basket_sum).equals("Итого: 2000.0 ₽"));
        click(R.id.btn_record);
        waitFor(() -> text(R.id.tv_status).startsWith("Вы записаны"));
        synchronized (server.server) {
            // Deleting the new record on the server makes the order request for it fail.
            records().remove(records().size() - 1);
        }
        click(R.id.btn_pay);
        waitFor(() -> text(R.id.tv_status).startsWith("Сервис оплаты временно недоступен"));
        // After that failure the progress bar is hidden and pay can be pressed again.
        assertEquals(View.GONE, view(R.id.pb_confirmation).getVisibility());
        assertTrue(view(R.id.btn_pay).isEnabled());
    }

    @Test
    public void loadsAnsweredAfterTheirBookingScreenIsGoneAreDropped() {
        signIn();
        ActivityController<MainIntentAndListener> controller = Robolectric.buildActivity(MainIntentAndListener.class).setup();
        main = controller.get();
        waitFor(() -> row(R.id.comm_doctors_rv, R.id.comm_serviceitem_tv_text, "Приём терапевта первичный") != null);
        row(R.id.comm_doctors_rv, R.id.comm_serviceitem_tv_text, "Приём терапевта первичный").performClick();
        waitFor(() -> shown(main) instanceof ClinicServiceFragment);
        // Holding the server's monitor keeps the loads of the screens opened here unanswered until
        // the screens are gone. settle then runs the looper while those late answers arrive, and
        // the test passes only if they are dropped without an exception.
        synchronized (server.server) {
            click(R.id.comm_service_btn_record);
            choosePatient();
            waitFor(() -> shown(main) instanceof ServiceSelectionFragment && shown(main).getView() != null);
            main.onBackPressed();
            waitFor(() -> shown(main) instanceof ClinicServiceFragment);
        }
        settle();

        // The second round does the same from a worker's card and from the staff list, cancelling
        // each patient dialog.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_workers));
        waitFor(() -> shown(main) instanceof WorkersFragment && reception("Петров ") != null && reception("Петров ").isEnabled());
        row(R.id.andromeda_workers_rv_workers, R.id.comm_workeritem_fio, "Петров ").performClick();
        waitFor(() -> shown(main) instanceof WorkerFragment && view(R.id.btn_reception_record).isEnabled());
        synchronized (server.server) {
            click(R.id.btn_reception_record);
            cancelDialog();
            main.onBackPressed();
            waitFor(() -> shown(main) instanceof WorkersFragment);
            reception("Петров ").performClick();
            cancelDialog();
            // The activity itself is destroyed while its answers are still held back.
            controller.pause().stop().destroy();
        }
        settle();
    }

    private View reception(String worker) {
        View row = row(R.id.andromeda_workers_rv_workers, R.id.comm_workeritem_fio, worker);
        // Null until the worker's row is bound, so it can be used inside waitFor conditions.
        return row == null ? null : row.findViewById(R.id.andromeda_workeritem_btn_reception);
    }

    private void cancelDialog() {
        // Runs the looper before and after the click, so the dialog exists when its negative
        // button is pressed and the screen has settled afterwards.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    // Runs the main looper for a second, while answers held back by the server arrive.
    private static void settle() {
        // waitFor keeps running the looper until the deadline, well under its 10 s limit.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }
}
