/*
 * Runs one test session and records its outcome in a report before saving it. start calls the
 * listener's onStart and launches the session's tester with this object as the callback. Each of
 * the three callbacks calls onEnd, writes the result id, the error, or both under "save", and then
 * saves the report.
 */
package com.dranenor.speedtestengine.reporting;

import com.dranenor.framework.Unguarded;
import com.dranenor.speedtestengine.ServerTester;

import org.json.JSONObject;

/**
 * Given a ReportBuilder (which usually has already received some data) this will
 * run a test with the passed in test session and add the results to the report
 * in a nicely packaged sub-json object.
 */
public class SaveResultTask implements ServerTester.TestListener {

    private com.dranenor.speedtestengine.TestSession test;
    private ReportBuilder queue;
    private final ReportWriter.ReportListener listener;

    @Unguarded
    protected SaveResultTask(com.dranenor.speedtestengine.TestSession test,
                             ReportBuilder queue,
                             ReportWriter.ReportListener listener) {
        this.test = test;
        this.queue = queue;
        this.listener = listener;
    }

    public void start() {
        if (listener != null) {
            listener.onStart();
        }
        // The session supplies its tester, result and config; the outcome arrives later through
        // one of the callbacks below.
        test.getTester().startTestWithListener(test.getResult(), test.getConfig(), this);
    }

    @Override
    public void onProgress(long resultId) {
        if (listener != null) {
            listener.onEnd();
        }
        saveResultId(resultId);
        finish();
    }

    @Override
    public void onError(Exception e) {
        if (listener != null) {
            listener.onEnd();
        }
        saveError(e);
        finish();
    }

    @Override
    public void onProgressError(long resultId, Exception e) {
        if (listener != null) {
            listener.onEnd();
        }
        // Writes the id first and then the error, so both end up under "save".
        saveResultId(resultId);
        saveError(e);
        finish();
    }

    /**
     * Clears the builder field before saving, so the task expects exactly one callback.
     */
    private void finish() {
        ReportBuilder queue = this.queue;
        this.queue = null;
        queue.saveReport();
    }

    private void saveResultId(long id) {
        JsonReportBuilder saveResults = new JsonReportBuilder();
        // putPath nests the id as {"save": {"resultId": id}}, which is merged into the report
        // instead of being added at a path.
        saveResults.putPath(id, "save", "resultId");
        queue.mergeIntoReport(saveResults.getJson());
    }

    private void saveError(Throwable e) {
        JSONObject error = queue.createThrowableSubReport(e);
        queue.addToReport(error, "save", "error");
    }
}
