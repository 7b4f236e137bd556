/*
 * Stand-in for Yandex MapKit's MapKitFactory (com.yandex.android:maps.mobile): the real library
 * loads native map code, which is not served here and can't run under Robolectric. It keeps the
 * key; nothing else of MapKit is called.
 */
package com.yandex.mapkit;

import android.content.Context;

public class MapKitFactory {

    private static String apiKey;

    public static void setApiKey(String key) {
        apiKey = key;
    }

    public static void initialize(Context context) {
        if (apiKey == null)
            throw new IllegalStateException("MapKitFactory.setApiKey must be called before initialize");
    }
}
