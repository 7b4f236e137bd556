/*
 * Stand-in for decoro's ru.tinkoff.decoro.TextUtils: the served decoro versions lack this class.
 * Only isEmpty is called.
 */
package ru.tinkoff.decoro;

public class TextUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
