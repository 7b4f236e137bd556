/*
 * Stand-in for the Android host: Robolectric runs the app. It starts the clinic server stand-in on
 * the port of server_url (ClinicServerRule), launches the launcher SplashActivity, follows the
 * activities started, lets the main looper run until the screen settles, prints the visible views'
 * ids and texts and writes the screen to target/app-start.png. It does the host's part and no more.
 *
 * mvn -q -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import ru.jalnezo.simedpatientcommon.ClinicServerRule;
import ru.jalnezo.simedpatientcommon.start.SplashActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Rule
    public ClinicServerRule server = new ClinicServerRule();

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null; ) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
            settle(activity);
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getName() + ":");
        print(screen);
        File png = new File("target/app-start.png");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** Runs the main looper until what the screen shows stays the same for half a second (at most 15 s). */
    private static void settle(Activity activity) throws InterruptedException {
        String shown = "";
        long end = System.currentTimeMillis() + 15000, still = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - still < 500) {
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            DisplayMetrics size = activity.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, size.widthPixels, size.heightPixels);
            StringBuilder now = new StringBuilder();
            describe(root, now);
            if (!now.toString().equals(shown)) {
                shown = now.toString();
                still = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
    }

    private static void print(View root) {
        StringBuilder text = new StringBuilder();
        describe(root, text);
        System.out.print(text);
    }

    /** One line per visible view that has an id or a text. */
    private static void describe(View view, StringBuilder out) {
        if (!view.isShown())
            return;
        String id = "";
        if (view.getId() != View.NO_ID)
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = "0x" + Integer.toHexString(view.getId());
            }
        String text = "";
        if (view instanceof TextView) {
            text = ((TextView) view).getText().toString();
            if (text.isEmpty() && view instanceof EditText && ((EditText) view).getHint() != null)
                text = "(hint) " + ((EditText) view).getHint();
        }
        if (!id.isEmpty() || !text.isEmpty())
            out.append("  ").append(view.getClass().getSimpleName()).append(' ').append(id.isEmpty() ? "-" : id)
                    .append(text.isEmpty() ? "" : " \"" + text + "\"").append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), out);
    }
}
