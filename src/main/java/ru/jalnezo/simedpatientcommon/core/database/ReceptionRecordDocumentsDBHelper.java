/*
 * Reads, writes and deletes RECEPTION_DOCUMENT rows through DBHelper, opening and closing the
 * database within each call. Writing and deleting find a row by the document's own GUID, while
 * reading groups rows by the reception record's GUID. A write first deletes any row with the same
 * document GUID, so a document delivered twice ends as one row.
 */
package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;

/**
 * Access to the RECEPTION_DOCUMENT table: the medical documents received for reception records.
 */
public class ReceptionRecordDocumentsDBHelper {
    /**
     * The read loop takes columns by position, so their order here must stay 0 to 7 as listed.
     */
    private static final String[] COLUMNS = {"_id", "document_guid", "reception_guid", "document_title",
            "document_file_name", "document_data", "document_hash", "document_path"};
    private final DBHelper _db;

    public ReceptionRecordDocumentsDBHelper(Context context) {
        this._db = new DBHelper(context);
    }

    /**
     * Documents of the record with this GUID, in the order received; never null.
     */
    public List<ReceptionDocumentEntity> readSavedDocumentsAtReceptionRecordGUID(String receptionGuid) {
        List<ReceptionDocumentEntity> result = new ArrayList<>();
        SQLiteDatabase db = _db.getReadableDatabase();
        // String.valueOf turns a null GUID into the text "null", so a null argument matches only
        // rows stored with that text.
        Cursor cursor = db.query("RECEPTION_DOCUMENT", COLUMNS, "reception_guid=?",
                new String[]{String.valueOf(receptionGuid)}, null, null, "_id");
        while (cursor.moveToNext()) {
            ReceptionDocumentEntity entity = new ReceptionDocumentEntity();
            entity.id = cursor.getInt(0);
            entity.guid = cursor.getString(1);
            entity.receptionGuid = cursor.getString(2);
            entity.title = cursor.getString(3);
            entity.fileName = cursor.getString(4);
            // A NULL blob stays null rather than being read.
            entity.data = cursor.isNull(5) ? null : cursor.getBlob(5);
            entity.hash = cursor.getString(6);
            entity.path = cursor.getString(7);
            result.add(entity);
        }
        // Both are closed before returning; the built entities no longer depend on the cursor.
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Stores the document, replacing an earlier copy with the same document GUID.
     */
    public void writeDocument(ReceptionDocumentEntity entity) {
        SQLiteDatabase db = _db.getWritableDatabase();
        // Deleting first keeps one row per document GUID; the insert below then adds the new copy.
        db.delete("RECEPTION_DOCUMENT", "document_guid=?", new String[]{entity.guid});
        ContentValues values = new ContentValues();
        values.put("document_guid", entity.guid);
        values.put("reception_guid", entity.receptionGuid);
        values.put("document_title", entity.title);
        values.put("document_file_name", entity.fileName);
        values.put("document_data", entity.data);
        // A null hash is stored as an empty string, so later reads give "" for it.
        values.put("document_hash", entity.hash == null ? "" : entity.hash);
        values.put("document_path", entity.path);
        long id = db.insert("RECEPTION_DOCUMENT", null, values);
        // insert returns -1 on failure, and the entity's id is then left as it was.
        if (id != -1) entity.id = (int) id;
        db.close();
    }

    public void deleteDocumentsAtGUID(String documentGuid) {
        SQLiteDatabase db = _db.getWritableDatabase();
        // The count is 0 for an unknown GUID; it is only logged, not returned.
        int count = db.delete("RECEPTION_DOCUMENT", "document_guid=?", new String[]{documentGuid});
        db.close();
        SLogger.i("DB", "deleteDocumentsAtGUID(guid = " + documentGuid + "). Deleted: " + count);
    }
}
