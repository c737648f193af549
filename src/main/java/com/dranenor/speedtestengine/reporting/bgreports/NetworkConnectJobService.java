/*
 * Holds network-connect jobs open without doing work of its own. Each start is queued, and a
 * delayed task, fired after the manager's network-connect interval, finishes each queued job
 * without rescheduling. Only the task stored in keepAliveTask acts; a newer start replaces it, so
 * queued jobs end one interval after the latest start.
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

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkConnectJobService extends JobService
{
    private static final String logTag = "NetworkConnec...Service";
    private TaskExecutor scheduler;
    /**
     * Jobs started and not yet finished; as a list it can hold the same parameters object more
     * than once.
     */
    private final List<JobParameters> pendingJobs = new LinkedList<JobParameters>();
    private BackgroundReportScheduler reportManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        ServiceLocator serviceLocator = ServiceLocatorProvider.getServiceLocator(getApplicationContext());

        reportManager = (BackgroundReportScheduler)serviceLocator.get("serviceRegister.BGReportManager");
        scheduler = new HandlerTaskExecutor(new Handler());
    }

    @Override
    public boolean onStartJob(JobParameters params)
    {
        // The job keeps running until the keep-alive period ends.
        Log.d(logTag, "onStartJob()");
        pendingJobs.add(params);
        scheduleKeepAlive();
        return true; // true means the job is finished later by the keep-alive task
    }

    private void scheduleKeepAlive()
    {
        BackgroundReportSettings settings = reportManager.getSettings();
        // The earlier task is not removed from the executor; it still runs but fails isCurrent.
        keepAliveTask = new NetworkKeepAliveTask();
        scheduler.postDelayed(keepAliveTask, settings.getNetworkConnectIntervalMillis());
    }

    private void onKeepAliveDone()
    {
        Log.d(logTag, "Keep alive done");
        cancelKeepAlive();
        // The copy lets the list be cleared before any job is finished.
        List<JobParameters> jobs = new ArrayList<JobParameters>(pendingJobs);
        pendingJobs.clear();
        for (JobParameters job : jobs) {
            finishJob(job);
        }
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        // The return value says whether the job should be rescheduled; it never should.
        Log.d(logTag, "onStopJob()");
        cancelKeepAlive();
        // With the timer cancelled and the list emptied, a later start begins a fresh interval.
        pendingJobs.clear();
        return false;
    }

    private class NetworkKeepAliveTask implements Runnable
    {
        @Override
        public void run()
        {
            if (isCurrent()) {
                onKeepAliveDone();
            }
        }

        private boolean isCurrent()
        {
            // Identity against the current field; cancelKeepAlive and scheduleKeepAlive both make
            // older tasks fail it.
            return (this == keepAliveTask);
        }
    }

    private NetworkKeepAliveTask keepAliveTask;

    private void cancelKeepAlive()
    {
        if (null != keepAliveTask) {
            NetworkKeepAliveTask t = keepAliveTask;
            // Cleared before cancel so a task already dequeued still fails isCurrent.
            keepAliveTask = null;
            scheduler.cancel(t);
        }
    }

    protected void finishJob(JobParameters jobParameters)
    {
        jobFinished(jobParameters, false);
    }

    void setScheduler(TaskExecutor scheduler)
    {
        // onCreate sets its own executor, so this must be called after onCreate to take effect.
        this.scheduler = scheduler;
    }

    Runnable getKeepAliveTask()
    {
        return keepAliveTask;
    }
}
