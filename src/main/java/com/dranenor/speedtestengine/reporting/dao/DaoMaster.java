package com.dranenor.speedtestengine.reporting.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 2): knows the DAO classes. Its tables live in the results
 * database, created and upgraded there through SchemaUpgrades.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the base class; a new version needs a matching upgrade step in SchemaUpgrades.
     */
    public static final int SCHEMA_VERSION = 2;

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(ReportDao.class);
    }

    @Override
    public DaoSession newSession() {
        // The default session uses a per-session identity scope.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
