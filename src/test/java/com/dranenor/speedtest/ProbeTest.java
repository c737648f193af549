package com.dranenor.speedtest;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProbeTest {
    @Test
    public void loadsAppResources() {
        assertEquals("Speedtest", RuntimeEnvironment.getApplication().getString(org.zwanoo.android.speedtesu.R.string.app_name));
    }
}
