/*
 * Robolectric tests of the clinic's services list and the workers list with its specialty filter,
 * of the single service and worker screens, and of how both lists react to failed or late server
 * answers. start() signs in and launches the main activity into the field main. The helpers then
 * find views inside whichever fragment is shown, wait for a list to reach an expected item count
 * and lay it out so its rows can be read. Some tests remove or hold back parts of the test
 * server's JSON under server.server's lock.
 */
package ru.jalnezo.simedpatientcommon.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import ru.jalnezo.simedpatientcommon.AndromedaServicesFragment;
import ru.jalnezo.simedpatientcommon.AppTest;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicServices.ClinicServiceFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicServices.ClinicServicesViewModel;
import ru.jalnezo.simedpatientcommon.start.MainIntentAndListener;

public class StaffTest extends AppTest {

    /**
     * Set by start(); every helper reads views through it, so start() must run first.
     */
    private MainIntentAndListener main;

    private void start() {
        signIn();
        main = startMain(new Intent(app, MainIntentAndListener.class));
    }

    private View view(int id) {
        return shown(main).getView().findViewById(id);
    }

    /**
     * Waits until the list exists and its adapter holds exactly count items, then lays it out 8000
     * pixels tall so every row gets a bound view holder.
     */
    private RecyclerView list(int id, int count) {
        waitFor(() -> view(id) != null && ((RecyclerView) view(id)).getAdapter().getItemCount() == count);
        RecyclerView rv = (RecyclerView) view(id);
        int w = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        rv.measure(w, View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        return rv;
    }

    private static View row(RecyclerView rv, int i) {
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(shown(main).getView(), id);
    }

    private void openWorkers() {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_workers));
        waitShown(WorkersFragment.class);
    }

    /**
     * Waits for both the fragment type and its view, since view() reads through getView().
     */
    private <T extends Fragment> void waitShown(Class<T> type) {
        waitFor(() -> type.isInstance(shown(main)) && shown(main).getView() != null);
    }

    @Test
    public void servicesOfTheDoctorAreListedSearchedAndOpened() {
        start();
        // The services list is the first screen shown after start.
        assertTrue(shown(main) instanceof AndromedaServicesFragment);
        RecyclerView rv = list(R.id.comm_doctors_rv, 3);
        assertEquals("Приём терапевта первичный", text(row(rv, 0), R.id.comm_serviceitem_tv_text));
        assertEquals("B01.047.001", text(row(rv, 0), R.id.comm_service_tv_serviceitem_code));
        // Prices print as doubles, so a cost of 1500 shows as 1500.0.
        assertEquals("Стоимость 1500.0 ₽", text(row(rv, 0), R.id.comm_serviceitem_tv_price));
        waitFor(() -> text(R.id.comm_services_tv_doctor_name).equals("Терапевт"));

        EditText search = (EditText) view(R.id.comm_service_et_search);
        // Search ignores case, so upper-case ПОВТОР finds the same single service, and a blank
        // query restores all three.
        search.setText("ПОВТОР");
        rv = list(R.id.comm_doctors_rv, 1);
        assertEquals("Приём терапевта повторный", text(row(rv, 0), R.id.comm_serviceitem_tv_text));
        search.setText(" ");
        list(R.id.comm_doctors_rv, 3);
        search.setText("повтор");
        rv = list(R.id.comm_doctors_rv, 1);

        row(rv, 0).performClick();
        waitShown(ClinicServiceFragment.class);
        assertEquals("Приём терапевта повторный", text(R.id.comm_service_tv_service_name));
        assertEquals("B01.047.002", text(R.id.comm_service_tv_service_code));
        assertEquals("Стоимость 1200.0 ₽", text(R.id.comm_service_tv_service_price));
        assertEquals("Терапевт", text(R.id.comm_service_tv_doctor_name));

        // Back must keep both the typed query and its filtered result.
        main.onBackPressed();
        waitShown(AndromedaServicesFragment.class);
        assertEquals("повтор", text(R.id.comm_service_et_search));
        assertEquals(1, list(R.id.comm_doctors_rv, 1).getAdapter().getItemCount());
    }

    @Test
    public void workersAreListedFilteredAndOpened() {
        start();
        openWorkers();
        // Four workers, listed in order of full name.
        RecyclerView rv = list(R.id.andromeda_workers_rv_workers, 4);
        String[] fio = {"Иванова Анна Петровна", "Кузнецова Мария Сергеевна", "Петров Сергей Иванович", "Сидоров Олег Николаевич"};
        for (int i = 0; i < 4; i++)
            assertEquals(fio[i], text(row(rv, i), R.id.comm_workeritem_fio));
        RecyclerView rows = rv;
        // The nearest-appointment texts arrive after the rows, so the test waits for them; the
        // reception button is enabled only for a worker who has an appointment.
        waitFor(() -> text(row(rows, 0), R.id.nearest_appointment).equals("Ближайшая запись на 15.01.2030")
                && text(row(rows, 3), R.id.nearest_appointment).equals("Записи на ближайшее время нет"));
        assertTrue(row(rv, 0).findViewById(R.id.andromeda_workeritem_btn_reception).isEnabled());
        assertFalse(row(rv, 3).findViewById(R.id.andromeda_workeritem_btn_reception).isEnabled());

        Spinner spinner = (Spinner) view(R.id.andromeda_workers_sp_doctors);
        // The spinner holds the all-specialties entry at 0 and then three specialties, filled
        // after the screen opens.
        waitFor(() -> spinner.getCount() == 4);
        assertEquals("Все специальности", spinner.getItemAtPosition(0));
        assertEquals("Кардиолог", spinner.getItemAtPosition(1));
        assertEquals("Терапевт", spinner.getItemAtPosition(3));
        // Switching the filter away and back shows that it is applied on each change.
        spinner.setSelection(1);
        list(R.id.andromeda_workers_rv_workers, 2);
        spinner.setSelection(0);
        list(R.id.andromeda_workers_rv_workers, 4);
        spinner.setSelection(1);
        rv = list(R.id.andromeda_workers_rv_workers, 2);
        assertEquals(fio[1], text(row(rv, 0), R.id.comm_workeritem_fio));
        assertEquals(fio[2], text(row(rv, 1), R.id.comm_workeritem_fio));
        // Петров appears under Кардиолог here and under Терапевт in the next test, and his screen
        // lists both specialties.
        RecyclerView petrov = rv;
        waitFor(() -> text(row(petrov, 1), R.id.nearest_appointment).startsWith("Ближайшая"));

        row(rv, 1).performClick();
        waitShown(WorkerFragment.class);
        assertEquals(fio[2], text(R.id.andromeda_worker_fio));
        assertEquals("Кардиолог, терапевт", text(R.id.andromeda_worker_specialization));
        assertEquals("Кандидат медицинских наук", text(R.id.andromeda_worker_qualification));
        assertEquals("Взрослые и дети", text(R.id.andromeda_worker_with_adult));
        assertEquals("Ближайшая запись на 18.01.2030", text(R.id.tv_free_day_worker));
        assertTrue(view(R.id.btn_reception_record).isEnabled());
        assertEquals(2, list(R.id.andromeda_worker_rv_services, 2).getAdapter().getItemCount());
    }

    @Test
    public void allDoctorsOpensTheWorkersOfTheDoctorAfterThePatientIsPicked() {
        start();
        list(R.id.comm_doctors_rv, 3);
        // The all-doctors button first shows a dialog; the services screen stays until its
        // positive button is pressed, then the workers list opens filtered to Терапевт.
        view(R.id.comm_doctors_btn_all_doctors).performClick();
        idle();
        assertTrue(shown(main) instanceof AndromedaServicesFragment);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitShown(WorkersFragment.class);
        Spinner spinner = (Spinner) view(R.id.andromeda_workers_sp_doctors);
        waitFor(() -> "Терапевт".equals(spinner.getSelectedItem()));
        RecyclerView rv = list(R.id.andromeda_workers_rv_workers, 2);
        assertEquals("Иванова Анна Петровна", text(row(rv, 0), R.id.comm_workeritem_fio));
        assertEquals("Петров Сергей Иванович", text(row(rv, 1), R.id.comm_workeritem_fio));
    }

    @Test
    public void failedTransfersAreToldOnBothLists() throws Exception {
        // While the socket from dropConnections() is open the loads fail and each list shows its
        // own error toast; try-with-resources closes the socket at the end.
        try (ServerSocket dropping = dropConnections()) {
            start();
            waitFor(() -> ShadowToast.showedToast("Ошибка загрузки данных. Проверьте подключение к интернету"));
            assertEquals(0, list(R.id.comm_doctors_rv, 0).getAdapter().getItemCount());
            openWorkers();
            waitFor(() -> ShadowToast.showedToast("Ошибка загрузки списка врачей. Проверьте подключение к интернету"));
            // After the failure the workers' progress bar is hidden and the empty list stays
            // visible.
            assertEquals(View.GONE, view(R.id.andromeda_workers_pb).getVisibility());
            assertEquals(View.VISIBLE, view(R.id.andromeda_workers_rv_workers).getVisibility());
        }
    }

    @Test
    public void aFailedServicesLoadIsMadeAgainAndALateOneKeepsTheSearch() {
        JsonElement services;
        // Removing services makes the first load fail; the removed JSON is kept so it can be put
        // back later.
        synchronized (server.server) {
            services = server.server.data.remove("services");
        }
        start();
        ClinicServicesViewModel vm = new ViewModelProvider(main).get(ClinicServicesViewModel.class);
        // Waits for the failed load to end before leaving the screen.
        waitFor(() -> Boolean.FALSE.equals(vm.getIsLoading().getValue()));
        openWorkers();
        // While this lock is held, the reload that going home starts cannot be answered, so the
        // search text is typed before the services arrive.
        synchronized (server.server) {
            server.server.data.add("services", services);
            NavigationView nav = main.findViewById(R.id.nav_view);
            main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_home));
            waitShown(AndromedaServicesFragment.class);
            ((EditText) view(R.id.comm_service_et_search)).setText("повтор");
            idle();
        }
        // The late answer must still be filtered by the typed query, leaving one row.
        RecyclerView rv = list(R.id.comm_doctors_rv, 1);
        assertEquals("Приём терапевта повторный", text(row(rv, 0), R.id.comm_serviceitem_tv_text));
    }
}
