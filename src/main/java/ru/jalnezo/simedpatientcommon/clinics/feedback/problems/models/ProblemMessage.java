package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

import android.content.Context;
import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.Locale;

import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper;

/**
 * One message of a problem. source 1 is the clinic, 2 the patient; contentType 2 is an image, sent
 * as base64 in image only by get_feedback_message (lists leave it out).
 */
public class ProblemMessage {
    public long messageId;
    public int contentType;
    public int source;
    public String message;
    public String image;
    public boolean readed;
    public String dateTime;

    private transient Bitmap bitmap;

    /**
     * Null while the image is not loaded.
     */
    public Bitmap getBitmap(Context context) {
        if (bitmap == null)
            bitmap = ImageHelper.Base64ToBitmap(image);
        return bitmap;
    }

    public MessageDateTime getDateTime() {
        MessageDateTime result = new MessageDateTime();
        result.Parce(dateTime);
        return result;
    }

    public static class MessageDateTime extends DateTimeHelper {
        public String getTime() {
            return format("HH:mm");
        }

        public String getShortDottedDate() {
            return format("dd.MM.yy");
        }

        private String format(String pattern) {
            return new SimpleDateFormat(pattern, Locale.US).format(getTimeInMillis());
        }
    }
}
