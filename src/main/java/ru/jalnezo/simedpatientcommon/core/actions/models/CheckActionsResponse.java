package ru.jalnezo.simedpatientcommon.core.actions.models;

import java.util.List;

/**
 * Actions new to this device, and the sent GUIDs the clinic does not know (to delete locally).
 */
public class CheckActionsResponse {
    public List<PatientAction> Actions;
    public List<String> NotFoundedActions;
}
