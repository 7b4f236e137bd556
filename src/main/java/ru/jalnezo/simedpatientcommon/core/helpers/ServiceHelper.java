/*
 * Small wrappers over Android service calls: check by class name whether a service is running,
 * start one with string extras, or stop it.
 */
package ru.jalnezo.simedpatientcommon.core.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public class ServiceHelper {

    /**
     * Scans the running services reported by ActivityManager and matches each component's class
     * name against the given class. If the manager is unavailable, it returns false.
     */
    public static boolean ServiceIsStarted(Context context, Class serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null)
            return false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Starts the service with the map's entries as string extras.
     */
    public static void StartService(Context context, Class serviceClass, Map<String, String> extras) {
        // A null map starts the service without extras.
        Intent intent = new Intent(context, serviceClass);
        if (extras != null)
            for (Map.Entry<String, String> entry : extras.entrySet())
                intent.putExtra(entry.getKey(), entry.getValue());
        context.startService(intent);
    }

    public static void StopService(Context context, Class serviceClass) {
        // Stops the service by its component, whatever extras it was started with.
        context.stopService(new Intent(context, serviceClass));
    }
}
