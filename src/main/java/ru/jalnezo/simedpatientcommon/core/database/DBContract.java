package ru.jalnezo.simedpatientcommon.core.database;

/**
 * Column lists of the tables that the DAO classes read by position.
 */
public class DBContract {

    public static class ACTION {
        public static final String[] allColumns = {"_id", "clinic_patient_id", "action_type", "simple_action_type",
                "action_guid", "action_data", "action_date", "action_source_type", "action_pushed", "action_object_id"};
    }

    public static class CLINIC_SETTINGS {
        public static final String[] allColumns = {"_id", "setting_clinic_id", "setting_name", "setting_value",
                "setting__system"};
    }
}
