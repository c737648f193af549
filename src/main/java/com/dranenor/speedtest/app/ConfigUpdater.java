/*
 * Listens for a day count from a ConfigProvider. Whenever a count arrives, it shows the feedback
 * prompt if at least that many days have passed since the last show, and records the show time in
 * settings.
 */
package com.dranenor.speedtest.app;

import com.dranenor.framework.Listener;
import com.dranenor.framework.Unguarded;
import com.dranenor.speedtest.userprompt.ReportPromptManager;
import com.dranenor.speedtestengine.DefaultSettings;
import com.dranenor.speedtestengine.config.ConfigProvider;
import com.dranenor.utils.MathUtils;

import java.util.concurrent.TimeUnit;

/**
 * Receives the reminder interval (in days) from the config and
 * triggers the privacy policy reminder once that interval has passed.
 */
public class ConfigUpdater implements Listener<Integer> {

    private final ReportPromptManager prompt;
    private final DefaultSettings storage;
    private int reminderIntervalDays = 0;

    public ConfigUpdater(ReportPromptManager prompt, DefaultSettings storage) {
        this.prompt = prompt;
        this.storage = storage;
    }

    public void register(ConfigProvider provider) {
        provider.addCountListener(this);
    }

    @Override
    public void onEvent(Integer count) {
        // A null count becomes 0, which disables the reminder.
        int safeCount = count == null ? 0 : count;
        // Negative counts clamp to 0, e.g. -3 becomes 0.
        setReminderIntervalDays(MathUtils.clamp(safeCount, 0, Integer.MAX_VALUE));
    }

    @Unguarded
    protected int getReminderIntervalDays() {
        return reminderIntervalDays;
    }

    private void setReminderIntervalDays(int days) {
        reminderIntervalDays = days;
        if (isReminderDue()) {
            showReminder();
        }
    }

    private void showReminder() {
        // Stored before prompting so the next interval is measured from this show.
        storage.putLong("privacyPolicyLastReminded:Long", now());
        prompt.onFeedbackRequested();
    }

    private boolean isReminderDue() {
        if (reminderIntervalDays < 1) {
            return false;
        }
        long lastTimeMs = storage.getLong("privacyPolicyLastReminded:Long", 0L);
        long nowMs = now();
        // With 7 days and a stored time of 0 (nothing stored yet), the sum is 604800000 ms, so any
        // positive interval is due on the first check.
        long daysFromLastTime = lastTimeMs + TimeUnit.DAYS.toMillis(reminderIntervalDays);
        // Due once now reaches the sum; equality counts as due.
        return daysFromLastTime > nowMs ? false : true;
    }

    @Unguarded
    protected long now() {
        return System.currentTimeMillis();
    }

}
