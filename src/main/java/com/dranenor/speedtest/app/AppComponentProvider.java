/*
 * Declares the getters for the app's shared services, executors, analytics, ad and purchase
 * managers, prompt pieces, UI view, fonts and native-library loader, and extends ServiceLocator.
 * It also declares registerListener for SpeedTestApplication listeners.
 */
package com.dranenor.speedtest.app;

import com.dranenor.framework.ServiceLocator;
import com.dranenor.framework.TaskExecutor;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.ads.AdController;
import com.dranenor.speedtest.ads.AdManager;
import com.dranenor.speedtest.bannerad.TestCompletionWatcher;
import com.dranenor.speedtest.nativead.AdStatus;
import com.dranenor.speedtest.nativead.google.AdRequestDecorator;
import com.dranenor.speedtest.purchase.PurchaseManager;
import com.dranenor.speedtest.ui.SpeedTestView;
import com.dranenor.speedtest.userprompt.MessagePromptQueue;
import com.dranenor.speedtest.userprompt.ReportPromptManager;
import com.dranenor.speedtest.view.FontManager;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestengine.ReportDaoHolder;
import com.dranenor.speedtestengine.EnvironmentReporter;
import com.dranenor.speedtestengine.NetworkLocationManager;
import com.dranenor.speedtestengine.ServerManager;
import com.dranenor.speedtestengine.SpeedTestController;
import com.dranenor.speedtestengine.config.ConfigProvider;
import com.weldelio.zdbbmobiletracker.OptOutTracker;

import java.util.concurrent.ExecutorService;

public interface AppComponentProvider extends ServiceLocator {
    AnalyticsTracker getAnalyticsSink();

    ServerManager getTestSessionFactory();

    /**
     * Two executor getters are declared, getExecutor and getDefaultExecutor, and the interface
     * itself does not tie either of them to a particular pool.
     */
    ExecutorService getExecutor();

    ReportDaoHolder getDatabaseHelper();

    TaskExecutor getThreadHelper();

    AdController getAdManager();

    /**
     * The only method here that takes an argument and returns nothing; it accepts a
     * SpeedTestApplication.Listener.
     */
    void registerListener(SpeedTestApplication.Listener listener);

    SpeedTestController getTestRunner();

    DeviceInfo getDeviceInfo();

    ComscoreTracker getComscoreTracker();

    AppState getAppState();

    TestCompletionWatcher getBannerAdManager();

    EnvironmentReporter getConnectivityMonitor();

    AdManager getAdProvider();

    /**
     * Declared as a getter, while AppComponentManager offers createGoogleNativeAdProvider, which
     * builds a new decorator on each call.
     */
    AdRequestDecorator getGoogleNativeAdProvider();

    OptOutTracker getTracker();

    ConfigProvider getConfigStore();

    NetworkLocationManager getConfigRepo();

    ExecutorService getDefaultExecutor();

    ReportPromptManager getPromptManager();

    MessagePromptQueue getPromptRepository();

    PurchaseManager getPurchaseManager();

    AdStatus getNativeAdManager();

    FontManager getFontManager();

    SpeedTestView getUiManager();

    Loader getLoader();

}
