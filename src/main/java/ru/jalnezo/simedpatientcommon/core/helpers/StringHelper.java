/*
 * Null-tolerant string checks used by the other helpers.
 */
package ru.jalnezo.simedpatientcommon.core.helpers;

public class StringHelper {

    public static boolean IsNullOrWhiteSpace(String value) {
        // Blank means null or only whitespace, so "  " gives true and " a " gives false.
        return value == null || value.trim().isEmpty();
    }

    /**
     * Null-safe comparison: two nulls are equal.
     */
    public static boolean Equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
