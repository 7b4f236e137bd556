/*
 * Reads and writes rows of the ACTION table through a DBHelper, mapping each cursor row to an
 * ActionEntity by fixed column position. Each public method opens its own readable or writable
 * database, runs one query, insert or delete, and closes it before returning. Actions are linked
 * by guid: the unfinished-action queries return rows whose guid has no row of a finishing type.
 * This guid match is how a request is paired with its response.
 */
package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType;
import ru.jalnezo.simedpatientcommon.core.entities.ActionEntity;
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel;

public class ActionsDBHelper {
    private final DBHelper _db;

    public ActionsDBHelper(DBHelper _db){
        this._db = _db;
    }

    public ActionsDBHelper(Context context){
        this._db = new DBHelper(context);
    }

    /**
     * Uses DBContract.ACTION.allColumns; the private mapper reads positions 0 to 9, so that
     * array's order must match the mapper's order.
     */
    public List<ActionEntity> readAllActions(){
        String[] columns = DBContract.ACTION.allColumns;

        SQLiteDatabase db = _db.getReadableDatabase();
        Cursor cursor = db.query("ACTION", columns, null, null, null, null, null);

        List<ActionEntity> result = readAllActions(cursor);
        db.close();
        return result;
    }

    public List<ActionEntity> readActionsAt(String barcode, int clinicId) {
        // First resolves the clinic and barcode to a clinic-patient row; an unknown pair returns
        // an empty list without querying ACTION.
        Clinic_PatientDataModel clinicPatientDataModel = _db.ReadClinic_Patient(clinicId, barcode);
        if (clinicPatientDataModel == null)
            return new ArrayList<>();

        String[] columns = DBContract.ACTION.allColumns;

        SQLiteDatabase db = _db.getReadableDatabase();
        Cursor cursor = db.query("ACTION", columns,
                "clinic_patient_id=?",
                new String[] {clinicPatientDataModel.Id + ""},
                null, null, null);

        List<ActionEntity> result = readAllActions(cursor);
        db.close();
        return result;
    }

    public List<ActionEntity> readActionsAt(String guid){
        String[] columns = DBContract.ACTION.allColumns;

        SQLiteDatabase db = _db.getReadableDatabase();
        Cursor cursor = db.query("ACTION", columns,
                "action_guid=?",
                new String[] {guid},
                null, null, null);

        List<ActionEntity> result = readAllActions(cursor);
        db.close();

        // Both branches return an empty or filled non-null list; an empty result is swapped for a
        // new ArrayList.
        if (result.size() == 0)
            return new ArrayList<>();
        else
            return result;
    }

    public List<ActionEntity> readActionsAt(PatientActionType actionType){
        String[] columns = DBContract.ACTION.allColumns;

        SQLiteDatabase db = _db.getReadableDatabase();
        Cursor cursor = db.query("ACTION", columns,
                "action_type=?",
                new String[] {actionType.getPatientActionTypeCode() + ""},
                null, null, null);

        List<ActionEntity> result = readAllActions(cursor);
        db.close();

        if (result.size() == 0)
            return new ArrayList<>();
        else
            return result;
    }

    /**
     * Filters the rows that share the guid in memory and returns the first whose type code
     * matches, or null.
     */
    public ActionEntity readActionAt(String guid, PatientActionType actionType){
        List<ActionEntity> actionsAtGuid = readActionsAt(guid);

        for(ActionEntity entity : actionsAtGuid){
            if (entity.actionType == actionType.getPatientActionTypeCode())
                return entity;
        }

        return null;
    }

    /**
     * Matches on object id and action type code together; the result is an empty list when no row
     * has both.
     */
    public List<ActionEntity> readActionsAtObjectId(String objectId, PatientActionType actionType){
        String[] columns = DBContract.ACTION.allColumns;

        SQLiteDatabase db = _db.getReadableDatabase();
        Cursor cursor = db.query("ACTION", columns,
                "action_object_id=? AND " +
                        "action_type=?",
                new String[] {objectId, actionType.getPatientActionTypeCode() + ""},
                null, null, null);

        List<ActionEntity> result = readAllActions(cursor);
        db.close();

        if (result.size() == 0)
            return new ArrayList<>();
        else
            return result;
    }

    /**
     * The ContentValues keys must match the ACTION column names. pushed is stored as 1 or 0 to
     * agree with the mapper's == 1 test. When insert returns -1, entity.id is left unchanged, and
     * the same entity object is returned in every case.
     */
    public ActionEntity writeAction(ActionEntity entity){
        SQLiteDatabase db = _db.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("action_data", entity.data);
        values.put("action_date", entity.date);
        values.put("action_guid", entity.guid);
        values.put("action_pushed", entity.pushed ? 1 : 0);
        values.put("simple_action_type", entity.simpleActionType);
        values.put("action_source_type", entity.sourceType);
        values.put("action_type", entity.actionType);
        values.put("clinic_patient_id", entity.clinicPatientId);
        values.put("action_object_id", entity.objectID);

        long newRowId = db.insert("ACTION", null, values);
        if (newRowId != -1) entity.id = (int) newRowId;
        db.close();

        return entity;
    }

    /**
     * Consumes and closes the cursor, so callers must not reuse it; an empty cursor yields an
     * empty list.
     */
    private List<ActionEntity> readAllActions(Cursor cursor){
        List<ActionEntity> result = new ArrayList<>();

        while (cursor.moveToNext()){
            ActionEntity entity = new ActionEntity(
                    //id,            clinicPatientId,                actionType,                   simpleActionType,
                    cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),

                    //actionGuid,  data,                 date,                 sourceType,
                   cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),

                    //pushed,        objectID
                    cursor.getInt(8) == 1, cursor.getString(9));

            result.add(entity);
        }

        cursor.close();
        return result;
    }

    /**
     * Deletes every row with this guid; failures are printed rather than thrown, and the
     * deleted-row count is logged.
     */
    public void deleteActionsAtGUID(String guid){
        try{
            SQLiteDatabase db = _db.getWritableDatabase();
            int count = db.delete("ACTION",
                    "action_guid = ?", new String[] {guid + ""});
            db.close();

            SLogger.i("DB", "DeleteActionAtGUID(guid = " + guid + "). Deleted: " + count);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public void deleteActionsAtActionType(PatientActionType type) {
        try {
            SQLiteDatabase db = _db.getWritableDatabase();
            deleteActionsAtActionType(db, type);
            db.close();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not close db, so the caller that opened it decides when to close it; the no-database
     * overload above opens and closes its own.
     */
    public void deleteActionsAtActionType(SQLiteDatabase db, PatientActionType type) {
        try {
            int count = db.delete("ACTION",
                    "action_type = ?", new String[] {type.getPatientActionTypeCode() + ""});

            SLogger.i("DB", "deleteActionsAtActionType(PatientActionType = " + type + "). Deleted: " + count);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns rows of the start type whose guid has no row of the finish type. For example, with
     * start code 3 and finish code 4, a type-3 row with guid G is returned unless some type-4 row
     * also has guid G. The type codes are substituted into the SQL as text, so rawQuery gets no
     * bind arguments.
     */
    public List<ActionEntity> readUnfinishedActions(PatientActionType startType, PatientActionType finishType){
        SQLiteDatabase db = _db.getReadableDatabase();
        String query_string = "SELECT \"_id\", clinic_patient_id, action_type, simple_action_type, action_guid, action_data, action_date, action_source_type, action_pushed, action_object_id FROM \"ACTION\" a WHERE " +
                " a.action_type = {START_TYPE} AND " +
                " a.action_guid NOT IN (SELECT act.action_guid FROM \"ACTION\" act WHERE act.action_type = {FINISH_TYPE});";

        query_string = query_string
                .replace("{START_TYPE}", startType.getPatientActionTypeCode() + "")
                .replace("{FINISH_TYPE}", finishType.getPatientActionTypeCode() + "");

        Cursor cursor = db.rawQuery(query_string, new String[]{});

        List<ActionEntity> result = readAllActions(cursor);
        db.close();

        return result;
    }

    /**
     * Returns this clinic patient's rows of any type whose guid has no cancel-record,
     * authorization or custom-action response row for the same patient. The response rows
     * themselves are therefore excluded too, since their own guid appears in the subquery.
     */
    public List<ActionEntity> readAllUnfinishedActions(int clinicPatientId){
        int cancelRecord = PatientActionType.cancel_record_response.getPatientActionTypeCode();
        int cancelAuth = PatientActionType.authorization_response.getPatientActionTypeCode();
        int cancelCustomAction = PatientActionType.custom_action_response.getPatientActionTypeCode();

        // Builds a comma-separated list of the three codes, for example 7,8,9, to fill the IN
        // clause.
        String act_finish_list = cancelRecord + "," + cancelAuth + "," + cancelCustomAction;


        SQLiteDatabase db = _db.getReadableDatabase();
        String query_string = "SELECT \"_id\", clinic_patient_id, action_type, simple_action_type, action_guid, action_data, action_date, action_source_type, action_pushed, action_object_id FROM \"ACTION\" a WHERE " +
                " a.clinic_patient_id = {CLINIC_PATIENT_ID} AND " +
                " a.action_guid NOT IN (SELECT act.action_guid FROM \"ACTION\" act WHERE act.clinic_patient_id = {CLINIC_PATIENT_ID} AND act.action_type IN ({FINISH_TYPE_LIST}));";

        // String.replace substitutes every occurrence, so both CLINIC_PATIENT_ID placeholders
        // receive the id.
        query_string = query_string
                .replace("{FINISH_TYPE_LIST}", act_finish_list + "")
                .replace("{CLINIC_PATIENT_ID}", clinicPatientId + "");

        Cursor cursor = db.rawQuery(query_string, new String[]{});

        List<ActionEntity> result = readAllActions(cursor);
        db.close();

        return result;
    }
}
