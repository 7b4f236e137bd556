/*
 * Plain holder of one reception record's fields, with its date and time kept as separate strings.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * A RECEPTION_RECORD_HISTORY row.
 */
public class ReceptionDataModel {
    public int id;
    public int duration;
    public int patient_id;
    public int branch_id;
    public int clinic_id;
    public int is_sent;
    public int originalId;
    public String date;
    public String time;
    public String worker;
    public String doctor;
    public String comment;
    public float evaluation;
}
