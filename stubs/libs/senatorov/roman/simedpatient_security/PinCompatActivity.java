/*
 * Part of the replacement of the app lock library senatorov.roman.simedpatient_security (see
 * managers.LockManager): an AppCompatActivity that asks the app lock for the PIN screen when it
 * resumes, and marks the app active when it pauses.
 */
package senatorov.roman.simedpatient_security;

import androidx.appcompat.app.AppCompatActivity;

import senatorov.roman.simedpatient_security.managers.AppLock;
import senatorov.roman.simedpatient_security.managers.LockManager;

public class PinCompatActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        AppLock lock = LockManager.getInstance().getAppLock();
        if (lock != null)
            lock.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        AppLock lock = LockManager.getInstance().getAppLock();
        if (lock != null)
            lock.setLastActiveMillis();
        super.onPause();
    }
}
