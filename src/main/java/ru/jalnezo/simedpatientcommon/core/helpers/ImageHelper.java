package ru.jalnezo.simedpatientcommon.core.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class ImageHelper {

    /**
     * Decodes base64 image text; a data-URI prefix ("data:image/png;base64,") is dropped. Returns
     * null for empty text or bytes that are no image.
     */
    public static Bitmap Base64ToBitmap(String base64) {
        if (StringHelper.IsNullOrWhiteSpace(base64))
            return null;
        String clear = base64.contains(",") ? base64.substring(base64.indexOf(',') + 1) : base64;
        try {
            byte[] bytes = Base64.decode(clear, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
