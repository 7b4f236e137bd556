/*
 * Plain holder of one ACTION row, its fields in the column order of DBContract.ACTION.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * A patient action sent to a clinic or answered by it, an ACTION row.
 */
public class ActionEntity {
    /**
     * ActionsRepositoryManager passes 0 when it builds an action to store.
     */
    public int id;
    public int clinicPatientId;
    public int actionType;
    public int simpleActionType;
    public String guid;
    public String data;
    /**
     * Text; ActionsRepositoryManager writes the current time from DateTimeHelper here.
     */
    public String date;
    /**
     * ActionsRepositoryManager sets "server" for actions the clinic delivered.
     */
    public String sourceType;
    public boolean pushed;
    public String objectID;

    public ActionEntity(int id, int clinicPatientId, int actionType, int simpleActionType, String guid, String data,
                        String date, String sourceType, boolean pushed, String objectID) {
        this.id = id;
        this.clinicPatientId = clinicPatientId;
        this.actionType = actionType;
        this.simpleActionType = simpleActionType;
        this.guid = guid;
        this.data = data;
        this.date = date;
        this.sourceType = sourceType;
        this.pushed = pushed;
        this.objectID = objectID;
    }
}
