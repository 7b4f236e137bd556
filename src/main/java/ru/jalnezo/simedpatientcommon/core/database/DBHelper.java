/*
 * Keeps a patient app's local data in one SQLite database: clinics and their branches, patients
 * and their links to clinics, notifications, visit history with ratings and authentication
 * attempts, plus tables for actions, clinic settings and documents that only the schema code
 * touches. SQLiteOpenHelper runs onCreate to build the whole schema on a fresh install and
 * onUpgrade to bring an older file up to DATABASE_VERSION through cumulative blocks, so both must
 * end in the same schema. Most methods open the database, map rows to or from a data model by
 * column position, and close it before returning. Composite methods such as ReadClinic,
 * EditClinic, SelectUser and ReadAllBranches work by calling the simpler ones in turn. The patient
 * row with last_selected set marks the current user: SelectUser, AddPatient and AddPatientInClinic
 * write that flag, and ReadClinic and ReadClinics derive each clinic's IsAuthorized from it
 * through CLINIC_PATIENT links.
 */
package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.entities.AuthenticationDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.ClinicDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType;
import ru.jalnezo.simedpatientcommon.core.entities.ReceptionDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.reception.MedorganizationRecordHistoryDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;

public class DBHelper  extends SQLiteOpenHelper {

    /**
     * File name passed to SQLiteOpenHelper by the constructor; getDBName falls back to it when the
     * resource name is blank.
     */
    public static final String DATABASE_NAME = "simedPatient";

    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade with
     * the stored value as oldVersion when this one is higher. Any schema change needs a higher
     * number, a new block at the end of onUpgrade, and the same change in onCreate, or fresh
     * installs and upgraded ones will differ.
     */
    public static final int DATABASE_VERSION = 77;
    private static final String TAG = "DB";
    /**
     * Static, so it is shared by every DBHelper instance; getStartedAuthenticationInformationAt
     * synchronizes on it.
     */
    private static final Object __lock = new Object();
    /**
     * Held for ReadAllBranches, which passes it to BranchDataModel.SetLogo when it attaches a
     * clinic logo to each branch.
     */
    private Context mContext;

    /**
     * Only stores the context; the database file itself is opened or created lazily by the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    /**
     * Returns the database_name string resource, or DATABASE_NAME when that resource is null or
     * whitespace. The constructor opens DATABASE_NAME directly, so this method only reports a name
     * to its callers.
     */
    public static String getDBName(Context context)
    {
        String dbName = context.getResources().getString(R.string.database_name);
        if(StringHelper.IsNullOrWhiteSpace(dbName))
            return DATABASE_NAME;
        else
            return dbName;
    }

    /**
     * Called by SQLiteOpenHelper only when the database file does not exist yet; it must create
     * every table in its newest form, including the columns that onUpgrade adds to older files.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // CLINIC's _id is a plain INTEGER PRIMARY KEY without AUTOINCREMENT because AddClinic
        // supplies the id itself, so local clinic ids equal the ids carried by the incoming
        // ClinicDataModel.
        String query = "CREATE TABLE CLINIC (_id INTEGER PRIMARY KEY, " +
                "name TEXT NOT NULL, " +
                "logo TEXT NULL, " +
                "is_internet_reception INTEGER NOT NULL DEFAULT 0, " +
                "description TEXT NULL " +
                ");";
        db.execSQL(query);

        // PATIENT ids are generated locally; AddPatient reads the new id back from insert.
        // last_selected is a 0/1 flag that marks the current user.
        query = "CREATE TABLE PATIENT (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT NOT NULL, " +
                "sName TEXT NOT NULL, " +
                "mName TEXT NOT NULL, " +
                "birthdate TEXT NOT NULL, " +
                "gender TEXT NOT NULL, " +
                "last_selected INTEGER NOT NULL DEFAULT 0, " +
                "phone_confirmed INTEGER NOT NULL DEFAULT 0, "  +
                "phone TEXT NOT NULL, "  +
                "role INTEGER NULL " +
                ");";
        db.execSQL(query);

        // Link table between patients and clinics holding the per-clinic barcode;
        // ReadPatientsAtClinicId and ReadClinic_Patient look patients up through it.
        query = "CREATE TABLE CLINIC_PATIENT (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "barcode TEXT NULL, " +
                "patient_id INTEGER NOT NULL, " +
                "clinic_id INTEGER NOT NULL, " +
                "role TEXT NULL, " +
                "FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE, " +
                "FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE" +
                ");";
        db.execSQL(query);

        // clinic_id is NOT NULL without a default, so AddNotification, which leaves it out for a
        // clinicId of 0 or less, gets -1 from insert for such notifications. remote_id groups
        // notifications that arrived in one push message.
        query = "CREATE TABLE NOTIFICATION (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "title TEXT NOT NULL, " +
                "content TEXT NOT NULL, " +
                "date_start TEXT NOT NULL, " +
                "date_end TEXT NULL, " +
                "is_shown INTEGER NOT NULL DEFAULT 0, " +
                "is_need_push INTEGER NOT NULL DEFAULT 0, " +
                "clinic_id INTEGER NOT NULL, " +
                "notification_type TEXT NOT NULL, " +
                "memorandum TEXT NULL, " +
                "remote_id INTEGER NULL, " +
                "image_exists INTEGER NOT NULL DEFAULT 0, " +
                "image TEXT NULL, " +
                "object_type INTEGER NULL, " +
                "object_id TEXT NULL, " +
                "user_barcode TEXT NULL, " +
                "allowRecord INTEGER NOT NULL DEFAULT 0, " +
                "recordObjectType INTEGER NULL, " +
                "recordObjectID INTEGER NULL, " +
                "FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id)" +
                ");";
        db.execSQL(query);

        query = "CREATE TABLE IF NOT EXISTS CLIENT_INFORMATION (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "client_guid TEXT NOT NULL" +
                "); ";
        db.execSQL(query);

        // BRANCH has no AUTOINCREMENT and a composite key (_id, clinic_id): the same branch number
        // may exist under several clinics, and inserting the same pair twice fails.
        query = "CREATE TABLE BRANCH (_id INTEGER NOT NULL, " +
                "name TEXT NOT NULL, " +
                "town TEXT  NULL, " +
                "address TEXT  NULL, " +
                "phone TEXT NULL, " +
                "description TEXT NULL, " +
                "email TEXT NULL, " +
                "working_period TEXT NULL, " +
                "latitude REAL NULL, " +
                "longitude REAL NULL, " +
                "clinic_id INTEGER NOT NULL, " +
                "CONSTRAINT BRANCH_pk PRIMARY KEY (_id,clinic_id), " +
                "FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id)" +
                ");";
        db.execSQL(query);

        // original_id is the record's id from outside this database; SaveRecordEvaluation finds
        // rows by it, not by the local _id.
        query = "CREATE TABLE RECEPTION_RECORD_HISTORY (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "rec_date TEXT NOT NULL, " +
                "rec_time TEXT NOT NULL, " +
                "rec_worker TEXT NOT NULL, " +
                "rec_doctor TEXT NOT NULL, " +
                "rec_duration INTEGER NOT NULL DEFAULT 0, " +
                "rec_evaluation REAL NULL, " +
                "rec_comment TEXT NULL, " +
                "clinic_id INTEGER NOT NULL, " +
                "branch_id INTEGER NOT NULL, " +
                "patient_id INTEGER NOT NULL, " +
                "original_id INTEGER NOT NULL, " +
                "is_sent_evaluetion INTEGER NOT NULL DEFAULT 0, " +
                "FOREIGN KEY (branch_id) REFERENCES BRANCH(_id) ON DELETE CASCADE, " +
                "FOREIGN KEY (clinic_id) REFERENCES BRANCH(clinic_id) ON DELETE CASCADE, " +
                "FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE " +
                ");";
        db.execSQL(query);

        // One row per authentication attempt for a patient at a clinic; is_finished and is_success
        // are 0/1 flags, and action_guid lets the guid overloads of
        // EditAuthenticationInformationAt find the row.
        query = "CREATE TABLE IF NOT EXISTS AUTHENTICATION_INFORMATION (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "date_time TEXT NOT NULL, clinic_id INTEGER NOT NULL, " +
                "is_success INTEGER NOT NULL DEFAULT 0, " +
                "is_finished INTEGER NOT NULL DEFAULT 0, " +
                "patient_id INTEGER NOT NULL, " +
                "patient_phone TEXT  NOT NULL, " +
                "action_guid TEXT NULL, " +
                "source TEXT NOT NULL, " +
                "message TEXT NULL, " +
                "FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE, FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE" +
                ");";
        db.execSQL(query);


        // Same definition as the block onUpgrade runs for files at version 64 or older, so both
        // paths give ACTION the same columns.
        query = "CREATE TABLE ACTION (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "clinic_patient_id INTEGER NOT NULL, " +
                "action_type INTEGER NOT NULL, " +
                "simple_action_type INTEGER NOT NULL, " +
                "action_guid TEXT NULL, " +
                "action_data TEXT NOT NULL, " +
                "action_date TEXT NOT NULL, " +
                "action_source_type TEXT NOT NULL, " +
                "action_pushed INTEGER NOT NULL, " +
                "action_object_id TEXT NULL, " +
                "FOREIGN KEY (clinic_patient_id) REFERENCES CLINIC_PATIENT(_id) ON DELETE CASCADE" +
                ");";
        db.execSQL(query);

        query = "CREATE TABLE CLINIC_SETTINGS (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "setting_clinic_id INTEGER NOT NULL, " +
                "setting_name TEXT NOT NULL, " +
                "setting_value TEXT NOT NULL, " +
                "setting__system INTEGER NOT NULL, " +
                "FOREIGN KEY (setting_clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE" +
                ");";
        db.execSQL(query);

        query = "CREATE TABLE IF NOT EXISTS RECEPTION_DOCUMENT (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "document_guid TEXT NOT NULL," +
                "reception_guid TEXT NOT NULL," +
                "document_title TEXT NOT NULL," +
                "document_file_name TEXT NOT NULL," +
                "document_data BLOB NULL," +
                "document_hash TEXT NOT NULL," +
                "document_path TEXT NULL" +
                "); ";
        db.execSQL(query);

        System.out.println();
    }

    /**
     * Drops all eleven tables that onCreate creates without recreating them. DROP TABLE has no IF
     * EXISTS here, so the first missing table throws SQLiteException and leaves the ones after it
     * in place.
     */
    public void onDrop(){
        SQLiteDatabase db = getReadableDatabase();
        db.execSQL("DROP TABLE CLINIC");
        db.execSQL("DROP TABLE PATIENT");
        db.execSQL("DROP TABLE CLINIC_PATIENT");
        db.execSQL("DROP TABLE NOTIFICATION");
        db.execSQL("DROP TABLE CLIENT_INFORMATION");
        db.execSQL("DROP TABLE BRANCH");
        db.execSQL("DROP TABLE RECEPTION_RECORD_HISTORY");
        db.execSQL("DROP TABLE AUTHENTICATION_INFORMATION");
        db.execSQL("DROP TABLE ACTION");
        db.execSQL("DROP TABLE CLINIC_SETTINGS");
        db.execSQL("DROP TABLE RECEPTION_DOCUMENT");

    }

    /**
     * Every block tests oldVersion with <= and none is an else, so an upgrade runs each block
     * whose bound is at or above the old version, in ascending order (the 67 block not from 64 or
     * older). From 74, the 74, 75 and 76 blocks run; from 70, the same three run. Each block
     * assumes the schema left by the blocks before it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SLogger.w("SQLite", "Обновление БД с версии " + oldVersion + " на версию " + newVersion);

        if (oldVersion <= 64)
        {
            SLogger.w("SQLite", "Создание таблицы ACTION");
            String query = "CREATE TABLE ACTION (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "clinic_patient_id INTEGER NOT NULL, " +
                    "action_type INTEGER NOT NULL, " +
                    "simple_action_type INTEGER NOT NULL, " +
                    "action_guid TEXT NULL, " +
                    "action_data TEXT NOT NULL, " +
                    "action_date TEXT NOT NULL, " +
                    "action_source_type TEXT NOT NULL, " +
                    "action_pushed INTEGER NOT NULL, " +
                    "action_object_id TEXT NULL, " +
                    "FOREIGN KEY (clinic_patient_id) REFERENCES CLINIC_PATIENT(_id) ON DELETE CASCADE" +
                    ");";
            db.execSQL(query);
        }
        if (oldVersion <= 65)
        {
            SLogger.w("SQLite", "Добавление столбца OBJECT_TYPE в таблицу NOTIFICATION");
            // ALTER TABLE ADD COLUMN fills existing rows with the column default, so old
            // notifications get object_type 0 while object_id stays NULL.
            String queryAlter = "ALTER TABLE NOTIFICATION ADD COLUMN object_type INTEGER DEFAULT 0 NULL; ";
            db.execSQL(queryAlter);

            SLogger.w("SQLite", "Добавление столбца OBJECT_ID в таблицу NOTIFICATION");
            queryAlter = "ALTER TABLE NOTIFICATION ADD COLUMN object_id TEXT NULL; ";
            db.execSQL(queryAlter);
        }
        if (oldVersion <= 66)
        {
            SLogger.w("SQLite", "Создание таблицы CLINIC_SETTINGS");
            String query = "CREATE TABLE CLINIC_SETTINGS (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "setting_clinic_id INTEGER NOT NULL, " +
                    "setting_name TEXT NOT NULL, " +
                    "setting_value TEXT NOT NULL, " +
                    "setting__system INTEGER NOT NULL, " +
                    "FOREIGN KEY (setting_clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE" +
                    ");";
            db.execSQL(query);
        }
        // The ACTION table made above for 64 and older already has action_object_id.
        if (oldVersion > 64 && oldVersion <= 67)
        {
            SLogger.w("SQLite", "Добавление столбца OBJECT_ID в таблицу ACTION");
            // ALTER TABLE fails if the column already exists, which is why this block is kept away
            // from files whose ACTION table was just created with that column.
            String queryAlter = "ALTER TABLE ACTION ADD COLUMN action_object_id TEXT NULL; ";
            db.execSQL(queryAlter);
        }
        if (oldVersion <= 68)
        {
            SLogger.w("SQLite", "Создание таблицы RECEPTION_DOCUMENT");
            // IF NOT EXISTS lets this run on a file that already has the table, matching the
            // onCreate statement.
            String queryAlter = "CREATE TABLE IF NOT EXISTS RECEPTION_DOCUMENT (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "document_guid TEXT NOT NULL," +
                    "reception_guid TEXT NOT NULL," +
                    "document_title TEXT NOT NULL," +
                    "document_file_name TEXT NOT NULL," +
                    "document_data BLOB NULL," +
                    "document_hash TEXT NOT NULL," +
                    "document_path TEXT NULL" +
                    "); ";
            db.execSQL(queryAlter);
        }

        if (oldVersion <= 74)
        {
            SLogger.w("SQLite", "Добавление столбца ROLE в PATIENT");
            // PATIENT.role is nullable, so patients stored before this upgrade have no role;
            // readers use getInt, which gives them a plain int instead of null.
            String queryAlter = "ALTER TABLE PATIENT ADD COLUMN role INTEGER NULL; ";
            db.execSQL(queryAlter);
            SLogger.w("SQLite", "Добавление столбца USER_BARCODE в NOTIFICATION");
            queryAlter = "ALTER TABLE NOTIFICATION ADD COLUMN user_barcode TEXT NULL; ";
            db.execSQL(queryAlter);
        }
        if (oldVersion <= 75)
        {
            SLogger.w("SQLite", "Добавление столбца ALLOW_RECORD в NOTIFICATION");
            SLogger.w("SQLite", "Добавление столбца RECORD_OBJECT_TYPE в NOTIFICATION");
            SLogger.w("SQLite", "Добавление столбца RECORD_OBJECT_ID в NOTIFICATION");
            // Existing notifications get allowRecord 0 from the default, which the readers map to
            // false with > 0.
            String queryAlter = "ALTER TABLE NOTIFICATION ADD COLUMN allowRecord INTEGER DEFAULT 0 NULL; ";
            db.execSQL(queryAlter);
             queryAlter = "ALTER TABLE NOTIFICATION ADD COLUMN recordObjectType INTEGER NULL; ";
            db.execSQL(queryAlter);
            queryAlter = "ALTER TABLE NOTIFICATION ADD COLUMN recordObjectID INTEGER NULL; ";
            db.execSQL(queryAlter);
        }
        if (oldVersion <= 76)
        {
            SLogger.w("SQLite", "Добавление столбца LONGITUDE в BRANCH");
            // Existing branches get NULL coordinates; the branch readers read them with getDouble.
            String queryAlter = "ALTER TABLE BRANCH ADD COLUMN longitude REAL NULL; ";
            db.execSQL(queryAlter);
            SLogger.w("SQLite", "Добавление столбца LATITUDE в BRANCH");
            queryAlter = "ALTER TABLE BRANCH ADD COLUMN latitude REAL NULL; ";
            db.execSQL(queryAlter);
        }
    }

    /**
     * Builds one model per CLINIC row, decodes the stored logo text into a bitmap through
     * ImageHelper, then sets IsAuthorized per clinic. The rows are collected first and the cursor
     * and database closed before the authorization pass, because that pass calls
     * ReadPatientsAtClinicId, which opens and closes the database again for each clinic.
     */
    public List<ClinicDataModel> ReadClinics()
    {
        List<ClinicDataModel> clinics = new ArrayList<>();
        // The getInt and getString indices below are positions in this array, not in the table;
        // reordering the array means changing every index that follows.
        String[] columns = new String[]{"_id", "name", "description", "logo", "is_internet_reception" };

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor data = db.query("CLINIC", columns, null, null, null, null, null);

        while (data.moveToNext())
        {
            int id = data.getInt(0);
            String name = data.getString(1);
            String desc = data.getString(2);
            String logo = data.getString(3);
            // is_internet_reception is an INTEGER NOT NULL column read as text and parsed: "0"
            // gives 0 and "1" gives 1.
            String isInetReception = data.getString(4);

            ClinicDataModel clinic = new ClinicDataModel();
            clinic.ClinicId = id;
            clinic.Name = name;
            clinic.setClinicDescription(desc);
            // An empty or NULL logo leaves LogoString unset and Logo null, so callers must handle
            // a clinic without an image.
            if (logo != null && !logo.equals("")) {
                clinic.LogoString = logo;
                clinic.Logo = ImageHelper.Base64ToBitmap(logo);
            } else {
                clinic.Logo = null;
            }
            clinic.setAvailableInetReception(Integer.parseInt(isInetReception));
            clinics.add(clinic);
        }
        data.close();
        db.close();

        /* Авторизован или нет */
        for (ClinicDataModel clinic: clinics) {
            clinic.IsAuthorized = false;
            List<UserDataModel> patients = ReadPatientsAtClinicId(clinic.getClinicId());
            if (patients != null){
                for (UserDataModel patient : patients){
                    if (patient.isLastSelected()){
                        clinic.IsAuthorized = true;
                        break;
                    }
                }
            }
        }
        return clinics;
    }

    /**
     * Returns every PATIENT row as a UserDataModel, or an empty list for an empty table;
     * SelectUser, findPatient and ReadPatientsAtClinicId all scan this list in memory.
     */
    public List<UserDataModel> ReadPatients()
    {
        String[] columns = new String[]{"_id", "name", "sName", "mName", "gender", "last_selected", "phone", "birthdate",  "phone_confirmed", "role"};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor data = db.query("PATIENT", columns, null, null, null, null, null);

        List<UserDataModel> patients = new ArrayList<>();

        while (data.moveToNext())
        {
            int id = data.getInt(0);
            String name = data.getString(1);
            String surname = data.getString(2);
            String patronymic = data.getString(3);
            String gender = data.getString(4);
            int lastSelected = data.getInt(5);
            String phone = data.getString(6);
            String birthdate = data.getString(7);
            int phoneConfirmed = data.getInt(8);
            // getInt returns a primitive that is boxed here, so role is never null in the model
            // even though the column allows NULL.
            Integer role = data.getInt(9);


            patients.add(new UserDataModel(id, phone, name, surname, patronymic, birthdate, gender, phoneConfirmed > 0, lastSelected > 0, role));
        }
        data.close();
        db.close();
        return  patients;
    }

    /**
     * Looks the patient up by primary key, so at most one row matches; returns null when the id is
     * absent, which EditPatient uses to skip unknown patients.
     */
    public UserDataModel ReadPatient(int patientId)
    {
        String[] columns = new String[]{"_id", "name", "sName", "mName", "gender", "last_selected", "phone", "birthdate",
                "phone_confirmed" , "role", };

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor data = db.query("PATIENT", columns, "_id=?", new String[]{patientId + ""}, null, null, null);
        UserDataModel patient = null;

        while (data.moveToNext())
        {
            //get the data into array, or class variable
            int id = data.getInt(0);
            String name = data.getString(1);
            String surname = data.getString(2);
            String patronymic = data.getString(3);
            String gender = data.getString(4);
            int lastSelected = data.getInt(5);
            String phone = data.getString(6);
            String birthdate = data.getString(7);
            Boolean phoneConfirmed = data.getInt(8) > 0;
            Integer role = data.getInt(9);

            patient = new UserDataModel(id, phone, name, surname, patronymic, birthdate, gender, phoneConfirmed, lastSelected > 0, role);
        }
        data.close();
        db.close();
        return  patient;
    }

    /**
     * Same mapping as ReadClinics but for one id; returns null when no CLINIC row has this id, and
     * in that case the authorization lookup is skipped.
     */
    public ClinicDataModel ReadClinic(int clinicId)
    {
        String[] columns = new String[]{"_id", "name", "description", "logo", "is_internet_reception" };

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor data = db.query("CLINIC", columns, "_id=?", new String[]{clinicId + ""}, null, null, null);
        ClinicDataModel clinic = null;

        while (data.moveToNext())
        {
            clinic = new ClinicDataModel();
            //get the data into array, or class variable
            int id = data.getInt(0);
            String name = data.getString(1);
            String desc = data.getString(2);
            String logo = data.getString(3);
            String isInetReception = data.getString(4);

            clinic.ClinicId = id;
            clinic.setAvailableInetReception(Integer.parseInt(isInetReception));
            clinic.Name = name;
            clinic.setClinicDescription(desc);
            if (logo != null && !logo.equals("")) {
                clinic.LogoString = logo;
                clinic.Logo = ImageHelper.Base64ToBitmap(logo);
            } else {
                clinic.Logo = null;
            }
        }
        data.close();
        db.close();


        if (clinic == null) {
            return clinic;
        }
        /* Авторизован или нет */
        clinic.IsAuthorized = false;
        // Fills IsAuthorized the same way ReadClinics does; this lookup reads every CLINIC_PATIENT
        // row for the clinic and every PATIENT row.
        List<UserDataModel> patients = ReadPatientsAtClinicId(clinic.getClinicId());
        if (patients != null){
            for (UserDataModel patient : patients){
                if (patient.isLastSelected()){
                    clinic.IsAuthorized = true;
                    break;
                }
            }
        }

        return  clinic;
    }

    /**
     * Returns the branches stored under one clinic, or an empty list. medorgId is set from the
     * argument, which equals the stored clinic_id because of the filter.
     */
    public List<BranchDataModel> ReadClinicBranches(int clinicId)
    {
        List<BranchDataModel> branches = new ArrayList<>();

        String[] columns = new String[]{"_id", "clinic_id", "address", "name", "phone", "town", "description", "email", "working_period", "latitude", "longitude"};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor data = db.query("BRANCH", columns, "clinic_id=?", new String[]{clinicId + ""}, null, null, null);

        while (data.moveToNext())
        {
            BranchDataModel branch = new BranchDataModel();

            //get the data into array, or class variable
            int id = data.getInt(0);
            // The clinic_id column is fetched and discarded; the model takes clinicId from the
            // method argument instead.
            data.getString(1);
            String address = data.getString(2);
            String name = data.getString(3);
            String phone = data.getString(4);
            String town = data.getString(5);
            String desc = data.getString(6);
            String mail = data.getString(7);
            String workingPeriod = data.getString(8);
            double latitude = data.getDouble(9);
            double longitude = data.getDouble(10);

            branch.branchId = id;
            branch.medorgId = clinicId;
            branch.name = name;
            branch.address = address;
            branch.phone = phone;
            branch.town = town;
            branch.description = desc;
            branch.email = mail;
            branch.working_period = workingPeriod;
            branch.latitude = latitude;
            branch.longitude = longitude;

            branches.add(branch);
        }
        data.close();
        db.close();

        return  branches;
    }

    /**
     * Returns a new, empty BranchDataModel rather than null when the pair is absent, so callers
     * must check its fields. (_id, clinic_id) is the table key, so moveToNext once reads the only
     * possible row.
     */
    public BranchDataModel ReadClinicBranch(int clinicId, int branchId)
    {
        BranchDataModel branch = new BranchDataModel();

        String[] columns = new String[]{"_id", "clinic_id", "address", "name", "phone", "town", "description", "email", "working_period", "latitude", "longitude"};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor data = db.query("BRANCH", columns, "clinic_id=? AND _id=?", new String[]{clinicId + "", branchId + ""}, null, null, null);

        if (data.moveToNext())
        {
            //get the data into array, or class variable
            int id = data.getInt(0);
            data.getString(1);
            String address = data.getString(2);
            String name = data.getString(3);
            String phone = data.getString(4);
            String town = data.getString(5);
            String desc = data.getString(6);
            String mail = data.getString(7);
            String workingPeriod = data.getString(8);
            double latitude = data.getDouble(9);
            double longitude = data.getDouble(10);

            branch.branchId = id;
            branch.medorgId = clinicId;
            branch.name = name;
            branch.address = address;
            branch.phone = phone;
            branch.town = town;
            branch.description = desc;
            branch.email = mail;
            branch.working_period = workingPeriod;
            branch.latitude = latitude;
            branch.longitude = longitude;
        }
        data.close();
        db.close();
        return  branch;
    }

    /**
     * Returns the CLINIC_PATIENT links of one clinic; ReadPatientsAtClinicId joins these against
     * PATIENT in memory.
     */
    public List<Clinic_PatientDataModel> ReadClinic_Patients(int clinicId)
    {
        List<Clinic_PatientDataModel> clinicPatientDataModels = new ArrayList<>();

        String[] columns = new String[]{"_id", "clinic_id", "patient_id", "barcode"};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor data = db.query("CLINIC_PATIENT", columns, "clinic_id=?", new String[]{clinicId + ""}, null, null, null);

        while (data.moveToNext())
        {
            Clinic_PatientDataModel item = new Clinic_PatientDataModel();
            int id = data.getInt(0);
            int clinicIdFromCP = data.getInt(1);
            int patientId = data.getInt(2);
            String barcode = data.getString(3);

            item.Id = id;
            item.ClinicId = clinicIdFromCP;
            item.PatientId = patientId;
            item.Barcode = barcode;
            clinicPatientDataModels.add(item);
        }
        data.close();
        db.close();

        return  clinicPatientDataModels;
    }

    /**
     * Finds the link for a barcode within a clinic. When no row matches, an empty model is
     * returned instead of null; when several match, the loop overwrites the fields and the last
     * row wins.
     */
    public Clinic_PatientDataModel ReadClinic_Patient(int clinicId, String barcode)
    {
        Clinic_PatientDataModel item = new Clinic_PatientDataModel();
        String[] columns = new String[]{"_id", "clinic_id", "patient_id", "barcode"};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor data = db.query("CLINIC_PATIENT", columns, "clinic_id=? AND barcode=?", new String[]{clinicId + "", barcode}, null, null, null);

        while (data.moveToNext())
        {

            int id = data.getInt(0);
            int clinicIdFromCP = data.getInt(1);
            int patientId = data.getInt(2);
            String barcodeFromDb = data.getString(3);

            item.Id = id;
            item.ClinicId = clinicIdFromCP;
            item.PatientId = patientId;
            item.Barcode = barcodeFromDb;
        }
        data.close();
        db.close();

        return  item;
    }

    /**
     * Reads one link by its own _id; returns an empty model when the id does not exist.
     */
    public Clinic_PatientDataModel ReadClinic_Patient(int clinic_PatientId)
    {
        Clinic_PatientDataModel clinicPatientDataModel = new Clinic_PatientDataModel();
        String[] columns = new String[]{"_id", "clinic_id", "patient_id", "barcode"};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor data = db.query("CLINIC_PATIENT", columns, "_id=?", new String[]{clinic_PatientId + ""}, null, null, null);

        while (data.moveToNext())
        {
            //get the data into array, or class variable
            int id = data.getInt(0);
            int clinicId = data.getInt(1);
            int patientId = data.getInt(2);
            String barcode = data.getString(3);

            clinicPatientDataModel.Id = id;
            clinicPatientDataModel.ClinicId = clinicId;
            clinicPatientDataModel.PatientId = patientId;
            clinicPatientDataModel.Barcode = barcode;
        }
        data.close();
        db.close();
        return  clinicPatientDataModel;
    }

    /**
     * Joins CLINIC_PATIENT with PATIENT in memory: for each link in table order, every patient
     * with the same PatientId is added. Example: links (5,2) and (5,7) with patients 1, 2 and 7
     * give [2, 7]. A patient linked twice to the same clinic appears twice.
     */
    public List<UserDataModel> ReadPatientsAtClinicId(int clinicId){
        List<UserDataModel> patients = new ArrayList<>();

        List<Clinic_PatientDataModel> clinic_patientDataModels = ReadClinic_Patients(clinicId);
        List<UserDataModel> patientList = ReadPatients();

        for (Clinic_PatientDataModel item : clinic_patientDataModels)
        {
            SLogger.i(TAG, "=====================В клинике " + item.ClinicId);
            for (UserDataModel patient : patientList)
            {
                if(patient.PatientId == item.PatientId) {
                    SLogger.i(TAG, "---------------------" + patient.toString());
                    patients.add(patient);
                }
            }
        }
        return patients;
    }

    /**
     * Makes one patient the only selected one: one update clears last_selected on every patient,
     * then the target is set. Returns true when the final update throws nothing, even if no
     * PATIENT row has that id; any exception during the clearing pass skips to false.
     */
    public boolean SelectUser(int patientId){
        try{
            List<UserDataModel> patients = ReadPatients();
            for (UserDataModel patient : patients){
                setUserSelection(patient.PatientId, false);
            }
            if (setUserSelection(patientId, true)){
                return true;
            }
        }
        catch(Exception e){
            Log.e("DB", e.toString());
        }
        return false;
    }

    /**
     * Writes last_selected as 1 or 0 for one patient. The true result means only that no exception
     * occurred; the count returned by update is not checked, so a missing id also gives true.
     */
    public boolean setUserSelection(int patientId, boolean isSelected) {

        try {
            ContentValues args = new ContentValues();
            int selected = 0;
            if (isSelected) {
                selected = 1;
            }
            args.put("last_selected", selected);
            SQLiteDatabase db = this.getWritableDatabase();
            db.update("PATIENT", args, "_id= ?", new String[]{patientId + ""});
            db.close();
            return true;
        }
        catch (Exception e){
            Log.e("DB", e.toString());
        }
        return false;
    }

    /**
     * Updates a stored clinic's name, description, logo and reception flag, then merges
     * model.Branches into BRANCH. Returns without writing anything when ReadClinic finds no clinic
     * with the model's id.
     */
    public void EditClinic(ClinicDataModel model){
        ClinicDataModel currentClinic = ReadClinic(model.getClinicId());
        if (currentClinic == null){
            return;
        }
        ContentValues args = new ContentValues();
        args.put("description", model.getClinicDescription());
        args.put("is_internet_reception", model.IsAvailableInetReception ? 1 : 0);
        args.put("logo", model.getLogoString());
        args.put("name", model.Name);

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("CLINIC", args, "_id= ?", new String[] {currentClinic.getClinicId() + ""});
        db.close();

        // Обновление справочника филиалов!

        List<BranchDataModel> savedBranches = ReadClinicBranches(model.getClinicId());
        if (model.Branches != null){
            for (BranchDataModel branch : model.Branches){
                boolean isBranchInSaved = false;
                // With nothing saved for this clinic, every incoming branch is inserted without
                // comparison.
                if (savedBranches == null || savedBranches.size() <= 0){
                    AddBranchToClinic(branch, currentClinic.getClinicId());
                }
                else {
                    for (BranchDataModel savedBranch : savedBranches) {
                        // A branch counts as saved only when both the branch number and medorgId
                        // match. Example for clinic 5 with saved branch 3: incoming (3, medorg 5)
                        // goes to EditBranch, (4, medorg 5) to AddBranchToClinic, and (3, medorg
                        // 6) is also inserted because medorg 6 never equals 5.
                        if  ((savedBranch.branchId == branch.branchId) && (savedBranch.medorgId == branch.medorgId)) {
                            isBranchInSaved = true;
                        }
                    }
                    if (!isBranchInSaved){
                        AddBranchToClinic(branch, currentClinic.getClinicId());
                    }
                    else {
                        EditBranch(branch);
                    }
                }
            }
        }
    }

    /**
     * Updates names, birthdate, gender and phone_confirmed for an existing patient; the phone
     * column itself is not written, and an unknown PatientId returns without any change.
     */
    public void EditPatient(UserDataModel patient){
        UserDataModel savedPatient = ReadPatient(patient.PatientId);
        if (savedPatient == null){
            return;
        }
        ContentValues args = new ContentValues();
        args.put("birthdate", patient.Birthdate);

        // The confirmation survives only when the model says confirmed and its phone equals the
        // stored phone. Example: stored phone A, model phone B marked confirmed gives 0; model
        // phone A marked confirmed gives 1.
        int isPhoneConfirmed = patient.isPhoneConfirmed() && savedPatient.Phone.equals(patient.Phone) ? 1 : 0;

        args.put("phone_confirmed", isPhoneConfirmed);
        args.put("gender", patient.Gender);
        args.put("name", patient.Name);
        args.put("mName", patient.Patronymic);
        args.put("sName", patient.Surname);

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("PATIENT", args, "_id= ?", new String[] {savedPatient.PatientId + ""});
        db.close();

    }

    /**
     * Обновление данных пользователя в БД
     * @param id     Id пользователя в БД
     * @param user   Данные пользователя, введеные в форме
     */
    public void updatePatient(int id, UserDataModel user) {
        // Unlike EditPatient, this writes the flag straight from the model without comparing
        // phones, and it does not check that the id exists first.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("sName", user.Surname);
        contentValues.put("name", user.Name);
        contentValues.put("mName", user.Patronymic);
        contentValues.put("birthdate", user.Birthdate);
        contentValues.put("gender", user.Gender);
        // A Boolean value in ContentValues is bound by the platform as 1 or 0, matching the > 0
        // checks the readers use.
        contentValues.put("phone_confirmed", user.isPhoneConfirmed());
        db.update("PATIENT", contentValues, "_id = ?", new String[]{id + ""});
        db.close();
    }

    /**
     * Inserts one BRANCH row with the branch's own number as _id and branch.medorgId as clinic_id.
     * insert returns -1 instead of throwing when the (_id, clinic_id) pair already exists, and
     * that result is discarded here.
     */
    private void AddBranchToClinic(BranchDataModel branch, int clinicId) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("name", branch.name);
        values.put("address", branch.address);
        values.put("clinic_id", branch.medorgId);
        values.put("_id", branch.branchId);
        values.put("phone", branch.phone);
        values.put("town", branch.town);
        values.put("description", branch.description);
        values.put("email", branch.email);
        values.put("working_period", branch.working_period);
        values.put("latitude", branch.latitude);
        values.put("longitude", branch.longitude);

        db.insert("BRANCH", null, values);
        db.close();
    }

    private void EditBranch(BranchDataModel branch) {
        ContentValues args = new ContentValues();
        args.put("town", branch.town);
        args.put("address", branch.address);
        args.put("phone", branch.phone);
        // The key columns are written back with the same values used in the WHERE clause, so they
        // do not change; the row is matched by the pair (branchId, medorgId).
        args.put("_id", branch.branchId);
        args.put("clinic_id", branch.medorgId);
        args.put("name", branch.name);
        args.put("description", branch.description);
        args.put("email", branch.email);
        args.put("working_period", branch.working_period);
        args.put("latitude", branch.latitude);
        args.put("longitude", branch.longitude);
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("BRANCH", args, "_id = ? AND clinic_id = ?", new String[] {branch.branchId + "", branch.medorgId + ""});
        db.close();
    }

    /**
     * Inserts a clinic using the model's ClinicId as _id and then inserts each of its branches.
     * Because _id is an INTEGER PRIMARY KEY alias of the rowid, insert returns that same ClinicId
     * on success and -1 on failure, such as a duplicate id.
     */
    public void AddClinic(ClinicDataModel clinic) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("description", clinic.getClinicDescription());
        values.put("is_internet_reception", clinic.IsAvailableInetReception ? 1 : 0);
        values.put("logo", clinic.getLogoString());
        values.put("name", clinic.Name);
        values.put("_id", clinic.ClinicId);

        long id = db.insert("CLINIC", null, values);
        db.close();

        // A clinic without branches stops after the CLINIC insert.
        if ((clinic.Branches == null) || ( clinic.Branches.size() <= 0)){
            return;
        }

        for (BranchDataModel branch : clinic.Branches){
            AddBranchToClinic(branch, (int)id);
        }
    }

    /**
     * Maps every RECEPTION_RECORD_HISTORY row to a ReceptionDataModel;
     * ReadAllReceptionRecordHistory reads the same table into a different model.
     */
    public List<ReceptionDataModel> ReadAllRecords() {
        List<ReceptionDataModel> allRecords = new ArrayList<>();
        String[] columns = new String[]{"_id", "rec_comment", "rec_date", "rec_time", "rec_doctor", "rec_duration", "rec_evaluation", "rec_worker", "clinic_id", "branch_id", "patient_id", "is_sent_evaluetion", "original_id"};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor data = db.query("RECEPTION_RECORD_HISTORY", columns, null, null, null, null, null);

        while (data.moveToNext())
        {
            ReceptionDataModel item = new ReceptionDataModel();
            int id = data.getInt(0);
            String comment = data.getString(1);
            String date = data.getString(2);
            String time = data.getString(3);
            String doctor = data.getString(4);
            int duration = data.getInt(5);
            float evaluation = data.getFloat(6);
            String worker = data.getString(7);
            int clinic_id = data.getInt(8);
            int branch_id = data.getInt(9);
            int patient_id = data.getInt(10);
            int is_sent = data.getInt(11);
            int originalId = data.getInt(12);

            item.id = id;
            item.duration = duration;
            item.patient_id = patient_id;
            item.branch_id = branch_id;
            item.clinic_id = clinic_id;
            item.date = date;
            item.time = time;
            item.worker = worker;
            item.doctor = doctor;
            item.comment = comment;
            item.evaluation = evaluation;
            item.is_sent = is_sent;
            item.originalId = originalId;

            allRecords.add(item);
        }
        data.close();
        db.close();
        return allRecords;
    }

    /**
     * Reads every branch across all clinics, then adds clinic name, authorization and logo from
     * ReadClinic. The rows are collected and the database closed first because each ReadClinic
     * call opens it again.
     */
    public List<BranchDataModel> ReadAllBranches() {
        List<BranchDataModel> branches = new ArrayList<>();
        String[] columns = new String[]{"_id", "clinic_id", "address", "name", "phone", "town", "description", "email", "working_period", "latitude", "longitude"};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor data = db.query("BRANCH", columns, null, null, null, null, null);

        while (data.moveToNext())
        {
            BranchDataModel item = new BranchDataModel();
            int id = data.getInt(0);
            int medorgId = data.getInt(1);
            String address = data.getString(2);
            String name = data.getString(3);
            String phone = data.getString(4);
            String town = data.getString(5);
            String desc = data.getString(6);
            String mail = data.getString(7);
            String workingPeriod = data.getString(8);
            double latitude = data.getDouble(9);
            double longitude = data.getDouble(10);


            item.branchId = id;
            item.medorgId = medorgId;
            item.name = name;
            item.address = address;
            item.phone = phone;
            item.town = town;
            item.description = desc;
            item.email = mail;
            item.working_period = workingPeriod;
            item.latitude = latitude;
            item.longitude = longitude;

            branches.add(item);
        }

        data.close();
        db.close();

        // One ReadClinic per branch, and each of those reads the clinic's links and all patients;
        // ten branches mean ten such lookups, even when several branches belong to one clinic.
        for (BranchDataModel branch : branches){
            ClinicDataModel clinic = ReadClinic(branch.medorgId);
            if (clinic != null){
                branch.clinicName = clinic.Name;
                branch.isAuthorized = clinic.IsAuthorized;
                branch.SetLogo(mContext, clinic.LogoString);
            }
        }

        return branches;
    }

    /**
     * Matches on _id alone, although BRANCH is keyed by (_id, clinic_id); when several clinics
     * have a branch with this number the loop overwrites the fields and the last row wins. Returns
     * an empty model when nothing matches.
     */
    public BranchDataModel ReadBranch(int branchId) {
        BranchDataModel branch = new BranchDataModel();

        String[] columns = new String[]{"_id", "clinic_id", "address", "name", "phone", "town", "description", "email", "working_period", "latitude", "longitude"};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor data = db.query("BRANCH", columns, "_id=?", new String[]{branchId + ""}, null, null, null);

        while (data.moveToNext())
        {
            //get the data into array, or class variable
            int id = data.getInt(0);
            int clinicIdFromDb = data.getInt(1);
            String address = data.getString(2);
            String name = data.getString(3);
            String phone = data.getString(4);
            String town = data.getString(5);
            String desc = data.getString(6);
            String mail = data.getString(7);
            String workingPeriod = data.getString(8);
            double latitude = data.getDouble(9);
            double longitude = data.getDouble(10);

            branch.branchId = id;
            branch.medorgId = clinicIdFromDb;
            branch.name = name;
            branch.address = address;
            branch.phone = phone;
            branch.town = town;
            branch.description = desc;
            branch.email = mail;
            branch.working_period = workingPeriod;
            branch.latitude = latitude;
            branch.longitude = longitude;
        }
        data.close();
        db.close();
        return  branch;
    }

    /**
     * Finds the branch by number through ReadBranch and then loads its clinic by branch.medorgId.
     * Unlike ReadClinic, this does not fill IsAuthorized, and it returns an empty ClinicDataModel
     * rather than null when no clinic row matches.
     */
    public ClinicDataModel ReadClinicAtBranchId(int branchId){
        Log.e("DB", "ReadClinicAtBranchId!!!!!!! branchId = " + branchId);

        BranchDataModel branch = ReadBranch(branchId);

        if (branch == null){
            return new ClinicDataModel();
        }

        ClinicDataModel clinic = new ClinicDataModel();
        String[] columns = new String[]{"_id", "name", "description", "logo", "is_internet_reception" };

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor data = db.query("CLINIC", columns, "_id=?", new String[]{branch.medorgId + ""}, null, null, null);

        while (data.moveToNext())
        {
            //get the data into array, or class variable
            int clinicId = data.getInt(0);
            String name = data.getString(1);
            String desc = data.getString(2);
            String logo = data.getString(3);
            String isInetReception = data.getString(4);

            clinic.ClinicId = clinicId;
            clinic.Name = name;
            clinic.setClinicDescription(desc);
            if (logo != null && !logo.equals("")) {
                clinic.LogoString = logo;
                clinic.Logo = ImageHelper.Base64ToBitmap(logo);
            } else {
                clinic.Logo = null;
            }
            clinic.setAvailableInetReception(Integer.parseInt(isInetReception));
        }
        data.close();
        db.close();
        return  clinic;
    }

    /**
     * Добавление нового пользователя в базу данных
     * @param newUser    Новый пользователь
     * @return           Добавленный пользователь
     */
    public UserDataModel AddPatient(UserDataModel newUser) {

        // The database is closed right after the insert because setUserSelection below opens and
        // closes its own handle.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("sName", newUser.Surname);
        contentValues.put("name", newUser.Name);
        contentValues.put("mName", newUser.Patronymic);
        contentValues.put("birthdate", newUser.Birthdate);
        contentValues.put("gender", newUser.Gender);
        contentValues.put("phone_confirmed", newUser.isPhoneConfirmed());
        contentValues.put("phone", newUser.Phone);
        contentValues.put("role", newUser.Role);

        long result = db.insert("PATIENT", null, contentValues);
        db.close();

        // insert returns -1 when a constraint rejects the row, for example a NOT NULL name or
        // phone left null; the method then returns null instead of the model.
        if (result == -1) {
            SLogger.i(TAG, "Не удалось добавить пользователя (пациента)");
            return null;
        }
        else {
            // The row id is a long; converting it through its decimal text gives the int id, and a
            // value above the int range would throw NumberFormatException.
            newUser.PatientId = Integer.parseInt(result + "");
            // Only the new patient's flag is set here; other patients keep their flags, unlike
            // SelectUser, which clears them first.
            setUserSelection(newUser.PatientId, true);
            SLogger.i(TAG, "Добавлен пользователь в систему. " + newUser.toString());
            return newUser;
        }
    }

    /**
     * Добавление пользователя в клинику
     */
    public void AddPatientInClinic(int patientId, int clinicId, String barcode, boolean isLastSelected) {
        // Creates the CLINIC_PATIENT link with its barcode and, when the insert succeeds, makes
        // this patient the only selected one through SelectUser, which is what ReadClinic later
        // treats as the clinic being authorized.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("clinic_id", clinicId);
        contentValues.put("patient_id", patientId);
        contentValues.put("barcode", barcode);

        long result = db.insert("CLINIC_PATIENT", null, contentValues);
        // Both -1, the failure value of insert, and 0 are treated as a failed link, so SelectUser
        // is skipped.
        if (result == -1 || result == 0) {
            SLogger.i(TAG, "Не удалось добавить пользователя (пациента) к клинике");
        }
        else {
            SLogger.i(TAG, "Добавлена запись в БД о авторизации пользователя в клинике ("+ result + ")" +
                    "Id пациента: " + patientId +
                    " Id клиники: " + clinicId);
            SelectUser(patientId);
        }
        db.close();
    }

    /**
     * Compares each stored patient with the sample using UserDataModel.equals, reading the whole
     * PATIENT table; returns false for an empty table.
     */
    public boolean findPatient(UserDataModel sample)
    {
        List<UserDataModel> patients = ReadPatients();

        for(UserDataModel item : patients)
        {
            if (item.equals(sample)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the sample only when findPatient does not find an equal patient; returns the sample
     * after adding it and null when an equal one already exists.
     */
    public UserDataModel addPatientElseNotUser(UserDataModel sample) {
        if (!findPatient(sample))
        {
            AddPatient(sample);
            return sample;
        }
        return null;
    }

    //****************************************************************************************************************** MedorganizationRecordHistoryDataModel
    public List<MedorganizationRecordHistoryDataModel> ReadAllReceptionRecordHistory() {
        // Maps every visit history row to a MedorganizationRecordHistoryDataModel, passing the
        // stored date and time strings together to setDateAndTime and turning the sent flag into a
        // boolean.
        List<MedorganizationRecordHistoryDataModel> histories = new ArrayList<>();

        String[] columns = new String[] {"_id", "clinic_id", "branch_id", "patient_id", "rec_date", "rec_time", "rec_comment", "rec_evaluation", "rec_doctor", "rec_worker", "rec_duration", "original_id", "is_sent_evaluetion"};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor data = db.query("RECEPTION_RECORD_HISTORY", columns, null, null, null, null, null);

        while (data.moveToNext())
        {
            MedorganizationRecordHistoryDataModel item = new MedorganizationRecordHistoryDataModel();
            int id = data.getInt(0);
            int clinic_id = data.getInt(1);
            int branch_id = data.getInt(2);
            int patient_id = data.getInt(3);

            String date = data.getString(4);
            String time = data.getString(5);
            String comment = data.getString(6);
            float evaluation = data.getFloat(7);
            String doctor = data.getString(8);
            String worker = data.getString(9);
            int duration = data.getInt(10);
            int originalId = data.getInt(11);
            int is_sent_evaluation = data.getInt(12);

            item._id = id;
            item.MedorgId = clinic_id;
            item.BranchId = branch_id;
            item.PatientId = patient_id;
            item.setDateAndTime(date, time);
            item.comment = comment;
            item.evaluation = evaluation;
            item.IsSentEvaluation = is_sent_evaluation > 0;
            item.Doctor = doctor;
            item.Worker = worker;
            item.Duration = duration;
            item.OriginalRecordId = originalId;

            histories.add(item);
        }
        data.close();
        db.close();
        return histories;
    }

    /**
     * The clinic, branch and patient ids come from the arguments, not from recordHistory; every
     * new row starts with is_sent_evaluetion 0.
     */
    public void AddReceptionRecordHistory(MedorganizationRecordHistoryDataModel recordHistory, int branch_id, int patient_id, int clinic_id) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("clinic_id", clinic_id);
        values.put("branch_id", branch_id);
        values.put("patient_id", patient_id);
        values.put("rec_date", recordHistory.Date);
        values.put("rec_time", recordHistory.Time);
        values.put("rec_doctor", recordHistory.Doctor);
        values.put("rec_worker", recordHistory.Worker);
        values.put("original_id", recordHistory.OriginalRecordId);
        values.put("rec_duration", recordHistory.Duration);
        values.put("rec_evaluation", recordHistory.evaluation);
        values.put("rec_comment", recordHistory.comment);
        values.put("is_sent_evaluetion", 0);

        long result = db.insert("RECEPTION_RECORD_HISTORY", null, values);

        if (result == -1 || result == 0) {
            SLogger.i(TAG, "Не удалось добавить информацию о записи на прием");
        }
        else {
            SLogger.i(TAG, "Добавлена запись в БД о записи на прием");
        }
        db.close();
    }

    //****************************************************************************************************************** UserDataModel

    public UserDataModel FindPatient(UserDataModel sample)
    {
        String[] columns = new String[] {"_id", "name", "sName", "mName", "gender", "last_selected", "phone", "birthdate",  "phone_confirmed", "role" };
        SQLiteDatabase db = this.getReadableDatabase();
        // Finds a patient by phone alone; when several rows share the phone, the loop overwrites
        // and the last one wins, and null is returned when none match.
        Cursor data = db.query("PATIENT", columns, "phone=? ", new String[]{sample.Phone}, null, null, null);
        UserDataModel patient = null;

        while (data.moveToNext())
        {
            //get the data into array, or class variable
            int id = data.getInt(0);
            String name = data.getString(1);
            String surname = data.getString(2);
            String patronymic = data.getString(3);
            String gender = data.getString(4);
            int lastSelected = data.getInt(5);
            String phone = data.getString(6);
            String birthdate = data.getString(7);
            Boolean phoneConfirmed = data.getInt(8) > 0;
            Integer role = data.getInt(9);

            patient = new UserDataModel(id, phone, name, surname, patronymic, birthdate, gender, phoneConfirmed, lastSelected > 0, role);
        }
        data.close();
        db.close();
        return  patient;
    }

    //****************************************************************************************************************** NotificationApp

    public long AddNotification(NotificationApp notification) {
        // A null notification returns 0 without opening the database, so callers cannot tell it
        // apart by result from an insert reported as 0.
        if (notification == null) {
            return 0;
        }

        // A notification is queued for a push only if it asks for one and has not been shown.
        // Example: isNeedPush true with isShown true stores 0; isNeedPush true with isShown false
        // stores 1.
        int needPush = notification.isNeedPush && !notification.isShown ? 1 : 0;
        int isShown = notification.isShown ? 1 : 0;
        int imageExist = notification.isImageExist ? 1 : 0;

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        // clinic_id is left out for a clinicId of 0 or less; since the column is NOT NULL without
        // a default, such a notification is not inserted and the result is -1.
        if (notification.clinicId > 0){
            values.put("clinic_id", notification.clinicId);
        }
        values.put("title", notification.title);
        values.put("content", notification.content);
        values.put("date_start", notification.dateStart);
        values.put("date_end", notification.dateEnd);
        values.put("is_need_push", needPush);
        values.put("is_shown", isShown);
        values.put("image_exists", imageExist);
        // The type is stored as text and every reader turns it back with NotificationType.valueOf,
        // so the stored text must match a constant name exactly or reading throws
        // IllegalArgumentException.
        values.put("notification_type", notification.type.toString());
        values.put("object_type", notification.objectType);
        values.put("object_id", notification.objectId );
        values.put("user_barcode", notification.userBarcode );
        values.put("allowRecord", notification.allowRecord );
        values.put("recordObjectType", notification.recordObjectType );
        values.put("recordObjectID", notification.recordObjectID );
        if (notification.memorandumValue != null){
            values.put("memorandum", notification.memorandumValue);
        }

        // remote_id stays NULL unless the message id is positive, so NotAddedRemoteMessageIDs and
        // ReadNotificationsAtRemoteMessageId only see notifications that came with a positive
        // remote id.
        if (notification.remoteMessageId > 0){
            values.put("remote_id", notification.remoteMessageId);
        }

        // The row id returned here, or -1 on failure, is also the method's result.
        long result = db.insert("NOTIFICATION", null, values);

        if (result == -1 || result == 0) {
            SLogger.i(TAG, "Не удалось добавить уведомление");
        } else {
            SLogger.i(TAG, "Добавлена запись в БД о новом уведомлении (" + result + ")");
        }
        db.close();

        SLogger.i(TAG, "Добавлено новое уведомление в БД. ID: " + result + " | " + notification.toString());
        return result;
    }

    /**
     * Returns notifications whose is_shown is 0. Only the basic columns are read, so object,
     * barcode and record fields of these models keep their defaults.
     */
    public List<NotificationApp> ReadUnreadNotifications(){
        List<NotificationApp> notificationList = new ArrayList<>();
        String[] columns = new String[]{"_id", "clinic_id", "date_start", "date_end",  "title",  "content", "notification_type", "is_need_push", "is_shown", "memorandum", "remote_id"};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor data = db.query("NOTIFICATION", columns, "is_shown=?", new String[]{"0"}, null, null, null);

        while (data.moveToNext())
        {
            NotificationApp item = new NotificationApp();
            int id = data.getInt(0);
            int clinicId = data.getInt(1);
            String dateStart = data.getString(2);
            String dateEnd = data.getString(3);
            String title = data.getString(4);
            String content = data.getString(5);
            String type = data.getString(6);
            int isNeedPush = data.getInt(7);
            int isShown = data.getInt(8);
            String memorandum = data.getString(9);
            int remoteId = data.getInt(10);


            item.notificationId = id;
            item.clinicId = clinicId;
            item.dateStart = dateStart;
            item.dateEnd = dateEnd;
            item.title = title;
            item.content = content;
            item.type = NotificationType.valueOf(type);
            item.isNeedPush = isNeedPush > 0;
            item.isShown = isShown > 0;
            item.memorandumValue = memorandum;
            item.remoteMessageId = remoteId;

            notificationList.add(item);
        }
        data.close();
        db.close();
        return notificationList;
    }

    /**
     * Returns all notifications stored for one clinic, including the object and record columns but
     * not the image.
     */
    public List<NotificationApp> ReadNotifications(int clinicId){

        List<NotificationApp> notificationList = new ArrayList<>();
        String[] columns = new String[]{"_id", "clinic_id", "date_start", "date_end",  "title",  "content", "notification_type", "is_need_push", "is_shown", "memorandum", "remote_id", "object_type", "object_id", "user_barcode", "allowRecord", "recordObjectType", "recordObjectID"};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor data = db.query("NOTIFICATION", columns, "clinic_id=?", new String[]{clinicId + ""}, null, null, null);

        while (data.moveToNext())
        {
            NotificationApp item = new NotificationApp();

            //get the data into array, or class variable
            int id = data.getInt(0);
            int clinicFromData = data.getInt(1);
            String dateStart = data.getString(2);
            String dateEnd = data.getString(3);
            String title = data.getString(4);
            String content = data.getString(5);
            String type = data.getString(6);
            int isNeedPush = data.getInt(7);
            int isShown = data.getInt(8);
            String memorandum = data.getString(9);
            int remoteId = data.getInt(10);
            int objectType = data.getInt(11);
            String objectId = data.getString(12);
            String userBarcode = data.getString(13);
            int allowRecord = data.getInt(14);
            int recordObjectType = data.getInt(15);
            int recordObjectID = data.getInt(16);


            item.notificationId = id;
            item.clinicId = clinicFromData;
            item.dateStart = dateStart;
            item.dateEnd = dateEnd;
            item.title = title;
            item.content = content;
            item.type = NotificationType.valueOf(type);
            item.isNeedPush = isNeedPush > 0;
            item.isShown = isShown > 0;
            item.memorandumValue = memorandum;
            item.remoteMessageId = remoteId;
            item.objectType = objectType;
            item.objectId = objectId;
            item.userBarcode = userBarcode;
            item.allowRecord = allowRecord > 0;
            item.recordObjectType = recordObjectType;
            item.recordObjectID = recordObjectID;

            notificationList.add(item);
        }

        data.close();
        db.close();

        return notificationList;
    }

    /**
     * Returns the ids from the input that no stored notification has as remote_id, so callers can
     * add only new messages. Example: input [3, 8, 9] with a stored remote_id 8 gives [3, 9]. Null
     * or empty input returns a new empty list without touching the database.
     */
    public List<Integer> NotAddedRemoteMessageIDs (List<Integer> messageIdList){
        if (messageIdList == null || (messageIdList.size() == 0)){
            return new ArrayList<>();
        }

        // Works on a copy so the caller's list is not changed.
        List<Integer> notFoundedMessageIds = new ArrayList<>(messageIdList);

        String[] columns = new String[]{"_id", "remote_id"};

        SQLiteDatabase db = this.getReadableDatabase();

        for (Integer messageId : messageIdList) {
            // One query per input id, all on the same open handle, which is closed only after the
            // loop.
            Cursor data = db.query("NOTIFICATION", columns, "remote_id=?", new String[]{messageId + ""}, null, null, null);

            while (data.moveToNext()) {
                data.getInt(0);
                int remoteId = data.getInt(1);

                if(notFoundedMessageIds.contains(remoteId)){
                    // The cast selects remove(Object), removing the value rather than the element
                    // at that index. Each matching row removes one occurrence, so input [8, 8]
                    // with one stored 8 is queried twice and both copies are removed, giving an
                    // empty list.
                    notFoundedMessageIds.remove((Integer)remoteId);
                }
            }
            data.close();
        }
        db.close();

        return notFoundedMessageIds;
    }

    /**
     * Чтение уведомлений пришедших в одном пуше
     * @param remoteMessageId - Parent ID
     */
    public List<NotificationApp> ReadNotificationsAtRemoteMessageId (int remoteMessageId){
        List<NotificationApp> notificationList = new ArrayList<>();
        String[] columns = new String[]{"_id", "clinic_id", "date_start", "date_end",  "title",  "content", "notification_type", "is_need_push", "is_shown", "memorandum", "remote_id", "object_type", "object_id", "user_barcode", "allowRecord", "recordObjectType", "recordObjectID" };

        SQLiteDatabase db = this.getReadableDatabase();
        // remote_id is not unique; several notifications from one push share it, and all of them
        // are returned.
        Cursor data = db.query("NOTIFICATION", columns, "remote_id=?", new String[]{remoteMessageId + ""}, null, null, null);

        while (data.moveToNext())
        {
            NotificationApp item = new NotificationApp();
            int id = data.getInt(0);
            int clinicId = data.getInt(1);
            String dateStart = data.getString(2);
            String dateEnd = data.getString(3);
            String title = data.getString(4);
            String content = data.getString(5);
            String type = data.getString(6);
            int isNeedPush = data.getInt(7);
            int isShown = data.getInt(8);
            String memorandum = data.getString(9);
            int remoteId = data.getInt(10);
            int objectType = data.getInt(11);
            String objectId = data.getString(12);
            String userBarcode = data.getString(13);
            int allowReception = data.getInt(14);
            int recordType = data.getInt(15);
            int recordObjectID = data.getInt(16);

            item.notificationId = id;
            item.clinicId = clinicId;
            item.dateStart = dateStart;
            item.dateEnd = dateEnd;
            item.title = title;
            item.content = content;
            item.type = NotificationType.valueOf(type);
            item.isNeedPush = isNeedPush > 0;
            item.isShown = isShown > 0;
            item.memorandumValue = memorandum;
            item.remoteMessageId = remoteId;
            item.objectType = objectType;
            item.objectId = objectId;
            item.userBarcode = userBarcode;
            item.allowRecord = allowReception > 0;
            item.recordObjectType = recordType;
            item.recordObjectID = recordObjectID;
            notificationList.add(item);
        }
        data.close();
        db.close();
        return notificationList;
    }

    /**
     * The only reader that loads image and image_exists. It returns a new NotificationApp even
     * when no row has this id, so callers must check its fields rather than test for null.
     */
    public NotificationApp ReadNotification(int notificationId){

        String[] columns = new String[]{"_id", "clinic_id", "date_start", "date_end",  "title",  "content", "notification_type", "is_need_push", "is_shown", "memorandum", "remote_id", "image_exists", "image", "object_type", "object_id", "user_barcode", "allowRecord", "recordObjectType", "recordObjectID"};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor data = db.query("NOTIFICATION", columns, "_id=?", new String[]{notificationId + ""}, null, null, null);

        NotificationApp item = new NotificationApp();

        while (data.moveToNext())
        {
            int id = data.getInt(0);
            int clinicId = data.getInt(1);
            String dateStart = data.getString(2);
            String dateEnd = data.getString(3);
            String title = data.getString(4);
            String content = data.getString(5);
            String type = data.getString(6);
            int isNeedPush = data.getInt(7);
            int isShown = data.getInt(8);
            String memorandum = data.getString(9);
            int remoteId = data.getInt(10);
            int is_exist = data.getInt(11);
            String image = data.getString(12);
            int objectType = data.getInt(13);
            String objectId = data.getString(14);
            String userBarcode = data.getString(15);
            int allowReception = data.getInt(16);
            int recordObjectType = data.getInt(17);
            int recordObjectID = data.getInt(18);

            item.notificationId = id;
            item.clinicId = clinicId;
            item.dateStart = dateStart;
            item.dateEnd = dateEnd;
            item.title = title;
            item.content = content;
            item.type = NotificationType.valueOf(type);
            item.isNeedPush = isNeedPush > 0;
            item.isShown = isShown > 0;
            item.memorandumValue = memorandum;
            item.remoteMessageId = remoteId;
            item.image = image;
            item.isImageExist = is_exist != 0;
            item.objectType = objectType;
            item.objectId = objectId;
            item.userBarcode = userBarcode;
            item.allowRecord = allowReception > 0;
            item.recordObjectType = recordObjectType;
            item.recordObjectID = recordObjectID;
        }
        data.close();
        db.close();
        return item;
    }

    /**
     * Deletes by local _id; nothing in the shown schema references NOTIFICATION, so no dependent
     * rows are affected.
     */
    public void DeleteNotification(int notificationId) {
        SLogger.i(TAG, "DeleteNotification(notificationId = " + notificationId  + "). ");

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("NOTIFICATION", "_id = ?", new String[]{notificationId + ""});
        db.close();
    }

    public List<NotificationApp> ReadAllNotifications(){
        List<NotificationApp> notificationList = new ArrayList<>();
        String[] columns = new String[]{"_id", "clinic_id", "date_start", "date_end",  "title",  "content", "notification_type", "is_need_push", "is_shown", "memorandum", "remote_id", "object_type", "object_id", "user_barcode", "allowRecord", "recordObjectType", "recordObjectID"};

        SQLiteDatabase db = null;
        // A failure to open the database is logged and turned into an empty list instead of an
        // exception; a failing query below is not caught.
        try {
            db = this.getReadableDatabase();
        } catch (Exception ex) {
            SLogger.e(TAG, ex.getMessage());
            return new ArrayList<>();
        }

        Cursor data = db.query("NOTIFICATION", columns, null, null, null, null, null);

        while (data.moveToNext())
        {
            NotificationApp item = new NotificationApp();
            int id = data.getInt(0);
            int clinicId = data.getInt(1);
            String dateStart = data.getString(2);
            String dateEnd = data.getString(3);
            String title = data.getString(4);
            String content = data.getString(5);
            String type = data.getString(6);
            int isNeedPush = data.getInt(7);
            int isShown = data.getInt(8);
            String memorandum = data.getString(9);
            int remoteId = data.getInt(10);
            int objectType = data.getInt(11);
            String objectId = data.getString(12);
            String userBarcode = data.getString(13);
            int allowReception = data.getInt(14);
            int recordObjectType = data.getInt(15);
            int recordObjectID = data.getInt(16);


            item.notificationId = id;
            item.clinicId = clinicId;
            item.dateStart = dateStart;
            item.dateEnd = dateEnd;
            item.title = title;
            item.content = content;
            item.type = NotificationType.valueOf(type);
            item.isNeedPush = isNeedPush > 0;
            item.isShown = isShown > 0;
            item.memorandumValue = memorandum;
            item.remoteMessageId = remoteId;
            item.objectType = objectType;
            item.objectId = objectId;
            item.userBarcode = userBarcode;
            item.allowRecord = allowReception > 0;
            item.recordObjectType = recordObjectType;
            item.recordObjectID = recordObjectID;

            notificationList.add(item);
        }
        data.close();
        db.close();
        return notificationList;
    }

    /**
     * Returns the push queue: rows whose is_need_push is 1, which AddNotification writes only for
     * notifications that have not been shown yet.
     */
    public List<NotificationApp> ReadAllNotPushedNotifications()
    {
        List<NotificationApp> notificationList = new ArrayList<>();
        String[] columns = new String[]{"_id", "clinic_id", "date_start", "date_end",  "title",  "content", "notification_type", "is_need_push", "is_shown", "memorandum", "remote_id"};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor data = db.query("NOTIFICATION", columns, "is_need_push=?", new String[]{"1"}, null, null, null);

        while (data.moveToNext())
        {
            NotificationApp item = new NotificationApp();
            int id = data.getInt(0);
            int clinicId = data.getInt(1);
            String dateStart = data.getString(2);
            String dateEnd = data.getString(3);
            String title = data.getString(4);
            String content = data.getString(5);
            String type = data.getString(6);
            int isNeedPush = data.getInt(7);
            int isShown = data.getInt(8);
            String memorandum = data.getString(9);
            int remoteId = data.getInt(10);


            item.notificationId = id;
            item.clinicId = clinicId;
            item.dateStart = dateStart;
            item.dateEnd = dateEnd;
            item.title = title;
            item.content = content;
            item.type = NotificationType.valueOf(type);
            item.isNeedPush = isNeedPush > 0;
            item.isShown = isShown > 0;
            item.memorandumValue = memorandum;
            item.remoteMessageId = remoteId;

            notificationList.add(item);
        }
        data.close();
        db.close();
        return notificationList;
    }

    /**
     * Changes only is_shown; is_need_push stays as it was, so a notification marked shown stays in
     * ReadAllNotPushedNotifications until EditNotificationIsNeadPush clears it.
     */
    public void EditNotificationIsShown(int notificationId, boolean isShown){
        ContentValues args = new ContentValues();
        int shown = 0;
        if (isShown){
            shown = 1;
        }
        args.put("is_shown", shown);
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("NOTIFICATION", args, "_id= ?", new String[] {notificationId + ""});
        db.close();
    }

    public void EditNotificationImage(int notificationId, String imageBase64){
        ContentValues args = new ContentValues();
        // TextUtils.isEmpty is true for both null and the empty string, so either input clears the
        // flag and stores an empty image text.
        if (TextUtils.isEmpty(imageBase64)){
            args.put("image_exists", 0);
            args.put("image", "");
        }
        else {
            args.put("image", imageBase64);
            args.put("image_exists", 1);
        }
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("NOTIFICATION", args, "_id= ?", new String[] {notificationId + ""});
        db.close();
    }

    /**
     * Sets or clears the push flag of one notification by its local id.
     */
    public void EditNotificationIsNeadPush(int notificationId, boolean isNeadPush){
        ContentValues args = new ContentValues();
        int needPush = 0;
        if (isNeadPush){
            needPush = 1;
        }
        args.put("is_need_push", needPush);
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("NOTIFICATION", args, "_id= ?", new String[] {notificationId + ""});
        db.close();
    }

    public boolean SaveRecordEvaluation (ReceptionDataModel recordModel, String comment, float evaluation){

        // Nothing is written unless the rating is above zero, the comment has visible text and a
        // model is given; any of these failing returns false before the database is opened.
        if (evaluation <= 0 || StringHelper.IsNullOrWhiteSpace(comment) || recordModel == null){
            return false;
        }
        try {
            ContentValues args = new ContentValues();
            args.put("rec_evaluation", evaluation);
            args.put("rec_comment", comment);
            SQLiteDatabase db = this.getWritableDatabase();
            // Rows are matched by original_id, so every local history row with that id gets the
            // rating. true means no exception, even when zero rows match, and is_sent_evaluetion
            // is left unchanged.
            db.update("RECEPTION_RECORD_HISTORY", args, "original_id= ?", new String[]{recordModel.originalId + ""});
            db.close();
            return true;
        }
        catch (Exception ex){
            Log.e("DB SaveRecordEvaluation", ex.getMessage());
            return false;
        }
    }

    //****************************************************************************************************************** AuthenticationDataModel

    public List<AuthenticationDataModel> ReadAllAuthenticationData(){
        List<AuthenticationDataModel> authentications = new ArrayList<>();
        // Reads all authentication rows; the flags become true only for the exact value 1, while
        // other readers in this class test with > 0.
        String[] columns = new String[]{"_id", "clinic_id", "patient_id", "date_time",  "is_finished",  "is_success", "source", "action_guid", "patient_phone", "message"};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor data = db.query("AUTHENTICATION_INFORMATION", columns, null, null, null, null, null);

        while (data.moveToNext())
        {
            AuthenticationDataModel item = new AuthenticationDataModel();
            int id = data.getInt(0);
            int clinicId = data.getInt(1);
            int patientId = data.getInt(2);
            String datetime = data.getString(3);
            int isFinished = data.getInt(4);
            int isSuccess = data.getInt(5);
            String source = data.getString(6);
            String actionGuid = data.getString(7);
            String phone = data.getString(8);
            String message = data.getString(9);

            item.id = id;
            item.clinicId = clinicId;
            item.patientId = patientId;
            item.datetime = datetime;
            item.actionGUID = actionGuid;
            if (isFinished == 1){
                item.isFinished = true;
            }
            else {
                item.isFinished = false;
            }
            if (isSuccess == 1){
                item.isSuccess = true;
            }
            else {
                item.isSuccess = false;
            }
            item.source = source;
            item.phone = phone;
            item.message = message;

            authentications.add(item);
        }
        data.close();
        db.close();
        return authentications;
    }

    /**
     * Records one authentication attempt stamped with the current DateTimeHelper text. A
     * successful attempt first deletes every earlier row for the same clinic and patient, so after
     * success the pair has one row.
     */
    public void AddAuthenticationInformation (String source, int patientId, int clinicId, String patientPhone, boolean isFinished, boolean isSuccess, String actionGuid, String message){

        if (isSuccess){
            DeleteAuthenticationInformation(clinicId, patientId);
        }

        SQLiteDatabase db = null;
        try {
            // Failing to open the database only logs and returns, so the attempt is not recorded
            // and the caller is not told.
            db = this.getWritableDatabase();
        } catch (Exception ex){
            Log.e(TAG, ex.toString());
            return;
        }

        DateTimeHelper now = new DateTimeHelper();
        ContentValues values = new ContentValues();
        // Both ids are written only when both are positive; otherwise the NOT NULL clinic_id and
        // patient_id columns make insert return -1, which is logged as a failure.
        if ((clinicId > 0) && (patientId > 0)){
            values.put("clinic_id", clinicId);
            values.put("patient_id", patientId);
        }
        values.put("source", source);
        values.put("patient_phone", patientPhone);
        values.put("date_time", now.toString());
        values.put("is_finished", isFinished ? 1 : 0);
        values.put("is_success", isSuccess ? 1 : 0);
        values.put("action_guid", actionGuid);
        values.put("message", message);
        long result = db.insert("AUTHENTICATION_INFORMATION", null, values);

        if (result == -1 || result == 0) {
            SLogger.i(TAG, "Не удалось добавить AUTHENTICATION_INFORMATION");
        } else {
            SLogger.i(TAG, "Добавлена запись в БД AUTHENTICATION_INFORMATION (" + result + ") " + actionGuid);
        }
        db.close();
    }

    /**
     * Updates every row for the clinic and patient pair and replaces the message. An empty or null
     * message is logged but still written, so it overwrites any earlier text.
     */
    public void EditAuthenticationInformationAt(int clinicId, int patientId, boolean isFinished, boolean isSuccess, String message){
        ContentValues args = new ContentValues();
        args.put("is_finished", isFinished ? 1 : 0);
        args.put("is_success", isSuccess ? 1 : 0);
        args.put("message", message);
        if (TextUtils.isEmpty(message)) {
            Log.e(TAG, "Принудительное сохранение пустого сообщения при редактировании информации об авторизации");
        }

        SQLiteDatabase db = this.getWritableDatabase();
        int updatedRows = db.update("AUTHENTICATION_INFORMATION", args, "clinic_id= ? AND patient_id = ?", new String[] {clinicId + "" , patientId + ""});
        db.close();

        SLogger.i(TAG, "EditAuthenticationInformationAt(clinicId = " + clinicId  + ", patientId = " + patientId +  "). isFinished = " + isFinished + " Сообщение: " + message + "  Изменено строк:" + updatedRows);
    }

    /**
     * Same pair-based update without touching message, so an earlier message is kept.
     */
    public void EditAuthenticationInformationAt(int clinicId, int patientId, boolean isFinished, boolean isSuccess){
        ContentValues args = new ContentValues();
        args.put("is_finished", isFinished ? 1 : 0);
        args.put("is_success", isSuccess ? 1 : 0);

        SQLiteDatabase db = this.getWritableDatabase();
        int updatedRows = db.update("AUTHENTICATION_INFORMATION", args, "clinic_id= ? AND patient_id = ?", new String[] {clinicId + "" , patientId + ""});
        db.close();

        SLogger.i(TAG, "EditAuthenticationInformationAt(clinicId = " + clinicId  + ", patientId = " + patientId +  "). isFinished = " + isFinished + "  Изменено строк:" + updatedRows);

    }

    /**
     * Matches on action_guid. String concatenation turns a null guid into the text "null", so such
     * a call does not match rows whose action_guid is NULL.
     */
    public void EditAuthenticationInformationAt(String guid,  boolean isFinished, boolean isSuccess, String message){
        ContentValues args = new ContentValues();
        args.put("is_finished", isFinished ? 1 : 0);
        args.put("is_success", isSuccess ? 1 : 0);
        args.put("message", message);

        SQLiteDatabase db = this.getWritableDatabase();
        int updatedRows = db.update("AUTHENTICATION_INFORMATION", args, "action_guid= ?", new String[] {guid + ""});
        db.close();

        SLogger.i(TAG, "EditAuthenticationInformationAt(guid =" + guid + "). isFinished = " + isFinished +  " изменено строк: " + updatedRows);

    }

    /**
     * Guid-based update that changes only the two flags and keeps the stored message.
     */
    public void EditAuthenticationInformationAt(String guid,  boolean isFinished, boolean isSuccess){
        ContentValues args = new ContentValues();
        args.put("is_finished", isFinished ? 1 : 0);
        args.put("is_success", isSuccess ? 1 : 0);

        SQLiteDatabase db = this.getWritableDatabase();
        int updatedRows = db.update("AUTHENTICATION_INFORMATION", args, "action_guid= ?", new String[] {guid + ""});
        db.close();

        SLogger.i(TAG, "EditAuthenticationInformationAt(guid =" + guid + "). isFinished = " + isFinished +  " изменено строк: " + updatedRows);

    }

    /**
     * Removes every attempt for one clinic and patient; AddAuthenticationInformation calls it
     * before recording a success.
     */
    public void DeleteAuthenticationInformation(int clinicId, int patientId){
        SLogger.i(TAG, "DeleteAuthenticationInformation(clinicId = " + clinicId  + ", patientId = " + patientId +  "). ");
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("AUTHENTICATION_INFORMATION", "clinic_id= ? AND patient_id = ?", new String[] {clinicId + "", patientId + ""});
        db.close();
    }

    /**
     * Deletes the PATIENT row by id. Other tables declare ON DELETE CASCADE on patient_id, and
     * that removal takes effect only where SQLite enforces foreign keys on the connection.
     */
    public void DeletePatientData(int patientId){
        SLogger.i(TAG, "DeletePatientData(patientId = " + patientId +  "). ");
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("PATIENT", "_id = ?", new String[] {patientId + ""});
        db.close();
    }


    /**
     * Returns every attempt for one clinic and patient in query order, with the same flag mapping
     * as ReadAllAuthenticationData, and logs how many were found.
     */
    public List<AuthenticationDataModel> ReadAuthenticationInformationAt(int clinicId, int patientId){
        List<AuthenticationDataModel> authentications = new ArrayList<>();
        String[] columns = new String[]{"_id", "clinic_id", "patient_id", "date_time",  "is_finished",  "is_success", "source", "action_guid", "patient_phone", "message"};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor data = db.query("AUTHENTICATION_INFORMATION", columns, "clinic_id=? AND patient_id =? ", new String[]{clinicId + "", patientId + ""}, null, null, null);

        while (data.moveToNext())
        {
            AuthenticationDataModel item = new AuthenticationDataModel();
            int id = data.getInt(0);
            int clinicIdS = data.getInt(1);
            int patientIdS = data.getInt(2);
            String datetime = data.getString(3);
            int isFinished = data.getInt(4);
            int isSuccess = data.getInt(5);
            String source = data.getString(6);
            String actionGuid = data.getString(7);
            String phone = data.getString(8);
            String message = data.getString(9);

            item.id = id;
            item.clinicId = clinicIdS;
            item.patientId = patientIdS;
            item.datetime = datetime;
            item.actionGUID = actionGuid;
            if (isFinished == 1){
                item.isFinished = true;
            }
            else {
                item.isFinished = false;
            }
            if (isSuccess == 1){
                item.isSuccess = true;
            }
            else {
                item.isSuccess = false;
            }
            item.source = source;
            item.phone = phone;
            item.message = message;

            authentications.add(item);
        }
        data.close();
        db.close();
        SLogger.i(TAG, "ReadAuthenticationInformationAt(clinicId = " + clinicId  + ", patientId = " + patientId +  "). Size = " + authentications.size());

        return authentications;
    }

    /**
     * Возвращает незавершённую авторизацию пациента в клинике
     *
     * @return первая незавершённая запись или null
     */
    public AuthenticationDataModel getStartedAuthenticationInformationAt(int clinicId, int patientId){
        // The lock is static, so concurrent calls to this method from any DBHelper instance run
        // one at a time; the reads inside still open and close the database as usual.
        synchronized (__lock) {
            List<AuthenticationDataModel> action = ReadAuthenticationInformationAt(clinicId, patientId);

            if (action == null || action.size() <= 0){
                return null;
            }
            else {
                // Returns the first row in query order whose is_finished is false; later
                // unfinished rows for the same pair are not examined.
                for (AuthenticationDataModel auth : action){
                    if (!auth.isFinished){
                        Log.v("DB", "AuthenticationIsStarted - true");
                        return auth;
                    }
                }
            }
            Log.v("DB", "AuthenticationIsStarted - false");
            return null;
        }
    }
}
