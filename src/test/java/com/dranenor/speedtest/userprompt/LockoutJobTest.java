package com.dranenor.speedtest.userprompt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;

import com.dranenor.host.AppHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** A device whose native library can't be loaded: the app locks itself with a message that can't be closed. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LockoutJobTest {

    // The loader runs as the app is created, before each test's own code: the list is set first.
    @BeforeClass
    public static void missingLibrary() {
        // Set before any app of this class is created.
        org.chromium.base.library_loader.a.a = new String[] {"speedtest-absent"};
    }

    @AfterClass
    public static void restore() {
        // Static state outlives this class, so an empty array is left behind instead of the absent
        // name.
        org.chromium.base.library_loader.a.a = new String[0];
    }

    @Test
    public void loaderFailureShowsTheLockout() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        // The app is polled for up to 30 s, since the lockout dialog appears after the launch.
        assertTrue(host.runUntil(() -> host.dialog("fragment_tag_LockoutPromptView") != null, 30000));
        // The lockout must not be cancelable, so the user can't dismiss it.
        assertFalse(((DialogFragment) host.controller.get().getSupportFragmentManager()
                .findFragmentByTag("fragment_tag_LockoutPromptView")).isCancelable());
        host.stop();
    }
}
