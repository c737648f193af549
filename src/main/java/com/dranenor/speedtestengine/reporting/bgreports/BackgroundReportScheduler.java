/*
 * Decides whether background reports may run and keeps the platform job schedule in line with that
 * decision. Settings come from preferences at construction and from config refreshes once start
 * has subscribed this object; each change is persisted and may schedule or unschedule jobs.
 * createReport builds a BackgroundReport and tracks it in the active list until its callback
 * returns, notifying ActiveReportsListeners only when that list turns non-empty or empty. A
 * persisted fail-safe counter, tied to the app version, counts reports started since one last
 * finished and disables the feature at construction once it reaches the threshold.
 */
package com.dranenor.speedtestengine.reporting.bgreports;

import android.util.Log;
import android.util.Pair;

import com.dranenor.framework.Listener;
import com.dranenor.framework.SnapshotListenerSet;
import com.dranenor.speedtest.app.Version;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestengine.Settings2;
import com.dranenor.speedtestengine.config.ConfigProvider;
import com.dranenor.speedtestengine.reporting.ReportBuilderFactory;
import com.dranenor.utils.ObjectUtils;

import java.util.LinkedList;
import java.util.List;

public class BackgroundReportScheduler implements Listener<ConfigProvider>
{
    private static final String logTag = "BGReportManager";
    private final ActiveReportsNotifier listeners = new ActiveReportsNotifier();
    private final List<BackgroundReport> activeReports = new LinkedList<>();
    /**
     * Computed once in the constructor, so counter changes made later in this process affect only
     * the next constructed scheduler.
     */
    private final boolean disabledByFailSafe;

    private final ReportBuilderFactory reportFactory;
    private final AnalyticsTracker analytics;
    private final Settings2 preferences;
    private final ConfigProvider appConfig;
    private final BackgroundReportConfig scheduler;
    private final Version currentAppVersion;

    private BackgroundReportSettings settings;

    /**
     * Number of reports started without finishing, for the same app version,
     * at which background reports are disabled
     */
    private static final int failSafeThreshold = 3;

    public BackgroundReportScheduler(
            AnalyticsTracker analytics,
            Settings2 preferences,
            ConfigProvider appConfig,
            Version currentAppVersion,
            ReportBuilderFactory reportFactory,
            BackgroundReportConfig scheduler)
    {
        this.analytics = analytics;
        this.preferences = preferences;
        this.reportFactory = reportFactory;
        this.appConfig = appConfig;
        this.currentAppVersion = currentAppVersion;
        this.scheduler = scheduler;

        // Settings are read before isEnabled runs below, since the enabled-by-default fallback
        // comes from them.
        settings = readSettings();
        disabledByFailSafe = isFailSafeTriggered();

        this.analytics.setAttribute(
            AnalyticsTracker.Attribute.BG_REPORT_DISABLED_BY_FAIL_SAFE,
              Boolean.toString(isDisabledByFailSafe()));

        this.analytics.setAttribute(AnalyticsTracker.Attribute.BG_REPORT_ENABLED,Boolean.toString(isEnabled()));
    }

    public void start()
    {
        // Syncs the job schedule before listening, so a schedule left from an earlier run is
        // removed if reports are no longer runnable.
        updateScheduler();
        appConfig.addRefreshListener(this);
    }

    interface ActiveReportsListener
    {
        /**
         * Called when the background report list changes state. When the first background report
         * is queued, active changes to true. When last report is removed (because it is done), active changes to false.
         *
         * @param active True when first report is current active. False when last report
         *               in list is removed (done building).
         */
        void onActiveChanged(boolean active);
    }

    public void addActiveListener(ActiveReportsListener listener)
    {
        listeners.addListener(listener);
    }

    public boolean removeActiveListener(ActiveReportsListener listener)
    {
        return listeners.removeListener(listener);
    }

    public boolean isRunnable()
    {
        // All three must hold; a fail-safe trip overrides both the feature flag and the user's
        // choice.
        return settings.isFeatureEnabled() && isEnabled() && !isDisabledByFailSafe();
    }

    public boolean isEnabled()
    {
        // An explicit user choice wins; without one the stored enabled-by-default value is used,
        // falling back to the settings default.
        return hasUserOptIn() ? readUserOptIn() : readEnabledByDefault();
    }

    private boolean readUserOptIn() {
        return preferences.getBoolean("backgroundReportsUserOptIn:Boolean", false);
    }

    private boolean readEnabledByDefault() {
        return preferences.getBoolean("backgroundReportsEnabledByDefault:Boolean", settings.isEnabledByDefault());
    }

    public void setUserOptIn(boolean value)
    {
        // Compares with the effective state, not the stored choice: passing the value already in
        // effect writes nothing, so with no opt-in key isEnabled keeps following the default.
        if (value != isEnabled()) {
            analytics.setAttribute(AnalyticsTracker.Attribute.BG_REPORT_ENABLED,Boolean.toString(value));
            if (value) {
                analytics.trackEvent(AnalyticsTracker.Event.SETTING_BG_REPORT_ENABLE);
            } else {
                analytics.trackEvent(AnalyticsTracker.Event.SETTING_BG_REPORT_DISABLE);
            }
            preferences.putBoolean("backgroundReportsUserOptIn:Boolean", value);
            updateScheduler();
        }
    }

    public boolean hasUserOptIn()
    {
        return preferences.contains("backgroundReportsUserOptIn:Boolean");
    }

    public BackgroundReportSettings getSettings()
    {
        return settings;
    }

    public boolean hasActiveReports()
    {
        return !activeReports.isEmpty();
    }

    public void onConfigChanged(BackgroundReportSettings settings)
    {
        // Both values are captured before updateSettings overwrites the field, so
        // applySettingsChange can compare old and new.
        boolean wasRunnable = isRunnable();
        BackgroundReportSettings previousSettings = this.settings;
        updateSettings(settings);

        analytics.setAttribute(AnalyticsTracker.Attribute.BG_REPORT_ENABLED,Boolean.toString(isEnabled()));

        applySettingsChange(wasRunnable, previousSettings);
    }

    private void applySettingsChange(boolean wasRunnable, BackgroundReportSettings previousSettings)
    {
        boolean isRunnable = isRunnable();
        // Worked cases: not runnable before or after does nothing; runnable to not runnable
        // unschedules; not runnable to runnable schedules; runnable on both sides schedules again
        // only when the settings differ.
        boolean activeChanged = wasRunnable || isRunnable;
        if (activeChanged) {
            boolean settingsUnchanged = wasRunnable && isRunnable &&
                ObjectUtils.safeEquals(previousSettings, settings);
            if (!settingsUnchanged) {
                // Staying runnable with equal settings needs no scheduler update
                updateScheduler();
            }
        }
    }

    public void createReport()
    {
        if (isRunnable()) {
            Log.d(logTag, "Creating bg report");

            // Captured before adding so notifyIfChanged can detect the empty-to-non-empty
            // transition.
            boolean priorActive = hasActiveReports();

            BackgroundReport builder = reportFactory.createBackgroundReport();
            // Added before schedule, because a build that completes synchronously calls
            // onReportFinished, which must find the report in the list.
            activeReports.add(builder);
            // Counted before building and reset to zero when any report finishes, so the count is
            // the number of starts in a row without a finish; three such starts trip the fail-safe
            // for this version.
            incrementFailSafeCount();
            builder.schedule(builderListener);

            notifyIfChanged(priorActive);
        }
    }

    protected BackgroundReportSettings getActiveSettings()
    {
        return settings;
    }

    protected void updateScheduler()
    {
        // Runs on start, on opt-in changes and on settings changes that matter.
        if (isRunnable()) {
            scheduler.schedule(settings);
        } else {
            scheduler.unschedule();
        }
    }

    protected void onReportFinished(BackgroundReport builder)
    {
        boolean priorActive = hasActiveReports();
        // An unknown report is only logged; no counter reset, save or notification happens.
        if (!activeReports.remove(builder)) {
            DevMetrics.logError(new IllegalArgumentException("Builder not in list"));
        } else {
            clearFailSafeState();
            // cancel saves the report through its logger; it does not throw here because the
            // report cleared its in-progress flag before calling back.
            builder.cancel();
            notifyIfChanged(priorActive);
        }
    }

    /**
     * One shared listener routes the completion of each report back to onReportFinished.
     */
    private final Listener<BackgroundReport> builderListener = new Listener<BackgroundReport>()
    {
        @Override
        public void onEvent(BackgroundReport builder)
        {
            onReportFinished(builder);
        }
    };

    private void updateSettings(BackgroundReportSettings settings)
    {
        this.settings = settings;
        // Persisting lets readSettings restore these values in the next constructed scheduler
        // before any config arrives.
        storeSettings(settings);
    }

    void storeSettings(BackgroundReportSettings settings)
    {
        preferences.putBoolean("backgroundReportsFeatureEnabled:Boolean",
            settings.isFeatureEnabled());
        preferences.putLong("backgroundReportsIntervalMillis:Long",
            settings.getIntervalMillis());
        preferences.putLong("backgroundReportsKeepAliveMillis:Long",
            settings.getKeepAliveMillis());
        preferences.putBoolean("backgroundReportsEnabledByDefault:Boolean",
            settings.isEnabledByDefault());
        preferences.putLong("networkConnectKeepAliveMillis:Long",
            settings.getNetworkConnectKeepAliveMillis());
        preferences.putLong("networkConnectIntervalMillis:Long",
            settings.getNetworkConnectIntervalMillis());
    }

    BackgroundReportSettings readSettings()
    {
        // Starting from the defaults means each missing preference key falls back to the
        // BackgroundReportSettings default.
        BackgroundReportSettings settings = BackgroundReportSettings.createDefault();

        settings.setFeatureEnabled(
            preferences.getBoolean("backgroundReportsFeatureEnabled:Boolean",
                settings.isFeatureEnabled()));

        settings.setIntervalMillis(
            preferences.getLong("backgroundReportsIntervalMillis:Long",
                settings.getIntervalMillis()));

        settings.setKeepAliveMillis(
            preferences.getLong("backgroundReportsKeepAliveMillis:Long",
                settings.getKeepAliveMillis()));

        settings.setEnabledByDefault(
            preferences.getBoolean("backgroundReportsEnabledByDefault:Boolean",
                settings.isEnabledByDefault()));

        settings.setNetworkConnectKeepAliveMillis(
            preferences.getLong("networkConnectKeepAliveMillis:Long",
                settings.getNetworkConnectKeepAliveMillis()));

        settings.setNetworkConnectIntervalMillis(
            preferences.getLong("networkConnectIntervalMillis:Long",
                settings.getNetworkConnectIntervalMillis()));

        return settings;
    }

    private boolean isDisabledByFailSafe()
    {
        return disabledByFailSafe;
    }

    protected boolean isFailSafeActive()
    {
        return isDisabledByFailSafe();
    }

    private boolean isFailSafeTriggered()
    {
        Pair<Version,Integer> failSafeValues = readFailSafeState();
        Version failSafeAppVersion = failSafeValues.first;
        int failSafeCount = failSafeValues.second;

        boolean isTriggered;
        // A stored version that differs from the running one never trips the fail-safe, so a new
        // app version starts with reports allowed.
        if (failSafeAppVersion.equals(currentAppVersion)) {
            isTriggered = (failSafeCount >= failSafeThreshold);
        } else {
            isTriggered = false;
        }

        return isTriggered;
    }

    protected Pair<Version, Integer> readFailSafeState()
    {
        // With nothing stored, the count is 0 and the version string is "0".
        int failSafeCount = preferences.getIntSafe("backgroundReportsFailSafeCount:Integer", 0);
        String failSafeVersionString = preferences.getStringSafe(
            "backgroundReportsFailSafeAppVersion:String", "0");

        Version failSafeVersion = new Version(failSafeVersionString);
        return Pair.create(failSafeVersion, failSafeCount);
    }

    private void incrementFailSafeCount()
    {
        Pair<Version,Integer> failSafeValues = readFailSafeState();
        int count;

        // Worked example: another version stored with count 5 becomes the current version with
        // count 1; the same version with count 2 becomes 3.
        if (!currentAppVersion.equals(failSafeValues.first)) {
            count = 1;
        } else {
            count = failSafeValues.second + 1;
        }

        storeFailSafeState(currentAppVersion, count);
    }

    void storeFailSafeState(Version version, int count)
    {
        preferences.putString("backgroundReportsFailSafeAppVersion:String",version.getVersion());
        preferences.putInt("backgroundReportsFailSafeCount:Integer", count);
    }

    private void clearFailSafeState()
    {
        preferences.putString("backgroundReportsFailSafeAppVersion:String",null);
        preferences.putInt("backgroundReportsFailSafeCount:Integer", 0);
    }

    @Override
    public void onEvent(ConfigProvider config)
    {
        BackgroundReportSettings newSettings = config.getBgReports();
        // Config refreshes without background-report settings leave the current settings
        // untouched.
        if (null != newSettings) {
            onConfigChanged(newSettings);
        }
    }

    private void notifyIfChanged(boolean priorActive)
    {
        boolean active = hasActiveReports();
        // Listeners hear only transitions: adding a second report while one is active, or
        // finishing one of two, sends nothing.
        if (active != priorActive) {
            listeners.notifyListeners(active);
        }
    }

    private class ActiveReportsNotifier extends SnapshotListenerSet.ListSnapshot<ActiveReportsListener>
    {
        public ActiveReportsNotifier()
        {
            super(false);
        }

        public void notifyListeners(boolean isReportActive)
        {
            // The snapshot is released in finally, so a throwing listener does not leave it held.
            List<ActiveReportsListener> snapshot = acquireSnapshot();
            try {
                for (ActiveReportsListener l : snapshot) {
                    l.onActiveChanged(isReportActive);
                }
            } finally {
                releaseSnapshot(snapshot);
            }
        }
    }
}
