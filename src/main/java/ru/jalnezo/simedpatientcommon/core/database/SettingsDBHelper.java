/*
 * Reads and writes per-clinic settings in the CLINIC_SETTINGS table and maps rows to
 * MobileSettingsEntity objects. Query methods open a readable database and pass the cursor to the
 * private readAllSettings(Cursor), which reads columns by position and closes the cursor; they
 * then close the database. Inserts and updates open a writable database for one statement and
 * close it afterwards, so no connection is kept between calls. The overloads taking a
 * MobileSetting only build an entity and delegate.
 */
package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.entities.MobileSetting;
import ru.jalnezo.simedpatientcommon.core.entities.MobileSettingsEntity;

/***
 * Sql-хелпер для настроек клиник
 */
public class SettingsDBHelper {
    private final DBHelper _db;

    public SettingsDBHelper(DBHelper db) {
        _db = db;
    }

    public SettingsDBHelper(Context context) {
        _db = new DBHelper(context);
    }

    /***
     * Получить все настройки
     */
    public List<MobileSettingsEntity> readAllSettings() {
        // Returns the rows of every clinic, or an empty list when the table is empty. The cursor
        // is closed inside the converter, so only the database is closed here.
        String[] allColumns = DBContract.CLINIC_SETTINGS.allColumns;
        SQLiteDatabase db = _db.getReadableDatabase();
        List<MobileSettingsEntity> settings = readAllSettings(db.query(
                "CLINIC_SETTINGS", allColumns,
                null, null, null, null, null));
        db.close();
        return settings;
    }

    /***
     * Получить настройки для клиники в виде строки (для дебага)
     */
    public String readClinicSettingsToString(int clinicId) {
        String[] allColumns = DBContract.CLINIC_SETTINGS.allColumns;

        SQLiteDatabase db = _db.getReadableDatabase();
        String settings = "";

        Cursor cursor = db.query(
                "CLINIC_SETTINGS", allColumns,
                "setting_clinic_id=?", new String[]{clinicId + ""},
                null, null, null);

        // Columns are read by position 0 to 4, so allColumns must list id, clinic id, name, value
        // and system in that order. Each row adds one line, for example "id=3, clId=7, name=x,
        // value=y, system=1" plus a newline; with no rows the result stays empty.
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            int clId = cursor.getInt(1);
            String name = cursor.getString(2);
            String value = cursor.getString(3);
            Integer system = cursor.getInt(4);
            settings += "id=" + id + ", clId=" + clId +
                    ", name=" + name + ", value=" + value + ", system=" + system + "\n";
        }

        cursor.close();
        db.close();
        return settings;
    }

    /***
     * Получить настройки для клиники
     */
    public List<MobileSettingsEntity> readClinicSettings(int clinicId) {
        String[] allColumns = DBContract.CLINIC_SETTINGS.allColumns;

        SQLiteDatabase db = _db.getReadableDatabase();
        // The clinic id is bound as text through the selection argument, so 7 is passed as "7" for
        // setting_clinic_id.
        List<MobileSettingsEntity> settings = readAllSettings(db.query(
                "CLINIC_SETTINGS", allColumns,
                "setting_clinic_id=?", new String[]{clinicId + ""},
                null, null, null));
        db.close();
        return settings;
    }

    /***
     * Получить настройку по имени для клиники
     * @param name Название настройки
     */
    public MobileSettingsEntity readClinicSettingsAtName(int clinicId, String name) {
        // Loads every row of the clinic and scans them in memory. The first entity whose name
        // equals the argument is returned, so with duplicate names the earliest row from the
        // cursor wins.
        List<MobileSettingsEntity> settings = readClinicSettings(clinicId);

        for (MobileSettingsEntity s : settings) {
            if (s.name.equals(name))
                return s;
        }

        //Если в БД такая настройка не была найдена, то возвращается null
        return null;
    }

    public MobileSettingsEntity writeSetting(MobileSettingsEntity setting) {
        SLogger.i(getClass().getSimpleName(), "Сохранение настройки для клиники " +
                setting.clinicId + ": " + setting.name + "=" + setting.value);

        SQLiteDatabase db = _db.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("setting_clinic_id", setting.clinicId);
        values.put("setting_name", setting.name);
        values.put("setting_value", setting.value);
        // The boolean is stored as an integer, true as 1 and false as 0, which the reader turns
        // back with a greater-than-zero test.
        values.put("setting__system", setting.system ? 1 : 0);

        // SQLiteDatabase.insert returns -1 on failure instead of throwing; in that case the entity
        // keeps whatever id it already had.
        long newRowId = db.insert("CLINIC_SETTINGS", null, values);

        if (newRowId != -1) {
            setting.id = (int) newRowId;
        }

        db.close();
        return setting;
    }

    /**
     * Only the value column is written; rows are matched by clinic id and setting name, so the
     * stored system flag stays as it is. The entity keeps the id it came with.
     */
    public MobileSettingsEntity updateSetting(MobileSettingsEntity setting) {
        SLogger.i(getClass().getSimpleName(), "Изменение настройки для клиники " +
                setting.clinicId + ": " + setting.name + "=" + setting.value);

        SQLiteDatabase db = _db.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("setting_value", setting.value);

        // If no row matches both the clinic id and the name, nothing is written and no row is
        // inserted. The affected-row count is not checked, so the caller gets the entity back
        // either way.
        db.update("CLINIC_SETTINGS", values,
                "setting_clinic_id= ? and setting_name= ?",
                new String[]{String.valueOf(setting.clinicId), setting.name});

        db.close();
        return setting;
    }

    /**
     * Copies name and value from the MobileSetting into a new entity for the given clinic and
     * system flag, then inserts it. The returned entity carries the new row id when the insert
     * succeeds.
     */
    public MobileSettingsEntity writeSetting(MobileSetting setting, int clinicId, boolean system) {
        MobileSettingsEntity settingsEntity = new MobileSettingsEntity();
        settingsEntity.name = setting.name;
        settingsEntity.clinicId = clinicId;
        settingsEntity.value = setting.value;
        settingsEntity.system = system;

        return writeSetting(settingsEntity);
    }

    /**
     * Builds the entity the same way as the insert overload, but the system argument ends up only
     * on the returned object.
     */
    public MobileSettingsEntity updateSetting(MobileSetting setting, int clinicId, boolean system) {
        MobileSettingsEntity settingsEntity = new MobileSettingsEntity();
        settingsEntity.name = setting.name;
        settingsEntity.clinicId = clinicId;
        settingsEntity.value = setting.value;
        settingsEntity.system = system;

        return updateSetting(settingsEntity);
    }

    /***
     * Конвертация результата запроса в список настроек
     */
    private List<MobileSettingsEntity> readAllSettings(Cursor cursor) {
        // Consumes the cursor from its current position to the end and closes it, so the caller
        // must not reuse it. With no rows it returns an empty list.
        List<MobileSettingsEntity> settings = new ArrayList<>();

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            int clId = cursor.getInt(1);
            String name = cursor.getString(2);
            String value = cursor.getString(3);
            // Any positive stored value counts as true, so 1 and 2 both read back as a system
            // setting.
            boolean system = cursor.getInt(4) > 0;
            settings.add(new MobileSettingsEntity(id, clId, name, value, system));
        }

        cursor.close();
        return settings;
    }
}
