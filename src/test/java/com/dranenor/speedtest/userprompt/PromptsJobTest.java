/*
 * Launches the app through AppHost after setting fields of the host's server that shape its config
 * reply, then finds the prompt dialogs by fragment tag and presses their buttons. setUp builds a
 * fresh host for each test and tearDown stops it. Server fields and preferences are set before
 * launch, because the reply is taken in during start. After a press, a test checks what the prompt
 * stored in SettingsStore. The tests that expect no prompt wait for Begin, then require both no
 * current prompt and no attached BasePromptFragment.
 */
package com.dranenor.speedtest.userprompt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.dranenor.host.AppHost;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtestengine.SettingsStore;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Prompts from the app's start, driven by the stand-in server's config reply; the installed version is 1.0.0. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PromptsJobTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private AlertDialog shown(String tag) throws Exception {
        // Polls up to 30 s for the dialog under the tag and returns it; the tag serves as the
        // failure message.
        assertTrue(tag, host.runUntil(() -> host.dialog(tag) != null, 30000));
        return host.dialog(tag);
    }

    private void press(String tag, int button) throws Exception {
        shown(tag).getButton(button).performClick();
        // A press counts only once the dialog under that tag is gone, within 10 s, so later checks
        // read preferences after the button's handler has run.
        assertTrue(host.runUntil(() -> host.dialog(tag) == null, 10000));
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void newerVersionShowsTheUpgradeDialogAndNoThanksStoresThatVersion() throws Exception {
        host.server.latestVersion = "9.0";
        host.launch();
        assertTrue(message(shown("fragment_update_available")).contains("9.0"));
        press("fragment_update_available", DialogInterface.BUTTON_NEGATIVE);
        // No thanks must store the offered 9.0 under the declined-version key that PromptRulesTest
        // also writes.
        assertEquals("9.0", SettingsStore.getString(RuntimeEnvironment.getApplication(),
                "UpgradePromptDatastoreSharedPrefs.NEWEST_VERSION", null));
    }

    @Test
    public void oneTimeMessageShowsAndItsOkStoresItsDate() throws Exception {
        host.server.message = "Scheduled maintenance";
        host.server.messageDate = "2020-01-02";
        host.launch();
        assertEquals("Scheduled maintenance", message(shown("fragment_tag_OneTimePromptView")));
        press("fragment_tag_OneTimePromptView", DialogInterface.BUTTON_POSITIVE);
        // The Z in the pattern parses the +0000 offset, so the expected value is midnight UTC on
        // 2020-01-02 in epoch milliseconds, whatever the machine's time zone; OK must store
        // exactly that.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-ddZ");
        assertEquals(utc.parse("2020-01-02+0000").getTime(), SettingsStore.getLong(RuntimeEnvironment.getApplication(),
                "OneTimePromptDatastoreSharedPrefs.LAST_TIMESTAMP", -1));
    }

    @Test
    public void privacyReminderShowsWhenItsIntervalHasPassed() throws Exception {
        long start = System.currentTimeMillis();
        // Last reminded 31 days before the test with a 30-day interval from the server means the
        // reminder is due at start. Its positive button must move the stored time to at least
        // start.
        SettingsStore.putLong(RuntimeEnvironment.getApplication(), "privacyPolicyLastReminded:Long",
                start - TimeUnit.DAYS.toMillis(31));
        host.server.privacyRemindFrequency = 30;
        host.launch();
        press("fragment_tag_PrivacyPolicyReminderPromptView", DialogInterface.BUTTON_POSITIVE);
        assertTrue(SettingsStore.getLong(RuntimeEnvironment.getApplication(), "privacyPolicyLastReminded:Long", 0) >= start);
    }

    /** Waits until the config reply has been taken in (the Begin button shows), then finds no prompt. */
    private void assertNoPrompt() throws Exception {
        assertTrue(host.runUntil(() -> host.viewWithText("begin test") != null, 30000));
        // A further 500 ms lets any prompt queued from the config reply reach the manager before
        // the checks.
        host.run(500);
        assertNull(SpeedTestApplication.getAppOf(host.controller.get()).getPromptManager().getCurrentPrompt());
        for (Fragment f : host.controller.get().getSupportFragmentManager().getFragments()) {
            assertTrue(String.valueOf(f), !(f instanceof BasePromptFragment));
        }
    }

    @Test
    public void emptyMessageOrDeclinedVersionShowsNothing() throws Exception {
        // Two prompts must both be turned down here: the offered 9.0 equals the stored declined
        // version, and the message text is empty though its date is valid.
        SettingsStore.putString(RuntimeEnvironment.getApplication(), "UpgradePromptDatastoreSharedPrefs.NEWEST_VERSION", "9.0");
        host.server.latestVersion = "9.0";
        host.server.message = "";
        host.server.messageDate = "2020-01-02";
        host.launch();
        assertNoPrompt();
    }

    @Test
    public void messageWithABadDateShowsNothing() throws Exception {
        host.server.message = "Scheduled maintenance";
        // 02/01/2020 does not match the yyyy-MM-dd form of the other dates, so the message must be
        // dropped.
        host.server.messageDate = "02/01/2020";
        host.launch();
        assertNoPrompt();
    }
}
