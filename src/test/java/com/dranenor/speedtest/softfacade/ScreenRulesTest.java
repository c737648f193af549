/*
 * Checks two rules of the Test screen without launching an activity. One is how GaugeView maps a
 * bytes-per-second speed to a needle angle, held between -120 and 120 degrees, and how that angle
 * depends on the speed unit chosen in the application. The other is that the presenter's phase
 * stays at Error when an error arrives just after it has accepted a stage. Both tests work through
 * the single SpeedTestApplication instance.
 */
package com.dranenor.speedtest.softfacade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dranenor.error.ErrorCode;
import com.dranenor.error.TestError;
import com.dranenor.error.TestPhase;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.softfacade.fragments.SpeedTestFragment;
import com.dranenor.speedtest.softfacade.gauge.GaugeView;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.Stage;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Rules the Test screen rests on: needle angle, the phase an error leaves.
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
        // speedToAngle reads the unit from the application instance, so the same 625000 bytes/s no
        // longer lands at 0 degrees once kB/s is chosen; that is why this check comes after all
        // the default-unit checks.
        SpeedTestApplication.instance.setSpeedUnit(SpeedUnit.kBps);
        assertEquals(7.5f, GaugeView.speedToAngle(625000), 0.001f); // scaled to 6250
    }

    @Test
    public void anErrorJustAfterAStageIsAcceptedStaysOnScreen() {
        SpeedTestPresenter presenter = SpeedTestApplication.instance.getSoftFacade();
        presenter.acceptsPhase(SpeedTestApplication.instance.getTestRunner(), Stage.Download);
        presenter.onError(new TestError(TestPhase.UPLOAD, ErrorCode.TEST_RUN));
        // Runs 1.5 s of main-looper time so any work queued on the main looper after the error has
        // run; the phase must still be Error afterwards.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertSame(SpeedTestFragment.TestPhase.Error, presenter.getPhase());
    }
}
