/*
 * Process-wide static facade over one SQLite database and an in-memory server list, both held by a
 * private singleton. open must run before any result write, because writes dereference the helper
 * it creates; reads that cannot get a database return null instead. The helper creates the results
 * table and its date index and migrates older schema versions. Result inserts and deletes notify
 * an optional weakly held listener, and queries return raw cursors ordered by a whitelisted
 * column. setServers replaces the server list wholesale, and findServer, getServers and
 * applyServerFilter read it.
 */
package com.dranenor.speedtestengine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.dranenor.framework.Listener;
import com.dranenor.framework.Unguarded;
import com.dranenor.speedtestengine.reporting.dao.SchemaUpgrades;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SpeedTestDatabase {
    /**
     * Any limit of zero or below adds no LIMIT clause in queryResults.
     */
    public final static int NO_LIMIT = 0;

    protected static final String LOG_TAG = "SpeedTestDB";
    private static final SpeedTestDatabase INSTANCE = new SpeedTestDatabase();

    private static DecimalFormat decimalFormat = null;
    private static NumberFormat integerFormat = null;

    /**
     * Held weakly, so this class does not keep the listener alive; once the listener is collected,
     * notifyChange does nothing.
     */
    private static WeakReference<Listener<SpeedTestDatabase>> changeListener = new WeakReference<>(null);

    /**
     * Declared volatile so a helper set by open is visible to other threads. It stays null if open
     * fails or was never called.
     */
    private volatile DatabaseHelper helper;
    private ServerList servers = new ServerList();

    private SpeedTestDatabase() {
    }

    public static void setChangeListener(Listener<SpeedTestDatabase> listener) {
        changeListener = new WeakReference<>(listener);
    }

    /**
     * Created on the first call and shared after that. It uses a fixed five decimal places with
     * '.' as the separator regardless of device locale, so 12.3 formats as 12.30000.
     */
    public static DecimalFormat getDecimalFormat() {
        if (decimalFormat == null) {
            decimalFormat = new DecimalFormat("0.00000");
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
            symbols.setDecimalSeparator('.');
            symbols.setGroupingSeparator(',');
            decimalFormat.setDecimalFormatSymbols(symbols);
        }
        return decimalFormat;
    }

    public static NumberFormat getIntegerFormat() {
        if (integerFormat == null) {
            // Uses the default locale at the time of the first call; later locale changes are not
            // picked up because the instance is cached.
            integerFormat = NumberFormat.getIntegerInstance();
        }
        return integerFormat;
    }

    public static void open(Context context) {
        // On failure this only logs, and the helper keeps its previous value, which is null on the
        // first open.
        try {
            INSTANCE.helper = new DatabaseHelper(context);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Closes the helper's database but keeps the reference, so isOpen still returns true.
     * SQLiteOpenHelper reopens the database on the next get call.
     */
    public static void close() {
        final DatabaseHelper helper = INSTANCE.helper;
        if (helper != null) {
            helper.close();
        }
    }

    public static SQLiteDatabase getWritableDatabase() {
        return INSTANCE.helper.getWritableDatabase();
    }

    public static boolean isOpen() {
        return INSTANCE.helper != null;
    }

    public static void setServers(ServerList servers) {
        // Null is replaced by an empty list, so the lookups below never iterate over null.
        if (servers == null) {
            servers = new ServerList();
        }
        INSTANCE.servers = servers;
    }

    /**
     * Linear scan that returns the first server with the given id, or null when none matches.
     */
    public static ServerInfo findServer(long serverId) {
        ServerInfo result = null;
        for (ServerInfo server : INSTANCE.servers) {
            if (server.getId() == serverId) {
                result = server;
                break;
            }
        }
        return result;
    }

    public static List<ServerInfo> getServers() {
        // Read-only view over the current list. It reflects in-place changes to that list but not
        // a later setServers replacement.
        return Collections.unmodifiableList(INSTANCE.servers);
    }

    /**
     * Updates each server's distance in place from the given fix, then returns the same read-only
     * view with the stored order unchanged.
     */
    public static List<ServerInfo> applyServerFilter(LocationFix dimensions) {
        for (ServerInfo server : INSTANCE.servers) {
            server.updateDistance(dimensions);
        }

        return getServers();
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    public static long insertResult(TestResult result) {
        return insertRowId(
                result.getResultId(),
                result.getConnectionType(),
                result.getLatitude(), result.getLongitude(),
                result.getDownload(), result.getUpload(),
                result.getLatency(),
                result.getServerId(), result.getServerName(),
                result.getDate(),
                result.getInternalIp(), result.getExternalIp(), result.getData(),
                result.getDownloadBytes(), result.getUploadBytes());
    }

    public static boolean saveResult(TestResult result) {
        return insertRow(
                result.getResultId(),
                result.getConnectionType(),
                result.getLatitude(), result.getLongitude(),
                result.getDownload(), result.getUpload(),
                result.getLatency(),
                result.getServerId(), result.getServerName(),
                result.getDate(),
                result.getInternalIp(), result.getExternalIp(), result.getData(),
                result.getDownloadBytes(), result.getUploadBytes());
    }

    /**
     * True only when insertRowId yields a positive row id, so a failed insert that returns -1
     * gives false.
     */
    public static boolean insertRow(
            long resultId,
            NetworkType connType,
            double latitude, double longitude,
            long download, long upload,
            int latency, long serverId, String serverName,
            Date date, String internalAddress, String externalAddress,
            String data,
            Long downloadBytes,
            Long uploadBytes)
    {
        return insertRowId(resultId, connType, latitude, longitude, download, upload,
                latency, serverId, serverName, date, internalAddress, externalAddress,
                data, downloadBytes, uploadBytes) > 0;
    }

    private static long insertRowId(
            long resultId,
            NetworkType connType,
            double latitude, double longitude,
            long download, long upload,
            int latency, long serverId, String serverName,
            Date date, String internalAddress, String externalAddress,
            String data,
            Long downloadBytes,
            Long uploadBytes)
    {
        try {
            // When all three values are -1, this is only logged as a warning; the row is still
            // inserted.
            if (download == -1 && upload == -1 && latency == -1) {
                Log.w(LOG_TAG, "Download, upload and latency values do not exist.");
            }

            ContentValues args = new ContentValues();
            args.put("resultid", resultId);
            args.put("conntype", connType.getCode());
            args.put("latitude", latitude);
            args.put("longitude", longitude);
            args.put("download", download);
            args.put("upload", upload);
            args.put("latency", latency);
            args.put("serverid", serverId);
            args.put("servername", serverName);
            // Dates are stored as epoch milliseconds, and deleteResultsByDate must match that
            // value exactly.
            args.put("date", date.getTime());
            args.put("internalip", internalAddress);
            args.put("externalip", externalAddress);
            args.put("data", data);
            // The boxed byte counts may be null; they are stored as SQL NULL, which the nullable
            // columns accept.
            args.put("downloadBytes", downloadBytes);
            args.put("uploadBytes", uploadBytes);

            return INSTANCE.helper.getWritableDatabase().insert(
                    "results",
                    null,
                    args);
        } finally {
            // Runs in finally, so the change listener fires even when the insert throws.
            notifyChange();
        }
    }

    /**
     * Matches the SQLite implicit rowid, such as the value returned by insertResult, and returns
     * the number of rows changed. No change notification is sent.
     */
    public static int updateResultId(long rowId, long newResultId) {
        ContentValues setArgs = new ContentValues();
        setArgs.put("resultid", newResultId);

        String[] whereArgs = new String[]{String.valueOf(rowId)};

        return INSTANCE.helper.getWritableDatabase().update("results", setArgs,
                "rowid = ?", whereArgs);
    }

    public static Cursor queryResults(String sortCol, boolean descending, int limit) {
        // The sort column goes through toSortColumn, so only known column names reach the SQL
        // text. Example: sortCol "speed" with descending true gives "date DESC".
        String orderBy = String.format("%s %s", // e.g. "date DESC"
                toSortColumn(sortCol), descending ? "DESC" : "ASC");
        SQLiteDatabase db = getReadableDatabase();
        // The cursor stays null when the database could not be opened, and queryResultSet then
        // passes null on to its caller.
        Cursor cursor = null;
        if (db != null) {
            String[] cols = {
                    "resultid",
                    "conntype",
                    "latitude",
                    "longitude",
                    "download",
                    "upload",
                    "latency",
                    "serverid",
                    "servername",
                    "date",
                    "internalip",
                    "externalip",
                    "data",
                    "downloadBytes",
                    "uploadBytes"
            };
            // The SQL selects resultid twice, once as _id and once under its own name, followed by
            // the other columns in cols order.
            String[] projection = {
                    "resultid AS _id", // A Cursor must have an ID
                    TextUtils.join(",", cols)};
            String[] selectionArgs = null;
            String sql = "SELECT " + projection[0] + ", " + projection[1]
                    + " FROM results"
                    + (" ORDER BY " + orderBy);

            // A limit is appended only when positive, so NO_LIMIT or a negative value returns all
            // rows.
            if (limit > 0) {
                sql += " LIMIT " + limit;
            }

            cursor = db.rawQuery(sql, selectionArgs);
        }

        return cursor;
    }

    private static SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = null;
        try {
            // Catches any open failure, including a null helper before open, and logs it, so
            // queries return null instead of throwing.
            db = INSTANCE.helper.getReadableDatabase();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not open db with name " + DatabaseHelper.DB_NAME, e);
        }
        return db;
    }

    public static TestResultCursor queryResultSet(String sortCol, boolean descending) {
        Cursor cursor = queryResults(sortCol, descending, NO_LIMIT);
        return cursor == null ? null : new TestResultCursor(cursor);
    }

    /**
     * Returns requested unchanged only on an exact, case-sensitive match; anything else, including
     * null, becomes date.
     */
    private static String toSortColumn(String requested) {
        String[] availableCols = {
                "resultid",
                "conntype",
                "latitude",
                "longitude",
                "download",
                "downloadBytes",
                "upload",
                "uploadBytes",
                "latency",
                "serverid",
                "servername",
                "date",
                "internalip",
                "externalip",
                "data"};
        for (String col : availableCols) {
            if (col.equals(requested)) {
                return requested;
            }
        }
        return "date";
    }

    public static boolean clearResults() {
        try {
            // A delete with a null where clause removes every row and returns the count, so this
            // returns true whenever no exception is thrown.
            return INSTANCE.helper.getWritableDatabase().delete("results", null, null) >= 0;
        } finally {
            notifyChange();
        }
    }

    public static boolean deleteResult(long id) {
        try {
            // Removes rows whose resultid equals id, and returns true only when at least one row
            // was deleted.
            return INSTANCE.helper.getWritableDatabase().delete(
                    "results",
                    "resultid=" + id,
                    null) > 0;
        } finally {
            notifyChange();
        }
    }

    public static boolean deleteResultsByDate(long date) {
        try {
            // date must be the exact epoch-millisecond value stored for the row.
            return INSTANCE.helper.getWritableDatabase().delete(
                    "results",
                    "date=" + date,
                    null) > 0;
        } finally {
            notifyChange();
        }
    }

    private static void notifyChange() {
        // The listener may already have been collected, in which case the event is dropped.
        final Listener<SpeedTestDatabase> listener = changeListener.get();
        if (listener != null) {
            listener.onEvent(INSTANCE);
        }
    }

    protected static class DatabaseHelper extends SQLiteOpenHelper {
        protected static final String DB_NAME = "speedtest";
        /**
         * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored and the new
         * versions on the next open.
         */
        protected static final int DB_VERSION = 13;

        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Unguarded
        public DatabaseHelper(Context context, final String name) {
            super(context, name, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            createTables(sqLiteDatabase);
        }

        private void createTables(SQLiteDatabase sqLiteDatabase) {
            // These columns must match the ContentValues keys in insertRowId and the cols list in
            // queryResults.
            sqLiteDatabase.execSQL("create table results (resultid integer, conntype integer not null, latitude real not null, longitude real not null, download integer not null, upload integer not null, latency integer not null, serverid integer not null, servername text not null, date integer not null, internalip text not null, externalip text not null, data text, downloadBytes integer,uploadBytes integer);") ;
            sqLiteDatabase.execSQL("create index if not exists results_idx_date_desc on results (date desc);");
            SchemaUpgrades.createTables(sqLiteDatabase);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            Log.v(LOG_TAG, "Upgrading db: " + oldVersion + " to " + newVersion);

            // Versions below 9 are rebuilt from scratch and lose their stored results. Example:
            // upgrading from 8 to 13 drops both tables and recreates them at the current schema.
            if(oldVersion < 9){
                sqLiteDatabase.execSQL("drop table if exists servers");
                sqLiteDatabase.execSQL("drop table if exists results");
                createTables(sqLiteDatabase);
            } else {
                // Coming from 9 or 10, the byte-count columns are added first; from 11 on they
                // already exist.
                if (oldVersion < 11) {
                    sqLiteDatabase.execSQL("alter table results add column downloadBytes integer;");
                    sqLiteDatabase.execSQL("alter table results add column uploadBytes integer;");
                }
                upgradeFrom(sqLiteDatabase, oldVersion, newVersion);
            }
        }

        private void upgradeFrom(SQLiteDatabase db, int oldVersion, int newVersion)
        {
             // Trace: versions 9, 10 and 11 run SchemaUpgrades.createTables, while version 12 runs
             // only addColumnsV2.
             if (oldVersion < 12) {
                 SchemaUpgrades.createTables(db);
             } else if (oldVersion == 12) {
                 SchemaUpgrades.addColumnsV2(db);
             }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            Log.v(LOG_TAG, String.format("Current db version: %d", db.getVersion()));
        }
    }
}
