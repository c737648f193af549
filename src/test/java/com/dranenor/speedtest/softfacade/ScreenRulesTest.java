package com.dranenor.speedtest.softfacade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranenor.host.AppHost;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.export.CsvExporter;
import com.dranenor.speedtest.softfacade.fragments.ResultTabState.Column;
import com.dranenor.speedtest.softfacade.fragments.ResultTabState.SortColumn;
import com.dranenor.speedtest.softfacade.gauge.GaugeView;
import com.dranenor.speedtest.ui.SpeedFormatter;
import com.dranenor.speedtestengine.NetworkType;
import com.dranenor.speedtestengine.SpeedTestDatabase;
import com.dranenor.speedtestengine.SpeedUnit;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules the Test and Results screens rest on: needle angle, speed format, stored sort order, CSV quoting.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {
    private AppHost host;

    @Before
    public void pointTheAppAtTheStandInServer() throws Exception {
        host = new AppHost();
    }

    @After
    public void stopServer() {
        host.server.stop();
    }

    @Test
    public void needleAngleIsClampedAndFollowsTheUnit() {
        assertEquals(-120f, GaugeView.speedToAngle(0), 0f);
        assertEquals(-120f, GaugeView.speedToAngle(-1), 0f);
        assertEquals(0f, GaugeView.speedToAngle(625000), 0f);       // 5000 kbit/s
        assertEquals(120f, GaugeView.speedToAngle(6250000), 0f);    // 50000 kbit/s
        assertEquals(120f, GaugeView.speedToAngle(100000000), 0f);
        SpeedTestApplication.instance.setSpeedUnit(SpeedUnit.kBps);
        assertEquals(7.5f, GaugeView.speedToAngle(625000), 0.001f); // scaled to 6250
    }

    @Test
    public void speedIsFormattedPerUnit() {
        SpeedFormatter f = new SpeedFormatter(SpeedTestApplication.instance.getResources());
        // 1,250,000 B/s = 10 Mbit/s = 1250 kB/s = 10000 kbit/s
        assertEquals("10.00 Mbps", f.formatSpeed(1250000, SpeedUnit.Mbps) + " " + f.unitLabel(SpeedUnit.Mbps));
        assertEquals("1250.0 kB/s", f.formatSpeed(1250000, SpeedUnit.kBps) + " " + f.unitLabel(SpeedUnit.kBps));
        assertEquals("10000 kbps", f.formatSpeed(1250000, SpeedUnit.kbps) + " " + f.unitLabel(SpeedUnit.kbps));
    }

    @Test
    public void sortSettingRoundTripsAndBadValuesFallBackToTimeDescending() {
        SortColumn download = new SortColumn(Column.Download, false);
        assertEquals("Download,0", download.toSettingString());
        assertEquals(download, SortColumn.fromSettingString(download.toSettingString()));
        assertEquals(new SortColumn(Column.Ping, true), SortColumn.fromSettingString("Ping,1"));
        for (String bad : new String[]{null, "", "Foo,1", "Ping,x", "Ping"}) {
            assertEquals(new SortColumn(Column.Time, true), SortColumn.fromSettingString(bad));
        }
    }

    @Test
    public void csvQuotesTextFieldsAndDoublesInnerQuotes() {
        SpeedTestDatabase.insertRow(7, NetworkType.Wifi, 1.5, 2.5, 1250000, 125000, 20, 3, "a\"b",
                new Date(), "10.0.0.2", "127.0.0.1", null, null, null);
        String[] lines = new CsvExporter(SpeedTestApplication.instance).exportToString().split("\n");
        assertTrue(lines[1], lines[1].endsWith(
                ",\"Wifi\",\"1.50000\",\"2.50000\",10.00,1.00,20,\"a\"\"b\",\"10.0.0.2\",\"127.0.0.1\""));
    }
}
