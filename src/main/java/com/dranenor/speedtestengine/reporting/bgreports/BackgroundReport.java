/*
 * Wraps one scheduled report. schedule starts a logger report tagged "scheduled" and runs the
 * async builder, whose result is appended under "start" before the caller's callback fires. cancel
 * then saves the logger's report, and throws while a build is running.
 */
package com.dranenor.speedtestengine.reporting.bgreports;

import com.dranenor.framework.Listener;
import com.dranenor.speedtestengine.reporting.asyncbuilder.ReportBuilder;
import com.dranenor.utils.JsonUtils;

import org.json.JSONObject;

public class BackgroundReport implements Listener<ReportBuilder>
{
    private boolean inProgress = false;
    private final ReportBuilder builder;
    private final com.dranenor.speedtestengine.reporting.ReportBuilder logger;
    private Listener<BackgroundReport> callback;

    public BackgroundReport(com.dranenor.speedtestengine.reporting.ReportBuilder logger, ReportBuilder builder)
    {
        this.logger = logger;
        this.builder = builder;
    }

    public void schedule(Listener<BackgroundReport> callback)
    {
        inProgress = true;
        this.callback = callback;
        // The callback is stored and the logger started before build, so a build that completes
        // synchronously still finds both.
        startReport();
        builder.build(this);
    }

    public void cancel() {
        if (inProgress) {
            throw new IllegalArgumentException("In progress");
        }
        logger.saveReport();
    }

    private void startReport()
    {
        logger.startReport("scheduled");
        logger.addStartMarker();
    }

    @Override
    public void onEvent(ReportBuilder builder)
    {
        onBuilt(builder);
    }

    private void onBuilt(ReportBuilder builder)
    {
        logReport(builder.getReport());
        inProgress = false;

        Listener<BackgroundReport> callback = this.callback;
        // Taking and clearing the callback makes it fire at most once per schedule; inProgress is
        // already false, so the callback may call cancel without it throwing.
        this.callback = null;

        if (null != callback) {
            callback.onEvent(this);
        }
    }

    private void logReport(JSONObject report)
    {
        if (!JsonUtils.isEmpty(report)) {
            logger.addToReport(report, "start");
        }
    }

}
