/*
 * Turns on an app-wide PIN lock through the LockManager singleton when the process starts, and
 * names SplashActivity as the splash screen for callers.
 */
package ru.jalnezo.simedpatientcommon;

import android.app.Application;

import ru.jalnezo.simedpatientcommon.start.SplashActivity;

import senatorov.roman.simedpatient_security.managers.LockManager;

public class AndromedaApplication extends Application implements IApplicationViewProvider {
    @Override
    public void onCreate(){
        super.onCreate();

        LockManager<CustomPinActivity> lockManager = LockManager.getInstance();
        lockManager.enableAppLock(this, CustomPinActivity.class);
        lockManager.getAppLock().setLogoId(R.drawable.logo);
        // 3 * 60 * 1000L = 180000; the L suffix keeps the product in long arithmetic.
        lockManager.getAppLock().setTimeout(3 * 60 * 1000L);
    }

    @Override
    public Class getSplashActivityClass() {
        return SplashActivity.class;
    }
}
