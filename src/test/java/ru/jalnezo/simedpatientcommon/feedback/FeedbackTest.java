/*
 * Tests the patient's problem reports and related screens against the server's problems data.
 * Covered are the list, the creation dialog and full-screen form, a problem's message thread, the
 * FAQ, the routing of push extras, and the image binding of promotion rows. The seeded server data
 * has one problem with two messages. The helpers open the list, wait for an adapter to reach an
 * exact item count, and force rows to bind before reading them.
 */
package ru.jalnezo.simedpatientcommon.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import ru.jalnezo.simedpatientcommon.AppTest;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.faq.FAQFragment;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.creation.ProblemCreationFragment;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.list.ProblemsFragment;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages.ProblemMessagesFragment;
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionRVAdapter;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.Promotion;
import ru.jalnezo.simedpatientcommon.start.MainIntentAndListener;

public class FeedbackTest extends AppTest {

    /**
     * Base64 image data used both as a message image and as a promotion banner.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAGUlEQVR42mM4YGDwnxLMMGrAqAGjBgwXAwDeIh8f2xNMugAAAABJRU5ErkJggg==";

    private MainIntentAndListener main;

    private JsonArray problems() {
        return server.server.data.getAsJsonArray("problems");
    }

    private JsonArray messages(int problem) {
        return problems().get(problem).getAsJsonObject().getAsJsonArray("messages");
    }

    private JsonObject message(int problem, int index) {
        return messages(problem).get(index).getAsJsonObject();
    }

    /**
     * The seeded data has one problem, so the list is returned once it shows one row.
     */
    private RecyclerView openProblems() {
        signIn();
        main = startMain(new Intent());
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_problem));
        waitFor(() -> shown(main) instanceof ProblemsFragment);
        return list(R.id.rv_problems, 1);
    }

    private RecyclerView list(int id, int count) {
        // The condition reads the view directly, so a shown fragment without a view fails at once,
        // because waitFor turns any exception into a failure.
        waitFor(() -> {
            RecyclerView rv = shown(main).getView().findViewById(id);
            return rv.getAdapter() != null && rv.getAdapter().getItemCount() == count;
        });
        // Read again after the wait, since the shown fragment may have been replaced meanwhile.
        return shown(main).getView().findViewById(id);
    }

    private static View row(RecyclerView rv, int position) {
        // Exact size specs let the RecyclerView bind holders without a real layout pass; a
        // position that is still unbound gives a null holder and fails here.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View creationDialog() {
        shown(main).getView().findViewById(R.id.btn_create).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("ProblemCreationDialogFragment");
        // The root view is reached from a known child, because the dialog's own view is what holds
        // the controls.
        View view = dialog.getDialog().findViewById(R.id.ll_controls).getRootView();
        // The form is usable only once loading has ended, that is once the categories have
        // arrived.
        waitFor(() -> view.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        return view;
    }

    @Test
    public void createdProblemIsStoredAndListed() {
        RecyclerView rv = openProblems();
        View dialog = creationDialog();
        Spinner categories = dialog.findViewById(R.id.sp_categories);
        // The seeded data offers three categories, and position 2 is stored as category id 3.
        assertEquals(3, categories.getAdapter().getCount());
        categories.setSelection(2);
        ((EditText) dialog.findViewById(R.id.et_message)).setText("Долго ждал в регистратуре");
        dialog.findViewById(R.id.btn_send).performClick();

        waitFor(() -> problems().size() == 2);
        JsonObject stored = problems().get(1).getAsJsonObject();
        assertEquals(3, stored.get("categoryId").getAsInt());
        assertEquals(PHONE, stored.get("phone").getAsString());
        assertEquals("Долго ждал в регистратуре", stored.get("message").getAsString());

        // The new problem is listed first with its category name and the status of a new problem,
        // and the dialog is closed after success.
        rv = list(R.id.rv_problems, 2);
        View first = row(rv, 0);
        assertEquals("Долго ждал в регистратуре", text(first, R.id.tv_title));
        assertEquals("Другое", text(first, R.id.tv_category));
        assertEquals("Новое", text(first, R.id.tv_status));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ProblemCreationDialogFragment"));
    }

    @Test
    public void problemWithoutTextOrCategoryIsNotCreated() {
        openProblems();
        View dialog = creationDialog();
        // Sending with no text fails with a toast, keeps the form open and stores nothing.
        dialog.findViewById(R.id.btn_send).performClick();
        waitFor(() -> main.getString(R.string.feedback_send_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_controls).getVisibility());
        assertEquals(1, problems().size());

        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ProblemCreationDialogFragment")).dismiss();
        // From now on the server answers with no categories, so the next dialog has none to
        // choose.
        server.server.data.add("problemCategories", new JsonArray());
        dialog = creationDialog();
        ((EditText) dialog.findViewById(R.id.et_message)).setText("Текст");
        dialog.findViewById(R.id.btn_send).performClick();
        idle();
        // With text but no category the form refuses at once, before any request, and the problem
        // count stays one.
        assertEquals("Невозможно выбрать категорию. Проверьте подключение к интернету",
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, problems().size());
    }

    @Test
    public void messagesAreShownReadAndSent() {
        RecyclerView rv = openProblems();
        // The seeded problem has an unread message, shown by its marker.
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.iv_unread).getVisibility());
        // A third message is copied from the second as an image message, already read, so the
        // thread gets one row of each expected type.
        JsonObject image = message(0, 1).deepCopy();
        image.addProperty("messageId", 3);
        image.addProperty("contentType", 2);
        image.addProperty("readed", true);
        image.addProperty("image", PNG);
        messages(0).add(image);
        row(rv, 0).performClick();
        waitFor(() -> shown(main) instanceof ProblemMessagesFragment);
        rv = list(R.id.rv_messages, 3);
        assertEquals("Не приходит напоминание о записи",
                ((TextView) shown(main).getView().findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Запись на 14 декабря", text(row(rv, 0), R.id.tv_message));
        assertEquals("Проверили: напоминание придёт за сутки до приёма.", text(row(rv, 1), R.id.tv_message));
        // Each row's view type must follow the order of the messages.
        int[] types = {4, 3, 1};
        for (int i = 0; i < 3; i++)
            assertEquals(types[i], rv.getAdapter().getItemViewType(i));
        // Opening the thread marks the unread message as read on the server.
        waitFor(() -> message(0, 1).get("readed").getAsBoolean());
        RecyclerView images = rv;
        // The image row's progress bar goes away once the image is decoded.
        waitFor(() -> row(images, 2).findViewById(R.id.pb).getVisibility() == View.GONE);

        View screen = shown(main).getView();
        ((EditText) screen.findViewById(R.id.et_message)).setText("Спасибо");
        screen.findViewById(R.id.btn_send).performClick();
        waitFor(() -> messages(0).size() == 4);
        assertEquals("Спасибо", message(0, 3).get("message").getAsString());
        // A message sent by the patient is stored with source 2 and appended to the thread.
        assertEquals(2, message(0, 3).get("source").getAsInt());
        rv = list(R.id.rv_messages, 4);
        assertEquals("Спасибо", text(row(rv, 3), R.id.tv_message));

        // After back, the row must lose its unread marker once the reload arrives.
        main.onBackPressed();
        waitFor(() -> shown(main) instanceof ProblemsFragment);
        // the list shown from the cache first is replaced by the one reloaded on back
        waitFor(() -> row(list(R.id.rv_problems, 1), 0).findViewById(R.id.iv_unread).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void faqShowsOnlyCategoriesWithQuestions() {
        signIn();
        main = startMain(new Intent());
        main.ChangeFragment(new FAQFragment(), "FAQFragment", true);
        RecyclerView rv = list(R.id.recycler_view, 2);
        assertEquals("Запись на приём", text(row(rv, 0), R.id.tv_name));
        assertEquals("Оплата", text(row(rv, 1), R.id.tv_name));
    }

    @Test
    public void pushOpensTheProblemOrTheList() {
        signIn();
        // target_type 2 with a numeric id opens that problem's thread directly.
        main = startMain(new Intent().putExtra("target_type", "2").putExtra("target_id", "1"));
        waitFor(() -> shown(main) instanceof ProblemMessagesFragment);
        list(R.id.rv_messages, 2);

        // A target_id that is not a number falls back to the problem list.
        main = startMain(new Intent().putExtra("target_type", "2").putExtra("target_id", "abc"));
        waitFor(() -> shown(main) instanceof ProblemsFragment);
        list(R.id.rv_problems, 1);

        // An id the server has no problem for ends in the load-failed toast.
        main = startMain(new Intent().putExtra("target_type", "2").putExtra("target_id", "99"));
        waitFor(() -> main.getString(R.string.feedback_load_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void fullScreenProblemFormWithoutCategorySendsNothing() {
        signIn();
        main = startMain(new Intent());
        // The category list is emptied before the form asks for it.
        server.server.data.add("problemCategories", new JsonArray());
        synchronized (server.server) {
            // sent before the categories have come
            main.ChangeFragment(ProblemCreationFragment.newInstance(0, 0), "ProblemCreationFragment", true);
            idle();
            shown(main).getView().findViewById(R.id.btn_send).performClick();
        }
        // Once the empty categories have arrived, sending with text still sends nothing and keeps
        // the controls visible.
        waitFor(() -> ((Spinner) shown(main).getView().findViewById(R.id.sp_categories)).getAdapter() != null);
        ((EditText) shown(main).getView().findViewById(R.id.et_message)).setText("Текст");
        shown(main).getView().findViewById(R.id.btn_send).performClick();
        idle();
        assertEquals(View.VISIBLE, shown(main).getView().findViewById(R.id.ll_controls).getVisibility());
        assertEquals(1, problems().size());
    }

    @Test
    public void promotionRowWithoutBannerDropsTheImageOfTheRowBefore() {
        // The second promotion has no banner, so binding it to the same holder must clear the
        // image left by the first.
        Promotion banner = new Promotion(), plain = new Promotion();
        banner.bannerImage = PNG;
        PromotionRVAdapter adapter = new PromotionRVAdapter(new ArrayList<>(Arrays.asList(banner, plain)), app);
        // Both positions are bound to one holder, which is how a recycled row is reused.
        PromotionRVAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        ImageView image = holder.itemView.findViewById(R.id.advertising_block_image);
        adapter.onBindViewHolder(holder, 0);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        adapter.onBindViewHolder(holder, 1);
        assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());
    }
}
