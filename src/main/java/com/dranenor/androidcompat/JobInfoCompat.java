/*
 * Sets a job's period and passes the flex window only on SDK levels that have the two-argument
 * setPeriodic.
 */
package com.dranenor.androidcompat;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.os.Build;

import com.dranenor.android.AndroidVersion;

public class JobInfoCompat {
    @TargetApi(Build.VERSION_CODES.N)
    public static void setJobPeriod(
            JobInfo.Builder builder,
            long intervalMillis,
            long flexMillis) {
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.N) {
            // Below N, flexMillis is ignored and only the interval is applied.
            builder.setPeriodic(intervalMillis);
        }
        else {
            builder.setPeriodic(intervalMillis, flexMillis);
        }
    }
}
