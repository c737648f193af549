/*
 * Builds one session's ReportDao from the master's Report config, giving it the requested identity
 * scope. It then registers the DAO for Report, so the base session sends Report operations to it.
 */
package com.dranenor.speedtestengine.reporting.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Holds the ReportDao of one session.
 */
public class DaoSession extends AbstractDaoSession {

    private final ReportDao reportDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // The clone gets the identity scope, so the master's shared config in daoConfigMap stays
        // untouched for other sessions.
        DaoConfig reportDaoConfig = daoConfigMap.get(ReportDao.class).clone();
        reportDaoConfig.initIdentityScope(type);
        reportDao = new ReportDao(reportDaoConfig, this);
        registerDao(Report.class, reportDao);
    }

    public ReportDao getReportDao() {
        return reportDao;
    }
}
