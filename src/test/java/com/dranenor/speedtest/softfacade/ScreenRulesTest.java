package com.dranenor.speedtest.softfacade;

import static org.junit.Assert.assertEquals;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.softfacade.gauge.GaugeView;
import com.dranenor.speedtestengine.SpeedUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules the Test screen rests on: needle angle.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {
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
}
