/*
 * Exercises the ReportPromptManager of the Robolectric application directly, feeding its
 * on-methods and reading getCurrentPrompt, with no activity launched. The first test shows the
 * order of rank: each newly queued kind replaces the prompt showing, with lockout above feedback,
 * one-time, upgrade and background. The other tests check three filters. Upgrades must be newer
 * than both the installed version and the stored declined one. A confirmed one-time message is
 * stored through SharedPrefsPromptDatastore, so a controller built later on the same preferences
 * skips it. The privacy reminder keeps to its day interval.
 */
package com.dranenor.speedtest.userprompt;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtestengine.SettingsStore;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The prompt rules, on the prompts the app's start joins (installed version 1.0.0). */
@RunWith(RobolectricTestRunner.class)
public class PromptRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both fields are set up per test instance, so each test works with the application
     * Robolectric created for that test.
     */
    private final ReportPromptManager prompts = SpeedTestApplication.getAppOf(app).getPromptManager();

    @Test
    public void coordinatorShowsLockoutThenFeedbackThenOneTimeThenUpgradeThenBackground() {
        // Each call queues a prompt that ranks above the one showing, so the current prompt must
        // switch each time; a null report is accepted.
        prompts.onBackgroundReport(null);
        assertTrue(prompts.getCurrentPrompt() instanceof BackgroundPrompt);
        prompts.onNewVersion("2.0");
        assertTrue(prompts.getCurrentPrompt() instanceof UpgradePrompt);
        prompts.onOneTimeEvent("2020-01-02", "hello");
        assertTrue(prompts.getCurrentPrompt() instanceof OneTimePrompt);
        prompts.onFeedbackMessage("thanks");
        assertTrue(prompts.getCurrentPrompt() instanceof ManagedPrompt);
        prompts.onLockout();
        assertTrue(prompts.getCurrentPrompt() instanceof MessagePrompt);
    }

    @Test
    public void upgradeIsOfferedOnlyAboveTheInstalledAndTheDeclinedVersion() {
        SettingsStore.putString(app, "UpgradePromptDatastoreSharedPrefs.NEWEST_VERSION", "2.0");
        // null, 0.9 (below the installed 1.0.0) and 2.0 (equal to the stored declined version) are
        // all turned down; only 2.1, above both, yields an UpgradePrompt.
        prompts.onNewVersion(null);
        prompts.onNewVersion("0.9");
        prompts.onNewVersion("2.0");
        assertNull(prompts.getCurrentPrompt());
        prompts.onNewVersion("2.1");
        assertTrue(prompts.getCurrentPrompt() instanceof UpgradePrompt);
    }

    @Test
    public void oneTimeMessageConfirmedComesBackNeitherInThisRunNorTheNextButANewerOneDoes() {
        prompts.onOneTimeEvent("2020-01-02", "hello");
        ((OneTimePrompt) prompts.getCurrentPrompt()).confirm();
        prompts.onOneTimeEvent("2020-01-02", "hello");
        assertNull(prompts.getCurrentPrompt());

        // A new controller over a fresh SharedPrefsPromptDatastore acts as a later run of the app.
        // It reads the stored date, so the same 2020-01-02 message is skipped while the newer
        // 2020-01-03 one is shown.
        OneTimePromptController nextRun = new OneTimePromptController(new SharedPrefsPromptDatastore(app));
        nextRun.enqueue("2020-01-02", "hello");
        assertNull(nextRun.getCurrentPrompt());
        nextRun.enqueue("2020-01-03", "news");
        assertTrue(nextRun.getCurrentPrompt() instanceof OneTimePrompt);
    }

    @Test
    public void privacyReminderWaitsForItsIntervalAndIsOffAtZero() {
        // Last reminded 29 days ago, with an interval of 30 set through the config store, means
        // the reminder is not yet due, so idling the main looper shows nothing.
        SettingsStore.putLong(app, "privacyPolicyLastReminded:Long", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(29));
        SpeedTestApplication.getAppOf(app).getConfigStore().setCount(30);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prompts.getCurrentPrompt());

        // A last-reminded time of 0 would make the reminder overdue, but an interval of 0 turns it
        // off, so again no prompt appears.
        SettingsStore.putLong(app, "privacyPolicyLastReminded:Long", 0L);
        SpeedTestApplication.getAppOf(app).getConfigStore().setCount(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prompts.getCurrentPrompt());
    }
}
