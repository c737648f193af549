package com.dranenor.speedtest.userprompt;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dranenor.framework.HandlerTaskExecutor;
import com.dranenor.speedtest.app.ConfigRepository;
import com.dranenor.speedtest.app.ConfigUpdater;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.analytics.AppsFlyerSettings;
import com.dranenor.speedtestengine.DefaultSettings;
import com.dranenor.speedtestengine.SettingsStore;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The prompt rules, on the app's own managers and stores (installed version 1.0.0.1). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PromptRulesTest {

    private Application app;
    private MessagePromptQueue feedback;
    private PromptCoordinator coordinator;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SettingsStore.setAppContext(app);
        feedback = new MessagePromptQueue();
        coordinator = new PromptCoordinator(new NativeLibsErrorPrompter(app.getResources()), feedback,
                new OneTimePromptController(new SharedPrefsPromptDatastore(app)),
                new DefaultUpgradePromptManager(app, new SharedPrefsVersionStore(app)),
                new DefaultBackgroundPromptManager(new SharedPrefsScanPolicy(new DefaultSettings()),
                        new AnalyticsTracker(new AppsFlyerSettings(app))));
    }

    @Test
    public void oneTimeMessageShowsOnceAndNotAgainAfterOk() {
        OneTimePromptController controller = new OneTimePromptController(new SharedPrefsPromptDatastore(app));
        controller.enqueue("2020-01-02", "");
        controller.enqueue("02/01/2020", "hello");
        assertNull(controller.getCurrentPrompt());

        controller.enqueue("2020-01-02", "hello");
        ((OneTimePrompt) controller.getCurrentPrompt()).confirm();
        assertNull(controller.getCurrentPrompt());

        OneTimePromptController afterRestart = new OneTimePromptController(new SharedPrefsPromptDatastore(app));
        afterRestart.enqueue("2020-01-02", "hello");
        assertNull(afterRestart.getCurrentPrompt());
        afterRestart.enqueue("2020-01-03", "news");
        assertTrue(afterRestart.getCurrentPrompt() instanceof OneTimePrompt);
    }

    @Test
    public void upgradeOffersNewerVersionsAndNoThanksKeepsThatVersionAway() {
        DefaultUpgradePromptManager upgrades = new DefaultUpgradePromptManager(app, new SharedPrefsVersionStore(app));
        upgrades.onNewVersion(null);
        upgrades.onNewVersion("0.9");
        assertNull(upgrades.getCurrentPrompt());

        upgrades.onNewVersion("2.0");
        ((UpgradePrompt) upgrades.getCurrentPrompt()).decline();
        assertNull(upgrades.getCurrentPrompt());

        DefaultUpgradePromptManager nextRun = new DefaultUpgradePromptManager(app, new SharedPrefsVersionStore(app));
        nextRun.onNewVersion("2.0");
        assertNull(nextRun.getCurrentPrompt());
        nextRun.onNewVersion("2.1");
        assertTrue(nextRun.getCurrentPrompt() instanceof UpgradePrompt);
    }

    @Test
    public void coordinatorShowsLockoutThenFeedbackThenOneTimeThenUpgradeThenBackground() {
        coordinator.onBackgroundReport(null);
        assertTrue(coordinator.getCurrentPrompt() instanceof BackgroundPrompt);
        coordinator.onNewVersion("2.0");
        assertTrue(coordinator.getCurrentPrompt() instanceof UpgradePrompt);
        coordinator.onOneTimeEvent("2020-01-02", "hello");
        assertTrue(coordinator.getCurrentPrompt() instanceof OneTimePrompt);
        coordinator.onFeedbackMessage("thanks");
        assertTrue(coordinator.getCurrentPrompt() instanceof ManagedPrompt);
        coordinator.onLockout();
        assertTrue(coordinator.getCurrentPrompt() instanceof MessagePrompt);
    }

    @Test
    public void privacyReminderFollowsTheConfiguredIntervalInDays() {
        ConfigRepository config = new ConfigRepository(new HandlerTaskExecutor());
        DefaultSettings settings = new DefaultSettings();
        new ConfigUpdater(coordinator, settings).register(config);

        config.setCount(30);
        shadowOf(Looper.getMainLooper()).idle();
        ((PrivacyReminderPrompt) coordinator.getCurrentPrompt()).dismiss();
        config.setCount(30);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(coordinator.getCurrentPrompt());

        settings.putLong("privacyPolicyLastReminded:Long", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31));
        config.setCount(30);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(coordinator.getCurrentPrompt() instanceof PrivacyReminderPrompt);
    }
}
