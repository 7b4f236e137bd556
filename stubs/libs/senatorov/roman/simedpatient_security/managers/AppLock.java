/*
 * Part of the replacement of the app lock library senatorov.roman.simedpatient_security (see
 * LockManager). Stores a hash of the PIN and the last time a PinCompatActivity was active in the
 * app's preferences, and opens the PIN screen when a PinCompatActivity resumes after the timeout.
 */
package senatorov.roman.simedpatient_security.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class AppLock {

    public static final String EXTRA_TYPE = "type";
    /** Create a PIN: entered twice, then stored. */
    public static final int ENABLE_PINLOCK = 0;
    /** Ask for the stored PIN. */
    public static final int UNLOCK_PIN = 4;

    private static final String PREFS = "simedpatient_security";
    private static final String KEY_PASSCODE = "passcode";
    private static final String KEY_LAST_ACTIVE = "last_active";

    private final Context mContext;
    private final Class<? extends AppLockActivity> mActivityClass;
    private int mLogoId;
    private long mTimeout;
    /** The PIN screen was opened to unlock and has not been passed yet. */
    private boolean mLocked;

    AppLock(Context context, Class<? extends AppLockActivity> activityClass) {
        mContext = context;
        mActivityClass = activityClass;
    }

    public void setLogoId(int logoId) {
        mLogoId = logoId;
    }

    public int getLogoId() {
        return mLogoId;
    }

    /**
     * Milliseconds a PinCompatActivity may stay away before the PIN is asked again.
     */
    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    public boolean isPasscodeSet() {
        return prefs().contains(KEY_PASSCODE);
    }

    void setPasscode(String passcode) {
        prefs().edit().putString(KEY_PASSCODE, hash(passcode)).apply();
    }

    boolean checkPasscode(String passcode) {
        return hash(passcode).equals(prefs().getString(KEY_PASSCODE, null));
    }

    /**
     * Not while the PIN screen waits to be passed, so leaving it never counts as activity.
     */
    public void setLastActiveMillis() {
        if (!mLocked)
            prefs().edit().putLong(KEY_LAST_ACTIVE, System.currentTimeMillis()).apply();
    }

    /**
     * The right PIN was entered (or a new one made).
     */
    void onUnlocked() {
        mLocked = false;
        setLastActiveMillis();
    }

    /**
     * Opens the PIN screen when a PIN is stored and the activity comes back after more than the
     * timeout, or was never active, or the PIN screen was left without the PIN.
     */
    public void onActivityResumed(Activity activity) {
        if (!isPasscodeSet())
            return;
        long lastActive = prefs().getLong(KEY_LAST_ACTIVE, 0);
        if (!mLocked && lastActive > 0 && System.currentTimeMillis() - lastActive <= mTimeout)
            return;
        mLocked = true;
        activity.startActivity(new Intent(activity, mActivityClass).putExtra(EXTRA_TYPE, UNLOCK_PIN));
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String hash(String passcode) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(passcode.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
