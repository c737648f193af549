/*
 * Starts the real app through AppHost, which launches MainActivity against a local server and runs
 * the main looper in real time. The tests then inspect the report rows the app stores in its
 * database. queued(type) reads rows of one type in state 1, and each test polls it with runUntil
 * because reports are written asynchronously. The first test cuts the network so a test-result
 * report stays queued, compares it with what the server recorded, then restores the network and
 * waits for upload and deletion. The second makes the config fetch fail; the third turns on
 * opt-in, starts the scheduled job's service by hand and feeds it a pressure reading.
 */
package com.dranenor.speedtestengine.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import com.dranenor.host.AppHost;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtestengine.reporting.bgreports.BGReportJobService;
import com.dranenor.speedtestengine.reporting.dao.Report;
import com.dranenor.speedtestengine.reporting.dao.ReportDao;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.zwanoo.android.speedtesu.R;

import java.util.List;
import java.util.Map;

/**
 * The reporting jobs from the app's start: the test-result report queued, then uploaded to the
 * stand-in server once the network is up; the config-fetch report of a failed fetch; the
 * background report of the scheduled job, with the device's sensor reading.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportingJobTest {
    private Application app;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Read after AppHost's constructor, which has already created the application with the
        // device settings it prepared.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Tears down the activity and the server after each test, so no test's server or activity
        // outlives it.
        host.stop();
    }

    /** Queued reports of one type. */
    private List<Report> queued(int type) {
        // Queries a fresh query builder each call, so polling sees rows written since the last
        // check.
        return ((SpeedTestApplication) app).getDatabaseHelper().getReportDao().queryBuilder()
                .where(ReportDao.Properties.typeProperty.eq(type), ReportDao.Properties.stateProperty.eq(1)).list();
    }

    /** The device's network changes: the OS sets it and broadcasts CONNECTIVITY_ACTION. */
    private void setNetwork(NetworkInfo network) {
        // A null network means no active connection. The broadcast tells the app's receivers to
        // check again.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void testResultIsQueuedThenUploadedWhenTheNetworkIsUp() throws Exception {
        host.launch();
        assertTrue(host.runUntil(() -> host.viewWithText("begin test") != null, 30000));
        host.tap(host.viewWithText("begin test"));
        // The current network is kept so it can be restored later.
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Going offline right after the tap keeps the finished result's report in the queue
        // instead of uploading it.
        setNetwork(null);

        assertTrue(host.runUntil(() -> queued(2).size() == 1, 60000));
        String guid = queued(2).get(0).getGuid();
        JSONObject report = new JSONObject(queued(2).get(0).getData());
        Map<String, String> posted = host.server.lastResult;
        // The server got the result as form strings, so each value is parsed before comparing.
        assertEquals(Integer.parseInt(posted.get("ping")), report.getJSONObject("latency").getInt("min"));
        // The stored value times 8 divided by 1000 must be within 1 of the posted figure. For
        // example, a stored 1250000 gives 10000.0.
        assertEquals(Double.parseDouble(posted.get("download")), report.getLong("download") * 8 / 1000.0, 1);
        assertEquals(Double.parseDouble(posted.get("upload")), report.getLong("upload") * 8 / 1000.0, 1);
        // Nothing reached the report endpoint while offline.
        assertTrue(host.server.reports.isEmpty());

        setNetwork(network);
        // Restoring the network is what triggers the queued upload.
        assertTrue(host.runUntil(() -> host.server.reports.size() == 1, 30000));
        assertEquals(guid, host.server.reports.get(0).getString("guid"));
        // The row is deleted once the upload is accepted.
        assertTrue(host.runUntil(() -> ((SpeedTestApplication) app).getDatabaseHelper().getReportDao().count() == 0, 30000));
    }

    @Test
    public void failedConfigFetchLeavesAConfigReport() throws Exception {
        // With no config served, the app's fetch fails at launch.
        host.server.withConfig = false;
        host.launch();
        assertTrue(host.runUntil(() -> queued(1).size() == 1, 30000));
        JSONObject config = new JSONObject(queued(1).get(0).getData()).getJSONObject("config");
        assertEquals("config", config.getString("initiation"));
        assertTrue(config.has("error"));
    }

    @Test
    public void scheduledJobQueuesABackgroundReportWithTheSensorReading() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The pressure sensor is registered before launch, so it exists whenever the app looks for
        // it.
        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(barometer);
        host.launch();
        assertTrue(host.runUntil(() -> host.viewWithText("SETTINGS") != null, 30000));
        host.tap(host.viewWithText("SETTINGS"));
        assertTrue(host.runUntil(() -> host.controller.get().findViewById(R.id.userOptInToggle) != null, 30000));
        // Turning on opt-in is what schedules job 1, checked next.
        host.tap(host.controller.get().findViewById(R.id.userOptInToggle));

        // The OS starts the scheduled job's service and hands it the job; the barometer reads.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertEquals(BGReportJobService.class.getName(), job.getService().getClassName());
        BGReportJobService service = Robolectric.buildService(BGReportJobService.class).create().get();
        // JobParameters has no public constructor, so reflection fills one constructor's
        // parameters in order with the job's id and extras. Returning true means the work goes on
        // after onStartJob returns.
        assertTrue(service.onStartJob(ReflectionHelpers.callConstructor(JobParameters.class,
                from(IBinder.class, null), from(String.class, null), from(int.class, job.getId()),
                from(PersistableBundle.class, job.getExtras()), from(Bundle.class, job.getTransientExtras()),
                from(ClipData.class, null), from(int.class, 0), from(boolean.class, false), from(boolean.class, false),
                from(boolean.class, false), from(Uri[].class, null), from(String[].class, null), from(Network.class, null))));
        // Sent after the job starts, so a listener registered while the job starts can receive it.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(barometer).setValues(new float[] {1013.25f}).setTimestamp(1).build());

        assertTrue(host.runUntil(() -> queued(3).size() == 1, 30000));
        JSONObject start = new JSONObject(queued(3).get(0).getData()).getJSONObject("start");
        assertEquals(1013.25, start.getJSONObject("sensors").getJSONObject("pressure").getDouble("hPa"), 0.001);
        // The service must report the job finished once the report is queued.
        assertTrue(host.runUntil(() -> shadowOf(service).getIsJobFinished(), 30000));
    }
}
