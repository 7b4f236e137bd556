package ru.jalnezo.simedpatientcommon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper;

public class StaticMethods {

    /**
     * Draws the base64 image, scaled to fit and centred, on a copy of the background. An image
     * that does not decode gives the plain background.
     */
    public static Bitmap getLogo(Bitmap background, String image) {
        Bitmap result = background.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap logo = ImageHelper.Base64ToBitmap(image);
        if (logo == null)
            return result;
        int w = result.getWidth(), h = result.getHeight();
        float scale = Math.min((float) w / logo.getWidth(), (float) h / logo.getHeight());
        int lw = Math.round(logo.getWidth() * scale), lh = Math.round(logo.getHeight() * scale);
        new Canvas(result).drawBitmap(logo, null, new Rect((w - lw) / 2, (h - lh) / 2, (w + lw) / 2, (h + lh) / 2), null);
        return result;
    }
}
