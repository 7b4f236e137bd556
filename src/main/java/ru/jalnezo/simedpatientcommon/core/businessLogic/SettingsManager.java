/*
 * Reads a clinic's named settings as text through SettingsDBHelper and converts them, falling back
 * to the caller's default when no row exists or the text will not parse.
 */
package ru.jalnezo.simedpatientcommon.core.businessLogic;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.core.database.SettingsDBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.MobileSettingsEntity;

/**
 * A clinic's settings for the app, read from CLINIC_SETTINGS; an unknown setting gives the default.
 */
public class SettingsManager {

    public enum SettingType {
        PhoneValidationMode,
        AllowRecordWithoutServices
    }

    public static int getIntOption(Context context, int clinicId, String name, int defaultValue) {
        String value = read(context, clinicId, name);
        try {
            // Spaces are trimmed first, so " 12 " gives 12, while "abc" or "" gives the default.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The stored text ("true"/"false"), or the default as text.
     */
    public static String getBooleanOption(Context context, int clinicId, String name, boolean defaultValue) {
        String value = read(context, clinicId, name);
        // The text is not checked, so a stored "yes" comes back as "yes" rather than as "true" or
        // "false".
        return value == null ? String.valueOf(defaultValue) : value.trim();
    }

    /**
     * Null both when no row matches the clinic and name and when the row's value is null.
     */
    private static String read(Context context, int clinicId, String name) {
        MobileSettingsEntity setting = new SettingsDBHelper(context).readClinicSettingsAtName(clinicId, name);
        return setting == null ? null : setting.value;
    }
}
