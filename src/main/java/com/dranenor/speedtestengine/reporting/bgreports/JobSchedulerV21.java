/*
 * Keeps two periodic JobScheduler jobs in line with the settings: job 1 runs BGReportJobService
 * and job 2 runs NetworkConnectJobService on unmetered networks. schedule reads the app's pending
 * jobs once and builds the wanted JobInfo for each. It submits a job only when none with that ID
 * is pending or its interval differs, and cancels job 2 when its period setting is below 1.
 * unschedule cancels both IDs.
 */
package com.dranenor.speedtestengine.reporting.bgreports;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dranenor.androidcompat.JobInfoCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Uses the JobScheduler to schedule the background report jobs.
 * This only runs on Android API 21 and above.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerV21 implements BackgroundReportConfig
{
    private static final String LOG_TAG = "BGReportJobSchedulerV21";
    /**
     * Job IDs are scoped to the app, and a schedule call with an ID already in use replaces that
     * job.
     */
    static final int BG_REPORT_JOB_ID = 1;
    static final int NETWORK_CONNECT_JOB_ID = 2;

    private final Context context;

    public JobSchedulerV21(Context context)
    {
        this.context = context;
    }

    @Override public void schedule(BackgroundReportSettings settings)
    {
        Log.d(LOG_TAG, "ensureJobsScheduled()");
        JobScheduler jobScheduler = getJobScheduler();
        // When the system service is unavailable, both schedule and unschedule do nothing.
        if (null != jobScheduler) {
            Map<Integer, JobInfo> scheduledJobs = pendingJobsById(jobScheduler);
            scheduleBgReport(jobScheduler, scheduledJobs, settings);
            scheduleNetworkConnect(jobScheduler, scheduledJobs, settings);
        }
    }

    private Map<Integer, JobInfo> pendingJobsById(JobScheduler jobScheduler)
    {
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        Map<Integer, JobInfo> pendingJobs = new HashMap<>();
        for (JobInfo job : jobs) {
            int jobId = job.getId();

            // getAllPendingJobs returns every job of the app, so only the two IDs owned here are
            // kept.
            if (jobId == BG_REPORT_JOB_ID || jobId == NETWORK_CONNECT_JOB_ID) {
                pendingJobs.put(jobId, job);
            }
        }

        return pendingJobs;
    }


    private void scheduleBgReport(
        JobScheduler jobScheduler,
        Map<Integer, JobInfo> pendingJobs,
        BackgroundReportSettings settings)
    {
        JobInfo scheduledJob = buildBgReportJob(settings);
        JobInfo existingJob = pendingJobs.get(BG_REPORT_JOB_ID);
        scheduleIfChanged(jobScheduler, scheduledJob, existingJob);
    }

    private void scheduleNetworkConnect(
        JobScheduler jobScheduler,
        Map<Integer, JobInfo> pendingJobs,
        BackgroundReportSettings settings)
    {
        JobInfo scheduledJob = buildNetworkConnectJob(settings);
        if (null == scheduledJob) {
            jobScheduler.cancel(NETWORK_CONNECT_JOB_ID);
        } else {
            JobInfo existingJob = pendingJobs.get(NETWORK_CONNECT_JOB_ID);
            scheduleIfChanged(jobScheduler, scheduledJob, existingJob);
        }
    }

    private boolean sameInterval(JobInfo left, JobInfo right)
    {
        // Only the interval is compared; a pending job with the same interval is left as it is
        // even if other fields of the newly built job differ.
        return left.getIntervalMillis() == right.getIntervalMillis();
    }

    private void scheduleIfChanged(JobScheduler jobScheduler, JobInfo scheduledJob,
            JobInfo existingJob)
    {
        boolean scheduleJob;
        if (null == existingJob) {
            scheduleJob = true;
        } else if (!sameInterval(scheduledJob, existingJob)) {
            scheduleJob = true;
        } else {
            scheduleJob = false;
        }

        if (scheduleJob) {
            jobScheduler.schedule(scheduledJob);
        }
    }

    @Override
    public void unschedule()
    {
        Log.d(LOG_TAG, "unscheduleJobs()");
        JobScheduler jobScheduler = getJobScheduler();
        if (null != jobScheduler) {
            jobScheduler.cancel(BG_REPORT_JOB_ID);
            jobScheduler.cancel(NETWORK_CONNECT_JOB_ID);
        }
    }

    private JobScheduler getJobScheduler()
    {
        return (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private JobInfo buildBgReportJob(BackgroundReportSettings settings)
    {
        JobInfo.Builder builder = new JobInfo.Builder(
            BG_REPORT_JOB_ID, new ComponentName(context.getApplicationContext(),
            BGReportJobService.class));

        // Passes the interval and half of it; with the default one hour that is 3,600,000 and
        // 1,800,000 ms.
        JobInfoCompat.setJobPeriod(builder, settings.getIntervalMillis(),
            settings.getIntervalMillis() / 2);

        return builder.build();
    }

    private JobInfo buildNetworkConnectJob(BackgroundReportSettings settings)
    {
        JobInfo job = null;
        // A value of 0 or less returns null, which scheduleNetworkConnect turns into a cancel of
        // job 2.
        if (settings.getNetworkConnectKeepAliveMillis() >= 1) {
            JobInfo.Builder builder = new JobInfo.Builder(
                    NETWORK_CONNECT_JOB_ID, new ComponentName(context.getApplicationContext(),
                        NetworkConnectJobService.class));
            // The period here is the network-connect keep-alive setting, with a fixed one hour as
            // the second argument.
            JobInfoCompat.setJobPeriod(builder,
                settings.getNetworkConnectKeepAliveMillis(), TimeUnit.HOURS.toMillis(1));

            // The job runs only while an unmetered network is available.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
            job = builder.build();
        }

        return job;
    }
}
