/*
 * Wraps a private SharedPreferences file named auth that holds the username, the last auth token
 * and a client GUID. Writes use apply, so they are saved to disk asynchronously but are visible at
 * once to reads on the same preferences.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The sign-in data kept on the device: this device's client id and the last token.
 */
public class AuthPreferences {

    private static final String KEY_USERNAME = "username";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_CLIENT_GUID = "client_guid";

    private final SharedPreferences mPreferences;

    public AuthPreferences(Context context) {
        mPreferences = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
    }

    public String getUsername() {
        // Null when nothing was stored.
        return mPreferences.getString(KEY_USERNAME, null);
    }

    public void setUsername(String username) {
        mPreferences.edit().putString(KEY_USERNAME, username).apply();
    }

    public String getAuthToken() {
        return mPreferences.getString(KEY_AUTH_TOKEN, null);
    }

    public void setAuthToken(String authToken) {
        mPreferences.edit().putString(KEY_AUTH_TOKEN, authToken).apply();
    }

    /**
     * Made once per installation.
     */
    public String getClientGuid() {
        String guid = mPreferences.getString(KEY_CLIENT_GUID, null);
        // The UUID is generated and saved on the first read, so later reads return the same value
        // until app data is cleared.
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            mPreferences.edit().putString(KEY_CLIENT_GUID, guid).apply();
        }
        return guid;
    }
}
