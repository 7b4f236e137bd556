/*
 * Working replacement of the app lock library senatorov.roman.simedpatient_security (a repackaged
 * LolliPin, not served by any registry). Only the members the app calls, plus what they need to
 * work: the PIN screen class is registered here and the AppLock keeps the PIN and the timeout.
 */
package senatorov.roman.simedpatient_security.managers;

import android.content.Context;

public class LockManager<T extends AppLockActivity> {

    private static LockManager instance;
    private AppLock mAppLock;

    public static synchronized LockManager getInstance() {
        if (instance == null)
            instance = new LockManager();
        return instance;
    }

    /**
     * Registers the PIN screen; a new lock starts with no logo and no timeout.
     */
    public void enableAppLock(Context context, Class<T> activityClass) {
        mAppLock = new AppLock(context.getApplicationContext(), activityClass);
    }

    /**
     * Null until enableAppLock.
     */
    public AppLock getAppLock() {
        return mAppLock;
    }
}
