/*
 * Creates persisted report rows through the DAO of the given holder, and can rewrite the state of
 * stored reports in one transaction. createReport validates the type, inserts a row dated now with
 * state 0, and returns a sink built from that row. Creating a report also marks the factory, so a
 * later resetQueuedReports call only logs an error instead of changing rows.
 */
package com.dranenor.speedtestengine.reporting;

import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestengine.ReportDaoHolder;
import com.dranenor.speedtestengine.reporting.dao.Report;
import com.dranenor.speedtestengine.reporting.dao.ReportDao;

import java.util.Date;
import java.util.List;

public class ReportFactory {

    /**
     * Set by the first createReport call and never cleared, so any reset has to run before the
     * first report is created.
     */
    private boolean reportCreated = false;
    private final ReportDaoHolder dataSource;

    public ReportFactory(ReportDaoHolder dataSource) {
        this.dataSource = dataSource;
    }

    public JsonReportSink createReport(String guid, final int type) {
        ReportRecord2.validateType(type);
        reportCreated = true;
        Report report = new Report();
        report.setGuid(guid);
        report.setType(type);
        report.setCreatedDate(new Date());
        report.setState(0);
        dataSource.getReportDao().insert(report);
        return ReportRecord.fromDao(report);
    }

    /**
     * Puts the persisted reports matched by the state query back into the
     * queued state. Logs an error instead if a report has already been
     * created through this factory.
     */
    public void resetQueuedReports() {
        if (reportCreated) {
            DevMetrics.logError(new Exception("resetAllReportsToQueued called after persisted report created"));
            return;
        }
        // Selects every stored report whose state is not 1; each of them is set to 1 and all are
        // written back in a single transaction.
        List<Report> pending = dataSource.getReportDao().queryBuilder().where(ReportDao.Properties.stateProperty.notEq(1), new de.greenrobot.dao.query.WhereCondition[0]).build().list();
        // An empty result skips the update transaction.
        if (pending.size() == 0) {
            return;
        }
        for (Report r : pending) {
            r.setState(1);
        }
        dataSource.getReportDao().updateInTx(pending);
    }
}
