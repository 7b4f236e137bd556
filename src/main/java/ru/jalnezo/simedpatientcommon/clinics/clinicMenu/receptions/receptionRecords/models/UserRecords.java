package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

import java.util.List;

/**
 * The patient's reception records as the server lists them.
 */
public class UserRecords {
    public List<ReceptionRecord> history;
}
