package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * A clinic's setting for the app as the server sends it.
 */
public class MobileSetting {
    public String name;
    public String value;
}
