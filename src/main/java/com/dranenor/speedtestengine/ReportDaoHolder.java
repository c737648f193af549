/*
 * Opens a DAO session on the given database on first use and returns its ReportDao; later calls
 * reuse the same session.
 */
package com.dranenor.speedtestengine;

import android.database.sqlite.SQLiteDatabase;

import com.dranenor.speedtestengine.reporting.dao.DaoMaster;
import com.dranenor.speedtestengine.reporting.dao.DaoSession;
import com.dranenor.speedtestengine.reporting.dao.ReportDao;

public class ReportDaoHolder {

    private final SQLiteDatabase database;
    private DaoSession daoHolder;

    public ReportDaoHolder(SQLiteDatabase database) {
        this.database = database;
    }

    public ReportDao getReportDao() {
        // Lazy: the DaoMaster is only built when a report DAO is first requested.
        if (daoHolder == null) {
            DaoMaster daoMaster = new DaoMaster(database);
            daoHolder = daoMaster.newSession();
        }
        return daoHolder.getReportDao();
    }

}
