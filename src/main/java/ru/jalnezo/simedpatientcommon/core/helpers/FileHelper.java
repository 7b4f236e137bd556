package ru.jalnezo.simedpatientcommon.core.helpers;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;

public class FileHelper {

    /**
     * Writes the text into the app's files directory under fileName.
     */
    public static File writeFile(Context context, String fileName, String content) throws IOException {
        File file = new File(context.getFilesDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * Writes the bytes into dir/fileName, reporting onPreExecute, then onPostExecute with the file,
     * or with null when writing failed. With no bytes there is nothing to write and nothing is
     * reported. An existing file is replaced only when overwrite is set.
     */
    public static File writeFile(File dir, byte[] data, String fileName,
                                 OnSimpleProcessingChangesListener<File> listener, boolean overwrite) {
        if (data == null || data.length == 0)
            return null;
        if (listener != null)
            listener.onPreExecute();
        File file = new File(dir, fileName);
        File result = file;
        if (overwrite || !file.exists()) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                result = null;
            }
        }
        if (listener != null)
            listener.onPostExecute(result);
        return result;
    }
}
