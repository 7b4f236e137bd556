/*
 * Writes one timestamped line per call to a log file in the app's files folder, after first
 * passing the message to SLogger.
 */
package ru.jalnezo.simedpatientcommon.log;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;

/**
 * Appends an entry to the app's log file (files/app.log) off the main thread.
 */
public class AddToLogAsync extends AsyncTask<Void, Void, Void> {

    public static final String WARNING = "WARNING";

    private final File mFile;
    private final String mLine;

    private AddToLogAsync(Context context, String level, String source, String message) {
        mFile = new File(context.getFilesDir(), "app.log");
        // The line is built at construction, so its time is the moment of the call, not the moment
        // of the write. It uses DateTimeHelper's yyyy-MM-dd'T'HH:mm:ss text.
        mLine = new DateTimeHelper() + " " + level + " " + source + ": " + message + "\n";
    }

    public static void addToLog(Context context, String level, String source, String message) {
        // Sends the message to SLogger as a warning, whatever level is given.
        SLogger.w(source, message);
        new AddToLogAsync(context, level, source, message).execute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // true opens the file in append mode. If writing fails, the error is only logged and the
        // entry is lost.
        try (FileWriter writer = new FileWriter(mFile, true)) {
            writer.write(mLine);
        } catch (IOException e) {
            SLogger.e("AddToLogAsync", e.toString());
        }
        return null;
    }
}
