/*
 * Reads the clinic and branch ids from string resources and parses them as ints; a non-numeric
 * value throws NumberFormatException.
 */
package ru.jalnezo.simedpatientcommon;

import android.content.Context;

public class DataPathDefault {
    public static int clinicIdLoadFromXml(Context context) { return Integer.parseInt(context.getResources().getString(R.string.clinic_identificator)); }

    public static int branchIdLoadFromXml(Context context) {
        return Integer.parseInt(context.getResources().getString(R.string.branch_identificator));
    }
}
