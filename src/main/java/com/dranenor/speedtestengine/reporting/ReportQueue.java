/*
 * Manages the database table of queued reports through the greenDAO ReportDao, working only on
 * rows whose state property equals 1. Records are read in batches ordered by last upload attempt,
 * then deleted after a successful upload, marked failed with a higher attempt count, or released
 * back to the queue. After failures, releases and listener notifications, the queue trims itself
 * to maxReports by deleting the rows with the oldest creation date. The size and attempt limits
 * come from a NetworkSample and can be replaced later through onStateChanged.
 */
package com.dranenor.speedtestengine.reporting;

import android.util.Log;

import com.dranenor.framework.Unguarded;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestengine.NetworkSample;
import com.dranenor.speedtestengine.ReportDaoHolder;
import com.dranenor.speedtestengine.reporting.dao.Report;
import com.dranenor.speedtestengine.reporting.dao.ReportDao;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.CountQuery;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * ReportQueue loads, updates and deletes queued reports in the database.
 */
public class ReportQueue {
    private final ReportDaoHolder db;
    /**
     * Upper bound on queued rows, enforced by cullExcess.
     */
    private int maxReports;
    /**
     * Attempts a report may use before recordFailures deletes it instead of counting another
     * attempt.
     */
    private int maxAttempts;
    /**
     * Built lazily on first use and reused; it applies the same state condition as buildQuery.
     */
    private CountQuery<Report> cachedCountQuery;
    private Query<Report> oldestQuery;

    public ReportQueue(NetworkSample config, ReportDaoHolder db) {
        this.db = db;
        applyLimits(config);
    }

    public void onStateChanged(NetworkSample report) {
        applyLimits(report);
    }

    private void applyLimits(NetworkSample config) {
        this.maxReports = config.getQueueSize();
        this.maxAttempts = config.getMaxUploadAttempts();
    }

    public int getMaxReports() {
        return maxReports;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public int countReports() {
        if (cachedCountQuery == null) {
            cachedCountQuery = db.getReportDao().queryBuilder().where(ReportDao.Properties.stateProperty.eq(Integer.valueOf(1)), new WhereCondition[0]).buildCount();
        }

        return (int) cachedCountQuery.count();
    }

    /**
     * Notifies the listener, then removes reports above the limit.
     */
    public void notifyListener(QueueListener listener) {
        listener.onChanged();
        // Trimming happens after the listener runs, so the listener still sees rows beyond the
        // limit.
        cullExcess();
    }

    public List<ReportRecordView> loadPending(int maxReports) {
        return loadPendingFiltered(maxReports, ReportTypes.all());

    }

    public List<ReportRecordView> loadPendingFiltered(int maxReports, Collection<Integer> types) {
        QueryBuilder<Report> query = buildQuery();

        if (!ReportTypes.isEmpty(types)) {
            query.where(ReportDao.Properties.typeProperty.in(types.toArray()), new WhereCondition[0]);
        }

        // The limit is the maxReports argument, for example the processor's batch size, not the
        // field of the same name.
        query.limit(maxReports);

        List<Report> records = query.build().list();
        ArrayList<ReportRecordView> list = new ArrayList<>(records.size());
        for (Report report : records) {
            ReportRecordView record = ReportRecordView.fromDao(report);
            // Every returned record is marked complete; recordFailures and releaseReports set it
            // back to false.
            record.setComplete(true);
            list.add(record);
        }

        return list;
    }

    public void deleteReports(List<ReportRecordView> list) {
        List<Long> keys = new ArrayList<>(list.size());
        for (ReportRecordView record : list) {
            keys.add(record.getRowId());
        }
        db.getReportDao().deleteByKeyInTx(keys);
    }

    public void recordFailures(List<ReportRecordView> list) {
        List<Long> remove = new ArrayList<Long>(list.size());
        Date now = new Date();

        for (ReportRecordView record : list) {
            if (isExhausted(record)) {
                DevMetrics.logInfo("Reporting", "Queue: report deleted on max uploads attempted");
                remove.add(record.getRowId());
            } else {
                record.setComplete(false);
                record.setTimestamp(now);
                record.setCount(record.getCount() + 1);
            }
        }

        db.getReportDao().deleteByKeyInTx(remove);
        cullExcess();
    }

    private boolean isExhausted(ReportRecordView report) {
        // A record deleted here has used its last attempt: with maxAttempts 3, a count of 2 gives
        // 3 >= 3 and is deleted, while a count of 1 becomes 2 and stays queued.
        return report.getCount() + 1 >= maxAttempts;
    }

    public void releaseReports(List<ReportRecordView> list) {
        for (ReportRecordView record : list) {
            record.setComplete(false);
        }
        cullExcess();
    }

    /**
     * Load all queued records.
     */
    @Unguarded
    List<ReportRecordView> loadAll() {
        QueryBuilder<Report> query = buildQuery();
        // Integer.MAX_VALUE as the limit in effect returns every matching row.
        query.limit(java.lang.Integer.MAX_VALUE);

        List<Report> records = query.build().list();
        ArrayList<ReportRecordView> list = new ArrayList<>(records.size());
        for (Report report : records) {
            ReportRecordView record = ReportRecordView.fromDao(report);
            list.add(record);
        }

        return list;
    }

    private QueryBuilder<Report> buildQuery() {
        return db.getReportDao().queryBuilder().where(ReportDao.Properties.stateProperty.eq(Integer.valueOf(1)), new WhereCondition[0])
                .orderAsc(new Property[] {
                        ReportDao.Properties.lastUploadAttemptProperty,
                });
    }

    private void cullExcess() {
        // For example, 105 queued rows with maxReports 100 gives excess 5, so the 5 rows with the
        // oldest creation date are deleted; zero or negative excess deletes nothing.
        int excess = countReports() - maxReports;
        if (excess >= 1) {

            DevMetrics.logInfo("Reporting", "Queue deletes excess reports",
                    "Max=" + maxReports + " deleted=" + excess);
            logQueue("Culling " + excess + " reports from queue");
            List<Report> deleteMe = loadOldest(excess);
            db.getReportDao().deleteInTx(deleteMe);
        }
    }

    /**
     * Load N oldest records from the database.
     */
    private List<Report> loadOldest(int count) {
        if (oldestQuery == null) {
            oldestQuery = db.getReportDao().queryBuilder()
                    .where(ReportDao.Properties.stateProperty.eq(Integer.valueOf(1)), new WhereCondition[0])
                    .orderAsc(new Property[] {
                            ReportDao.Properties.createdDateProperty,
                    })
                    .limit(count)
                    .build();
        }

        // The cached query keeps the limit it was built with, so the limit is reset on every call
        // to match count.
        oldestQuery.setLimit(count);
        return oldestQuery.list();
    }

    private void logQueue(String message) {
        Log.v("Reporting", "Queue: " + message);
    }

    /**
     * Interface allowing ReportQueue interactions with the ReportWriter.
     */
    static interface QueueListener {
        public void onChanged();
    }
}
