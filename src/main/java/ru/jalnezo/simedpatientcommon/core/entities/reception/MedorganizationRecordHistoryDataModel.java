/*
 * Plain holder of one past visit: the clinic, branch and patient ids, the doctor and worker names,
 * date, time, duration, the patient's rating and whether that rating was sent.
 */
package ru.jalnezo.simedpatientcommon.core.entities.reception;

/**
 * A past reception at a clinic, a RECEPTION_RECORD_HISTORY row.
 */
public class MedorganizationRecordHistoryDataModel {
    public int _id;
    public int MedorgId;
    public int BranchId;
    public int PatientId;
    public int Duration;
    public int OriginalRecordId;
    public String comment;
    public String Doctor;
    public String Worker;
    public String Date;
    public String Time;
    public float evaluation;
    public boolean IsSentEvaluation;

    /**
     * Sets both parts together and stores the text as given, without checking it.
     */
    public void setDateAndTime(String date, String time) {
        this.Date = date;
        this.Time = time;
    }
}
