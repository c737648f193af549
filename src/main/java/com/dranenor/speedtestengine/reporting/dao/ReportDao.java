/*
 * Maps Report objects to rows of REPORT for greenDAO. bindValues writes the eight fields into
 * statement parameters 1–8, and readEntity reads them back from cursor offset+0 to offset+7. Both
 * follow the ordinal order of Properties, so adding a column means changing all three together,
 * along with SchemaUpgrades. Dates are stored as epoch milliseconds. Inserted rows get their id
 * from the row id. Loaded or inserted entities are attached to the session, so Report.update() and
 * Report.delete() work.
 */
package com.dranenor.speedtestengine.reporting.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "REPORT" (created by SchemaUpgrades).
 */
public class ReportDao extends AbstractDao<Report, Long> {

    public static final String TABLENAME = "REPORT";

    /**
     * Properties of entity Report. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The fifth argument is the column name; the id maps to "_id", the table's INTEGER PRIMARY
         * KEY.
         */
        public final static Property idProperty = new Property(0, Long.class, "id", true, "_id");
        public final static Property guidProperty = new Property(1, String.class, "guid", false, "GUID");
        public final static Property typeProperty = new Property(2, int.class, "type", false, "TYPE");
        public final static Property createdDateProperty = new Property(3, Date.class, "createdDate", false, "CREATED_DATE");
        public final static Property stateProperty = new Property(4, int.class, "state", false, "STATE");
        public final static Property dataProperty = new Property(5, String.class, "data", false, "DATA");
        public final static Property lastUploadAttemptProperty = new Property(6, Date.class, "lastUploadAttempt", false, "LAST_UPLOAD_ATTEMPT");
        public final static Property attemptedCountProperty = new Property(7, int.class, "attemptedCount", false, "ATTEMPTED_COUNT");
    }

    private final DaoSession daoSession;

    public ReportDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Report entity) {
        // Null fields below are skipped, not bound. Clearing first makes a skipped parameter NULL
        // instead of the value left over from the previous entity that used this statement.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id stays NULL, so on insert SQLite assigns the next row id, which
        // updateKeyAfterInsert then copies into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(2, guid);
        }
        // Type, state and attempt count are primitive ints and are bound on every call. TYPE and
        // STATE are NOT NULL columns.
        stmt.bindLong(3, entity.getType());
        Date createdDate = entity.getCreatedDate();
        if (createdDate != null) {
            // Stored as milliseconds since the epoch. For example, a Date 1,500 ms after the epoch
            // is stored as 1500, and readEntity turns it back with new Date(1500).
            stmt.bindLong(4, createdDate.getTime());
        }
        stmt.bindLong(5, entity.getState());
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(6, data);
        }
        Date lastUploadAttempt = entity.getLastUploadAttempt();
        if (lastUploadAttempt != null) {
            stmt.bindLong(7, lastUploadAttempt.getTime());
        }
        stmt.bindLong(8, entity.getAttemptedCount());
    }

    @Override
    protected void attachEntity(Report entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected Report readEntity(Cursor cursor, int offset) {
        Report entity = new Report();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Report entity, int offset) {
        // Each column is read at offset plus its ordinal. With offset 0, GUID is at 1 and
        // ATTEMPTED_COUNT is at 7.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setGuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.getInt(offset + 2));
        entity.setCreatedDate(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setState(cursor.getInt(offset + 4));
        entity.setData(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLastUploadAttempt(cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6)));
        entity.setAttemptedCount(cursor.getInt(offset + 7));
    }

    /**
     * Writes the new row id back into the entity, so the object and its row share the same key
     * after insert.
     */
    @Override
    protected Long updateKeyAfterInsert(Report entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Report entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
