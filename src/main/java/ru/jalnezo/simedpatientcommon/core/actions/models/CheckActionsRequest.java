package ru.jalnezo.simedpatientcommon.core.actions.models;

import java.util.List;

/**
 * The patient and the GUIDs of the actions still unfinished on this device.
 */
public class CheckActionsRequest {
    public int medorgId;
    public String phone;
    public String barcode;
    public List<String> GUIDs;
}
