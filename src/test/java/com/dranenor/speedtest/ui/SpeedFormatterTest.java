package com.dranenor.speedtest.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dranenor.speedtestengine.SpeedUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeedFormatterTest {

    @Test
    public void formatsBytesPerSecondInEachUnit() {
        SpeedFormatter f = new SpeedFormatter(RuntimeEnvironment.getApplication().getResources());
        // 1,250,000 B/s = 10 Mbit/s = 1250 kB/s = 10000 kbit/s
        assertEquals("10.00", f.formatSpeed(1250000, SpeedUnit.Mbps));
        assertEquals("1250.0", f.formatSpeed(1250000, SpeedUnit.kBps));
        assertEquals("10000", f.formatSpeed(1250000, SpeedUnit.kbps));
        assertEquals("Mbps", f.unitLabel(SpeedUnit.Mbps));
        assertEquals("kB/s", f.unitLabel(SpeedUnit.kBps));
        assertEquals("kbps", f.unitLabel(SpeedUnit.kbps));
    }
}
