/*
 * Returns JobSchedulerV21 on SDK 21 and above, where JobScheduler exists, and otherwise a
 * NoOpScheduler.
 */
package com.dranenor.speedtestengine.reporting.bgreports;

import android.content.Context;

import com.dranenor.android.AndroidVersion;

public class BackgroundReportConfigLoader
{
    static public BackgroundReportConfig create(Context context)
    {
        if (AndroidVersion.getSdkVersion() >= 21) {
            return new JobSchedulerV21(context);
        } else {
            return new NoOpScheduler();
        }
    }
}
