package com.dranenor.speedtestengine.reporting.dao;

import android.database.sqlite.SQLiteDatabase;

/**
 * The report table in the results database: created whole, or, from a database of version 12,
 * given the columns the upload retries added (last attempt, attempt count).
 */
public class SchemaUpgrades {

    /**
     * Column order must match the ordinals in ReportDao.Properties.
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE \"REPORT\" (\"_id\" INTEGER PRIMARY KEY, \"GUID\" TEXT, \"TYPE\" INTEGER NOT NULL,"
                + " \"CREATED_DATE\" INTEGER, \"STATE\" INTEGER NOT NULL, \"DATA\" TEXT,"
                + " \"LAST_UPLOAD_ATTEMPT\" INTEGER, \"ATTEMPTED_COUNT\" INTEGER);");
    }

    public static void addColumnsV2(SQLiteDatabase db) {
        // Added columns allow NULL, so existing rows get NULL for both new columns.
        db.execSQL("ALTER TABLE \"REPORT\" ADD COLUMN \"LAST_UPLOAD_ATTEMPT\" INTEGER;");
        db.execSQL("ALTER TABLE \"REPORT\" ADD COLUMN \"ATTEMPTED_COUNT\" INTEGER;");
    }
}
