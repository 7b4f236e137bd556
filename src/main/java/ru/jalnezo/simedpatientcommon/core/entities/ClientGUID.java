/*
 * Holds a single GUID string in one public field.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

public class ClientGUID {
    public String GUID;
}
