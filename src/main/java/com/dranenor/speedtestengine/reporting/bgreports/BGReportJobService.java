/*
 * Runs the periodic background-report job. When the report manager allows it, onStartJob enables
 * the sensors, asks the manager for a report and, while reports are still building, holds the job
 * open. A ReportDoneListener waits for the manager's active flag to drop to false. A KeepAliveTask
 * then waits the keep-alive delay before stopAllJobs turns the sensors off and each held job is
 * finished without rescheduling. The listener and task fields act as tokens: clearing or replacing
 * a field makes any older instance ignore its callback.
 */
package com.dranenor.speedtestengine.reporting.bgreports;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.dranenor.framework.HandlerTaskExecutor;
import com.dranenor.framework.ServiceLocator;
import com.dranenor.framework.ServiceLocatorProvider;
import com.dranenor.framework.TaskExecutor;
import com.dranenor.speedtest.sensors.SensorRegistry;
import com.dranenor.speedtestcommon.logger.DevMetrics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BGReportJobService extends JobService
{
    private static final String logTag = "BGReportJobService";

    /**
     * Jobs started but not yet finished; as a HashSet it holds the same parameters object once,
     * and it is emptied both when the keep-alive expires and when the system stops the job.
     */
    private final Set<JobParameters> activeJobs = new HashSet<>();
    private BackgroundReportScheduler reportManager;
    private SensorRegistry sensorListenerManager;
    private TaskExecutor scheduler;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Handler() binds to the looper of the thread running onCreate, so keep-alive tasks run
        // there; setScheduler must be called after onCreate or this assignment replaces its
        // executor.
        scheduler = new HandlerTaskExecutor(new Handler());
        ServiceLocator serviceLocator = ServiceLocatorProvider.getServiceLocator(getApplicationContext());

        reportManager = (BackgroundReportScheduler)serviceLocator.get("serviceRegister.BGReportManager");
        sensorListenerManager = (SensorRegistry)serviceLocator.get("serviceRegister.SensorListenerManager");
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(logTag, "onStartJob()");

        // Needs the feature flag, the user's effective opt-in and no fail-safe trip; otherwise the
        // job ends at once.
        if (reportManager.isRunnable()) {
            sensorListenerManager.enable();
            createReport2();

            // A report that finished synchronously inside createReport leaves nothing active, so
            // the job returns false here.
            if (reportManager.hasActiveReports()) {
                activeJobs.add(params);
                registerReportListener();
                // Cancels a keep-alive left from an earlier report so it cannot finish this newly
                // held job before its report is done.
                cancelKeepAlive();

                return true; // keep sensors/job alive until report builder is done
            }
        }

        return false; // false means all work is done
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        Log.d(logTag, "onStopJob()");
        if (!activeJobs.isEmpty()) {
            DevMetrics.logError(new RuntimeException("BGReportJobServer.onStop called with active jobs"));
        }
        stopAllJobs();

        // The return value says whether the job should be rescheduled; it never should.
        return false;
    }

    private void stopAllJobs()
    {
        activeJobs.clear();
        sensorListenerManager.disable();
        cancelKeepAlive();
        unregisterReportListener();
    }

    protected void finishJob(JobParameters params)
    {
        jobFinished(params, false);
    }

    private void onReportDone()
    {
        Log.d(logTag, "Report building done");
        // After unregistering, later active flips from the manager no longer reach this service;
        // the sensors keep running until the keep-alive expires.
        unregisterReportListener();
        scheduleKeepAlive();
    }

    private void onKeepAliveDone()
    {
        // Collect all active jobs. This cancels the running jobs and
        // we need to notify the framework that those jobs are done. stopAllJobs
        // clears the collection of active jobs.
        Log.d(logTag, "Keep alive period done");
        keepAliveTask = null;
        List<JobParameters> expiredJobs = new ArrayList<>(activeJobs);

        stopAllJobs();

        for (JobParameters job : expiredJobs) {
            // jobFinished with false asks the system not to reschedule this run; the periodic
            // schedule still brings the job back.
            finishJob(job);
        }
    }


    private class ReportDoneListener implements BackgroundReportScheduler.ActiveReportsListener
    {
        @Override
        public void onActiveChanged(boolean hasActiveReports)
        {
            // The identity check drops calls to an already unregistered listener, and only the
            // drop to no active reports counts.
            if (this == reportListener && !hasActiveReports) {
                onReportDone();
            }
        }
    }

    protected BackgroundReportScheduler.ActiveReportsListener reportListener;

    private void registerReportListener()
    {
        if (null == reportListener) {
            reportListener = new ReportDoneListener();
            reportManager.addActiveListener(reportListener);
        }
    }

    private void unregisterReportListener()
    {
        if (null != reportListener) {
            BackgroundReportScheduler.ActiveReportsListener l = reportListener;
            // Clearing the field before removal makes ReportDoneListener's identity check reject
            // the old instance even if a notification still reaches it.
            reportListener = null;
            reportManager.removeActiveListener(l);
        }
    }

    private class KeepAliveTask implements Runnable
    {
        @Override
        public void run()
        {
            // Tasks superseded by scheduleKeepAlive or cleared by cancelKeepAlive fail this check
            // and do nothing.
            if (this == keepAliveTask) {
                onKeepAliveDone();
            }
        }
    }

    protected KeepAliveTask keepAliveTask;

    // Keeps the job and sensors running for a while after the report is built.
    private void scheduleKeepAlive()
    {
        Log.d(logTag, "Scheduling keep alive");
        // Replacing the field turns any earlier task into a no-op; with the default setting of
        // 5000 ms the job ends about five seconds after the report is built.
        keepAliveTask = new KeepAliveTask();
        scheduler.postDelayed(keepAliveTask,
            reportManager.getSettings().getKeepAliveMillis());
    }

    private void cancelKeepAlive()
    {
        if (null != keepAliveTask) {
            KeepAliveTask t = keepAliveTask;
            keepAliveTask = null;
            scheduler.cancel(t);
        }
    }

    private void createReport2()
    {
        Log.d(logTag, "createReport()");
        reportManager.createReport();
    }

    BackgroundReportScheduler.ActiveReportsListener getReportListener()
    {
        return reportListener;
    }

    Runnable getKeepAliveTask()
    {
        return keepAliveTask;
    }

    void setScheduler(TaskExecutor scheduler)
    {
        this.scheduler = scheduler;
    }
}
