/*
 * Shows long toasts by posting to the main looper, so callers on worker threads can use it; Debug
 * always writes to the debug log and adds the toast only when the app's debuggable flag is set.
 */
package ru.jalnezo.simedpatientcommon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts from any thread. Message is for the user; Debug shows only in a debuggable build.
 */
public class ToastMaster {

    public static void Message(final Context context, final String text) {
        // A null context drops the message silently.
        if (context == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void Debug(Context context, String text) {
        SLogger.d("ToastMaster", text);
        if (context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            Message(context, text);
    }
}
