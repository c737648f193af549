/*
 * Builds and holds the app-wide services, each in its own field, through init methods that the
 * caller runs in order, and hands them out through getters. Many init methods read fields set by
 * earlier ones: analytics before the config store and purchases, prompts before purchases and the
 * loader, the report manager before the report builder, and the builder before startReporting.
 * Only some of them check and throw; the rest pass a null onward. Getters return whatever the
 * field holds, which is null before its init ran, except getLoader, which throws, and
 * getDeviceInfo and getAppState, which create their object on first call.
 */
package com.dranenor.speedtest.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.dranenor.app.ActivityTracker;
import com.dranenor.delegates.SpeedTestDelegate;
import com.dranenor.framework.HandlerTaskExecutor;
import com.dranenor.framework.Listener;
import com.dranenor.framework.TaskExecutor;
import com.dranenor.framework.Unguarded;
import com.dranenor.net.okhttp.UserAgentInterceptor;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.ads.AdController;
import com.dranenor.speedtest.ads.AdManager;
import com.dranenor.speedtest.ads.AdManagerFactory;
import com.dranenor.speedtest.bannerad.TestCompletionWatcher;
import com.dranenor.speedtest.nativead.AdAvailabilityTracker;
import com.dranenor.speedtest.nativead.AdEventReporter;
import com.dranenor.speedtest.nativead.AdStatus;
import com.dranenor.speedtest.nativead.NativeAdListener;
import com.dranenor.speedtest.nativead.google.AdRequestDecorator;
import com.dranenor.speedtest.nativead.google.DfpAdRequestDecorator;
import com.dranenor.speedtest.purchase.PurchaseListener;
import com.dranenor.speedtest.purchase.PurchaseManager;
import com.dranenor.speedtest.purchase.PurchaseManagerFactory;
import com.dranenor.speedtest.sensors.SensorRegistry;
import com.dranenor.speedtest.softfacade.SpeedTestPresenter;
import com.dranenor.speedtest.ui.SpeedTestView;
import com.dranenor.speedtest.ui.ViewFactory;
import com.dranenor.speedtest.userprompt.DefaultBackgroundPromptManager;
import com.dranenor.speedtest.userprompt.DefaultUpgradePromptManager;
import com.dranenor.speedtest.userprompt.MessagePromptQueue;
import com.dranenor.speedtest.userprompt.NativeLibsErrorPrompter;
import com.dranenor.speedtest.userprompt.OneTimePromptController;
import com.dranenor.speedtest.userprompt.PromptCoordinator;
import com.dranenor.speedtest.userprompt.ReportPromptManager;
import com.dranenor.speedtest.userprompt.SharedPrefsPromptDatastore;
import com.dranenor.speedtest.userprompt.SharedPrefsScanPolicy;
import com.dranenor.speedtest.userprompt.SharedPrefsVersionStore;
import com.dranenor.speedtest.utils.Credentials;
import com.dranenor.speedtest.utils.Digester;
import com.dranenor.speedtest.utils.RealtimeClock;
import com.dranenor.speedtest.utils.ServiceStateTracker;
import com.dranenor.speedtest.view.DinFonts;
import com.dranenor.speedtest.view.FontManager;
import com.dranenor.speedtest.view.StateFlags;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.analytics.AnalyticsTrackerFactory;
import com.dranenor.speedtestcommon.analytics.AppsFlyerSettings;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestengine.BatteryReporter;
import com.dranenor.speedtestengine.ConfigurationManager;
import com.dranenor.speedtestengine.DefaultSettings;
import com.dranenor.speedtestengine.DynamicAlgTagReporter;
import com.dranenor.speedtestengine.EnvironmentReporter;
import com.dranenor.speedtestengine.NetworkLocationManager;
import com.dranenor.speedtestengine.NetworkSample;
import com.dranenor.speedtestengine.ReportDaoHolder;
import com.dranenor.speedtestengine.ServerManager;
import com.dranenor.speedtestengine.ServerRepository;
import com.dranenor.speedtestengine.SettingsStore;
import com.dranenor.speedtestengine.SpeedTestController;
import com.dranenor.speedtestengine.TestResultSubmitter;
import com.dranenor.speedtestengine.TraceRouteController;
import com.dranenor.speedtestengine.TraceRouteManager;
import com.dranenor.speedtestengine.config.ConfigProvider;
import com.dranenor.speedtestengine.reporting.ConfigReportListener;
import com.dranenor.speedtestengine.reporting.PartialFailedSettings;
import com.dranenor.speedtestengine.reporting.ReportBuilderFactory;
import com.dranenor.speedtestengine.reporting.ReportConfigResolver;
import com.dranenor.speedtestengine.reporting.ReportController;
import com.dranenor.speedtestengine.reporting.ReportFactory;
import com.dranenor.speedtestengine.reporting.ReportManager;
import com.dranenor.speedtestengine.reporting.ReportQueue;
import com.dranenor.speedtestengine.reporting.ReportQueueProcessor;
import com.dranenor.speedtestengine.reporting.ReportRunner;
import com.dranenor.speedtestengine.reporting.ReportStateMachine;
import com.dranenor.speedtestengine.reporting.TestEventListener;
import com.dranenor.speedtestengine.reporting.TestEventListenerImpl;
import com.dranenor.speedtestengine.reporting.asyncbuilder.OrientationReportBuilder;
import com.dranenor.speedtestengine.reporting.asyncbuilder.SensorBuilderProvider;
import com.dranenor.speedtestengine.reporting.asyncbuilder.SensorReportBuilderFactory;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReportConfig;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReportConfigLoader;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReportScheduler;
import com.dranenor.speedtestengine.reporting.subreports.LocationReport;
import com.dranenor.speedtestengine.reporting.subreports.PowerReport;
import com.dranenor.speedtestengine.server.TraceRouteReport;
import com.dranenor.speedtest.app.net.NetworkMonitor;
import com.weldelio.zdbbmobiletracker.OptOutTracker;

import org.zwanoo.android.speedtesu.R;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

public class AppComponentManager {
    private final SpeedTestApplication application;
    /**
     * Volatile fields make a reference assigned by an init method on one thread visible to any
     * thread that reads it later without a lock; the plain fields carry no such guarantee.
     */
    private volatile ExecutorService singleExecutor;
    private volatile ExecutorService cachedExecutor;
    /**
     * Set only by initPrompts; initPurchaseManager and initLoader throw IllegalStateException
     * while it is still null.
     */
    private ReportPromptManager promptManager;
    private PurchaseManager purchaseManager;
    private AdManager adProvider;
    private MessagePromptQueue promptRepository;
    private PromptMessageReceiver promptReceiver;
    private FontManager fontManager;
    private SpeedTestView uiManager;
    private volatile OkHttpClient httpClient;
    /**
     * Set by initLoader; getLoader throws while it is null, and initLoaderHolder wraps whatever it
     * holds at that moment.
     */
    private Loader loader;
    private AdStatus nativeAdManager;
    private DeviceInfo deviceInfo;
    private AnalyticsTrackerFactory analyticsTracker;
    private ComscoreTracker comscoreTracker;
    private AppState appState;
    private NetworkLocationManager configRepo;
    private SpeedTestController testRunner;
    private TraceRouteController testScheduler;
    private volatile OptOutTracker trackerClient;
    private volatile ConfigProvider configStore;
    private volatile TaskExecutor threadHelper;
    private AdController adManager;
    private TestCompletionWatcher bannerAdManager;
    private EnvironmentReporter connectivityMonitor;
    private volatile AnalyticsTracker analyticsSink;
    private LoaderHolder loaderHolder;
    private ServerManager testSessionFactory;
    private TraceRouteReport serverSelector;
    private TestResultSubmitter testSessionLauncher;
    private ConfigReportListener reportSubmitter;
    private TestEventListenerImpl reportCollector;
    private StateFlags vpnOfferState;
    private volatile ReportDaoHolder reportDaoHolder;
    private ConfigUpdater configUpdater;
    private BackgroundReportScheduler backgroundReportScheduler;
    private DynamicAlgTagReporter testCoordinator;
    private ReportBuilderFactory reportBuilder;
    private volatile NetworkMonitor networkMonitor;
    private ReportManager reportManager;
    private ReportController reportRegistry;
    private SensorRegistry sensorMonitor;
    private ActivityTracker visibilityMonitor;
    private ConfigurationManager testEngine;

    protected SpeedTestApplication getApplication() {
        return application;
    }

    public AppComponentManager(SpeedTestApplication application) {
        this.application = application;
    }

    public void initExecutor() {
        // A cached pool creates threads as tasks need them and reuses idle ones; initEngine,
        // initTestSessionFactory, initTestSessionLauncher and initTestRunner all read it through
        // getExecutor, so this must run before them.
        cachedExecutor = Executors.newCachedThreadPool();
    }

    public void initThreadHelper() {
        // initConfigStore hands this executor to the config repository and startReporting throws
        // without it, so it must be set before either.
        threadHelper = new HandlerTaskExecutor();
    }

    /**
     * Wires the prompt chain: the coordinator combines the native-library error prompter, a
     * message queue, a one-time prompt controller, an upgrade prompt manager and a background
     * prompt manager, and becomes the promptManager that later steps check for.
     */
    public void initPrompts(AnalyticsTracker analytics) {
        com.dranenor.speedtest.userprompt.MessagePromptQueue promptRepository = new MessagePromptQueue();
        OneTimePromptController oneTimePromptManager = new OneTimePromptController(
                new SharedPrefsPromptDatastore(getApplication()));
        DefaultUpgradePromptManager upgradePromptManager = new DefaultUpgradePromptManager(getApplication(),
                new SharedPrefsVersionStore(getApplication()));

        NativeLibsErrorPrompter nativeLibsErrorPrompter = new NativeLibsErrorPrompter(application.getResources());

        DefaultSettings settings = new DefaultSettings();
        DefaultBackgroundPromptManager backgroundedPromptManager =
                new DefaultBackgroundPromptManager(new SharedPrefsScanPolicy(settings), analytics);

        PromptCoordinator promptManager = new PromptCoordinator(
                nativeLibsErrorPrompter,
                promptRepository,
                oneTimePromptManager,
                upgradePromptManager,
                backgroundedPromptManager);

        // Both fields are assigned only after every prompt object is built, so a constructor that
        // throws leaves them null and the later guards still fail fast.
        this.promptRepository = promptRepository;
        this.promptManager = promptManager;

        // The receiver forwards local broadcasts to the coordinator, so it must exist before
        // register is called and only receives messages sent after that.
        this.promptReceiver = new PromptMessageReceiver(this.promptManager,
                LocalBroadcastManager.getInstance(getApplication()));
        promptReceiver.register();
    }

    public void initPurchaseManager() {
        // The wrapper below needs the coordinator, so calling this before initPrompts throws
        // instead of building a purchase manager without it.
        if (promptManager == null) {
            throw new IllegalStateException("Prompt manager not initialized");
        }

        // The factory-made manager is wrapped together with the prompt manager; the field and all
        // later callers see only the wrapper, and initialize is called on it rather than on the
        // inner manager.
        PurchaseManager purchaseManager = createPurchaseManager();
        this.purchaseManager = new UserPromptPurchaseManager(
                getApplication(), purchaseManager, promptManager);
        this.purchaseManager.initialize();
    }

    public void initAds() {
        // The purchase manager is needed both to build the ad manager and to register it as a
        // listener, so this throws if initPurchaseManager has not run.
        if (purchaseManager == null) {
            throw new IllegalStateException("Purchase manager not initialized");
        }

        AdManagerFactory adManagerFactory = new AdManagerFactory();
        adProvider = adManagerFactory.createAdManager(purchaseManager);
        // Registering the ad manager for purchase events requires the factory's result to
        // implement PurchaseListener; otherwise the cast throws ClassCastException.
        purchaseManager.addListener((PurchaseListener) adProvider);
    }

    public void initFonts() {
        // The boolean resource id, not its value, is passed together with the resources it is
        // resolved from; DinFonts.registerAll is then given this same manager.
        fontManager = new FontManager(application.getAssets(),
                application.getResources(),
                R.bool.O2FontManager_enableFonts);
        DinFonts.registerAll(fontManager);
    }

    /**
     * Overridable factory hook; it passes analyticsSink, which is null unless initAnalytics has
     * run, and takes the config store from the application object rather than from this manager's
     * configStore field.
     */
    protected PurchaseManager createPurchaseManager() {
        SharedPreferences prefs = SettingsStore.getPrefs(getApplication());
        PurchaseManagerFactory purchaseManagerFactory = new PurchaseManagerFactory();
        return purchaseManagerFactory.create(getApplication(), analyticsSink,
                prefs, getApplication().getConfigStore());
    }

    public void initUi() {
        uiManager = new ViewFactory().createView(application);
    }

    public void initLoader() {
        // The readiness callback below calls promptManager, so the check runs before the loader is
        // created.
        if (promptManager == null) {
            throw new IllegalStateException("Prompt manager not initialized");
        }

        loader = new NativeLibraryLoader(application, new DefaultSettings());
        // Once the loader reports readiness, a loader that is still not ready triggers
        // promptManager.onLockout; a ready loader does nothing here.
        loader.whenReady(new Listener<Loader>() {
            @Override
            public void onEvent(Loader loader) {
                if (!loader.isReady()) {
                    promptManager.onLockout();
                }
            }
        });
    }

    /**
     * Most arguments come from getters, so initAnalytics, initTestRunner, initAds and
     * initConfigStore must run first or nulls are passed; getDeviceInfo creates its value on
     * demand, and the event reporter is tagged "Policy".
     */
    public void initNativeAds() {
        nativeAdManager = createNativeAdManager(application.getResources().getDisplayMetrics(),
                getAnalyticsSink(),
                new AdEventReporter(DevMetrics.getLogger(), analyticsSink, "Policy"),
                getDeviceInfo(),
                getTestRunner(),
                getAdProvider(),
                getConfigStore());
    }

    /**
     * Package-private builder marked Unguarded; it returns the availability tracker typed as
     * AdStatus after attaching its config listener.
     */
    @Unguarded
    AdStatus createNativeAdManager(DisplayMetrics displayMetrics,
            AnalyticsTracker analyticsTracker,
            NativeAdListener nativeAdListener,
            DeviceInfo deviceInfo,
            SpeedTestController speedTestController,
            AdManager adManager,
            ConfigProvider configProvider) {
        AdAvailabilityTracker adAvailability = new AdAvailabilityTracker(
                displayMetrics, analyticsTracker, nativeAdListener, deviceInfo);
        // Hooks the tracker up to the test controller, ad manager and config
        (new AdAvailabilityTracker.ConfigListener(adAvailability)).attach(speedTestController, adManager, configProvider);
        return adAvailability;
    }

    public void initComscore(Application application) {
        // Constructing the tracker is all this does; its start and stop are left to the caller.
        comscoreTracker = new ComscoreTracker(application);
    }

    public void initConfigStore() {
        // The repository takes threadHelper, so initThreadHelper must come first; registering it
        // dereferences analyticsTracker, so this throws NullPointerException unless initAnalytics
        // has run.
        configStore = new ConfigRepository(threadHelper);
        this.analyticsTracker.registerForConfig(configStore);
    }

    public void initConnectivity() {
        connectivityMonitor = EnvironmentReporter.create(application);
    }

    public void initLogger() {
        // Installs a DevAlarmLogger as the DevMetrics sink, bound to the analytics sink present
        // now, which is null if initAnalytics has not run.
        DevMetrics.setSink(new DevAlarmLogger(getAnalyticsSink()));
    }

    public void initAnalytics() {
        // The factory is kept as well as the tracker it creates, because initConfigStore later
        // registers the factory for config updates; the rest of the app uses analyticsSink.
        this.analyticsTracker = new AnalyticsTrackerFactory(application, new AppsFlyerSettings(application));
        this.analyticsSink = analyticsTracker.createTracker();
    }

    public void initConfigRepo() {
        // Takes the process-wide singleton; buildUtils reads the device id from it, so
        // initTestSessionLauncher and initReportManager depend on this call.
        this.configRepo = NetworkLocationManager.getInstance();
    }

    public void initTracker(Executor threadHelper) {
        // The Executor parameter shadows the threadHelper field, so the tracker is given whatever
        // executor the caller passes, not the HandlerTaskExecutor from initThreadHelper.
        this.trackerClient = new OptOutTracker(application, threadHelper, null, "YOUR_TRACKER_APP_ID");
    }

    public void initBannerAds(SpeedTestController testRunner) {
        // Watches the controller the caller supplies, which need not be this manager's testRunner
        // field.
        this.bannerAdManager = new TestCompletionWatcher(testRunner);
    }

    public void initEngine() {
        // Needs initExecutor first; the location manager is fetched as a singleton and the config
        // store comes from the application, not from this manager's fields.
        this.testEngine = new ConfigurationManager(application,
                getExecutor(),
                NetworkLocationManager.getInstance(),
                application.getConfigStore());
    }

    public ConfigurationManager getTestEngine() {
        return testEngine;
    }

    public void initLoaderHolder() {
        // Captures the loader field's current value, so initLoader must run first or the holder
        // wraps null.
        loaderHolder = new LoaderHolder(loader);
    }

    public void initTestSessionFactory() {
        // Reads the executor, loader holder and analytics sink once here, so initExecutor,
        // initLoaderHolder and initAnalytics must come first.
        testSessionFactory = new ServerManager(getExecutor(),
                getLoaderHolder(),
                analyticsSink,
                new DefaultSettings(),
                new ServerRepository());
    }

    public void initServerSelector() {
        // The trace-route report runs on the shared real-time clock; initTestScheduler,
        // initTestSessionLauncher and createReportBuilder all read serverSelector, so this must
        // precede them.
        serverSelector = new TraceRouteReport(RealtimeClock.getInstance());
    }

    public void initTestScheduler() {
        DefaultSettings settings = new DefaultSettings();
        AnalyticsTracker analytics = getAnalyticsSink();
        // The loader holder is wrapped in a LoopRequest, as in initTestRunner, and joined with
        // serverSelector; the field is typed TraceRouteController while a TraceRouteManager is
        // built.
        testScheduler = new TraceRouteManager(new LoaderHolder.LoopRequest(getLoaderHolder()),
                serverSelector,
                analytics,
                settings);
    }

    public void initTestSessionLauncher() {
        // A new test context and action tracker are built on each call, as in initTestRunner;
        // getTracker yields null if initTracker has not run.
        TestContext testContext = new TestContext(
                application.getApplicationContext(),
                getAnalyticsSink());
        ActionTracker actionTracker = new ActionTracker(getTracker());
        TelephonyMonitor telephonySource = new TelephonyMonitor(application);
        ServiceStateTracker serviceStateTracker = new ServiceStateTracker();
        // The tracker is registered for LISTEN_SERVICE_STATE, so Android reports service-state
        // changes to it from now on; createReportBuilder registers a separate tracker of its own.
        TelephonyManager telephonyManager =
                (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(serviceStateTracker, PhoneStateListener.LISTEN_SERVICE_STATE);
        // buildUtils reads the device id from getConfigRepo(), so this throws NullPointerException
        // unless initConfigRepo has run.
        testSessionLauncher = TestResultSubmitter.create(application,
                getExecutor(),
                testContext,
                actionTracker,
                NetworkLocationManager.getInstance(),
                new DefaultSettings(),
                new ServerRepository(),
                serviceStateTracker,
                telephonySource,
                serverSelector,
                buildUtils());
    }

    /**
     * The config parameter is com.dranenor.speedtestengine.ConfigProvider, a different type from
     * the configStore field's config.ConfigProvider.
     */
    public void initReporting(com.dranenor.speedtestengine.ConfigProvider config, SensorRegistry sensorMonitor) {
        reportBuilder = createReportBuilder(config, sensorMonitor);
    }

    public void initReportSubmitter() {
        // Collector and submitter share one report builder, and the submitter also takes
        // testEngine and registers itself, so initReporting and initEngine must come first.
        reportCollector = new TestEventListenerImpl(reportBuilder);
        reportSubmitter = new ConfigReportListener(reportBuilder, testEngine);
        reportSubmitter.registerListener();
    }

    public void initBackgroundReports() {
        DefaultSettings settings = new DefaultSettings();
        // The schedule config is loaded from the application, and the scheduler starts right after
        // construction with analyticsSink, configStore and reportBuilder as they are at this
        // point.
        BackgroundReportConfig bgrConfig = BackgroundReportConfigLoader.create(application);
        backgroundReportScheduler = new BackgroundReportScheduler(analyticsSink, settings,
                configStore, (new VersionProvider(application)).getAppVersion(), reportBuilder, bgrConfig);
        backgroundReportScheduler.start();
    }

    public void initNetworkMonitor(Context applicationContext) {
        networkMonitor = new NetworkMonitor(applicationContext);
    }

    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    public void initReportManager() {
        // Credentials hold the app version and device id, and the Digester built from them is
        // handed to the queue processor.
        Credentials utils = buildUtils();
        Digester digester = new Digester(utils);
        ReportDaoHolder databaseHelper = getDatabaseHelper();
        NetworkSample reportStore = createReportStore();
        // The same report store backs both the queue and the processor, and the queue also uses
        // the database helper, so initDatabase must come first.
        ReportQueue reportQueue = new ReportQueue(reportStore, databaseHelper);
        ReportQueueProcessor reportQueueProcessor = new ReportQueueProcessor(
                reportStore,
                getHttpClient(),
                getSingleExecutor(),
                digester,
                reportQueue);
        // Both the queue and the factory get the dao holder from initDatabase, and the processor
        // also needs initHttpClient and initSingleExecutor.
        ReportFactory reportFactory = new ReportFactory(getDatabaseHelper());
        reportManager = new ReportManager(reportQueueProcessor, reportQueue, reportFactory);
        // Ties the manager to the single-thread executor; createReportBuilder reads
        // getReportManager, so this must run before initReporting.
        ReportManager.flushOn(reportManager, getSingleExecutor());
    }

    public ActivityTracker getVisibilityMonitor() {
        return visibilityMonitor;
    }

    public SensorRegistry getSensorMonitor() {
        return sensorMonitor;
    }

    public ReportManager getReportManager() {
        return reportManager;
    }

    public void startReporting() {
        // Both the state machine and its visibility input are required; unlike the other guards
        // this throws a plain RuntimeException.
        if (threadHelper == null || visibilityMonitor == null) {
            throw new RuntimeException("Dependencies not initialized");
        }
        ReportStateMachine stateMachine =
                new ReportStateMachine(threadHelper, visibilityMonitor);
        // The state machine is started here, and createReportRegistry sets the registry as its
        // callback afterwards.
        stateMachine.start();
        // getLoader throws IllegalStateException if initLoader has not run; the other arguments
        // are passed as they are, nulls included.
        this.reportRegistry = createReportRegistry(getLoader(),
                getTestEngine(),
                getTestSessionFactory(),
                getTestRunner(),
                getNetworkMonitor(),
                stateMachine);
        // Throws NullPointerException unless initReporting has run, because reportBuilder is still
        // null.
        reportBuilder.setSessionCallbacks(reportRegistry);
    }

    /**
     * Builds the registry on partial-failure settings, the report manager, the single-thread
     * executor and the network monitor, then registers it on all six sources passed in, including
     * the loader's readiness callback.
     */
    @Unguarded
    ReportController createReportRegistry(Loader loader,
            ConfigurationManager configManager,
            ServerManager serverRepository,
            SpeedTestController testRunner,
            NetworkMonitor networkMonitor,
            ReportStateMachine stateMachine) {
        DefaultSettings plainSettings = new DefaultSettings();
        PartialFailedSettings settings = new PartialFailedSettings(plainSettings);

        ReportController reportRegistry = new ReportController(
                settings, getReportManager(), getSingleExecutor(), networkMonitor);
        // The network monitor is both a constructor argument and an event source below.
        configManager.addListener(reportRegistry);
        serverRepository.addListener(reportRegistry);
        testRunner.addObserver(reportRegistry);
        networkMonitor.addListener(reportRegistry);
        stateMachine.setCallback(reportRegistry);
        loader.whenReady(reportRegistry);
        return reportRegistry;
    }

    private NetworkSample createReportStore() {
        DefaultSettings plainSettings = new DefaultSettings();
        PartialFailedSettings partialFailedSettings = new PartialFailedSettings(plainSettings);
        // A new store is loaded from fresh default settings on each call, so the queue and
        // processor in initReportManager share only the instance made there.
        return partialFailedSettings.loadSettings();
    }

    public void initDatabase(SQLiteDatabase database) {
        // initReportManager and createReportBuilder read this holder through getDatabaseHelper, so
        // it must be created before them.
        reportDaoHolder = new ReportDaoHolder(database);
    }

    public void initConfigUpdater(ReportPromptManager promptManager, ConfigProvider configStore) {
        // The updater registers on the store it is given, which need not be this manager's
        // configStore field.
        configUpdater = new ConfigUpdater(promptManager, new DefaultSettings());
        configUpdater.register(configStore);
    }

    public void initTestCoordinator(NetworkLocationManager configRepo,
            SpeedTestController testRunner) {
        // The reporter is built on the given location manager and registered on the given test
        // runner.
        testCoordinator = new DynamicAlgTagReporter(configRepo);
        testCoordinator.register(testRunner);
    }

    public void initAdManager(SpeedTestController testRunner,
            PurchaseManager purchaseManager,
            ConfigProvider configProvider) {
        adManager = new AdController(testRunner, purchaseManager, configProvider);
        // The controller is started right after construction with the runner, purchase manager and
        // config provider passed in.
        adManager.start();
    }

    public void initTestRunner(SpeedTestPresenter listener) {
        TestContext testContext = new TestContext(
                application.getApplicationContext(),
                getAnalyticsSink());
        ActionTracker actionTracker = new ActionTracker(getTracker());
        // The thread helper and test session factory come from the application object; everything
        // else comes from getters, so initTestSessionLauncher, initExecutor, initEngine,
        // initLoaderHolder, initTestScheduler and initReportSubmitter must run first.
        testRunner = new SpeedTestController(application,
                application.getThreadHelper(),
                testContext,
                actionTracker,
                getTestSessionLauncher(),
                getExecutor(),
                getTestEngine(),
                application.getTestSessionFactory(),
                new LoaderHolder.LoopRequest(getLoaderHolder()),
                getTestScheduler(),
                getReportCollector());
        // The presenter must also implement SpeedTestDelegate, or the cast throws
        // ClassCastException.
        testRunner.setListener((SpeedTestDelegate) listener);
        // Attaches this manager's session factory to the config repo and the new runner; it throws
        // NullPointerException unless initTestSessionFactory has run.
        getTestSessionFactory().attach(getConfigRepo(), testRunner);
    }

    public void initHttpClient(Context applicationContext) {
        // As a network interceptor it runs on each request that goes to the network, redirects
        // included, but not on responses served from OkHttp's cache.
        httpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(UserAgentInterceptor.create(applicationContext))
                .build();
    }

    public void initVpnOffer(Context context, PurchaseManager purchaseManager) {
        // The stored flag (false when absent) and the premium state are read once here, and
        // nothing in this code updates the StateFlags afterwards.
        vpnOfferState = new StateFlags(
                SettingsStore.getBoolean(context, "VPNOffer:Boolean", false),
                purchaseManager.isPremium());
    }


    public void initVisibility(Application application) {
        // Created and then initialized with the application; createReportBuilder and
        // startReporting throw while this has not run.
        visibilityMonitor = ActivityTracker.create();
        visibilityMonitor.initialize(application);
    }


    public void initSensors(Context applicationContext, TaskExecutor threadHelper) {
        SensorManager sensorManager = (SensorManager)applicationContext
                .getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);
        sensorMonitor = new SensorRegistry(
                RealtimeClock.getInstance(), threadHelper, sensorManager);
    }

    /**
     * Gathers telephony, power, location and sensor reporters into one ReportBuilderFactory; it
     * reads getReportManager, getDatabaseHelper and singleExecutor, so initReportManager,
     * initDatabase and initSingleExecutor must come first.
     */
    private ReportBuilderFactory createReportBuilder(com.dranenor.speedtestengine.ConfigProvider config,
            SensorRegistry sensorMonitor) {

        DefaultSettings plainSettings = new DefaultSettings();
        TelephonyMonitor telephonySource = new TelephonyMonitor(application);
        ReportRunner reportRunner = new ReportRunner(application,
                getSingleExecutor(),
                getReportManager());
        ServiceStateTracker serviceStateTracker = new ServiceStateTracker();
        TelephonyManager telephonyManager =
                (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        // A second ServiceStateTracker, separate from the one in initTestSessionLauncher, receives
        // service-state updates for the report builder.
        telephonyManager.listen(serviceStateTracker, PhoneStateListener.LISTEN_SERVICE_STATE);
        ReportFactory reportFactory = new ReportFactory(getDatabaseHelper());
        VersionProvider versionProvider = new VersionProvider(application);

        // The check runs after the telephony listener above is registered, so when it throws, that
        // listener stays subscribed.
        if (visibilityMonitor == null) {
            throw new IllegalStateException("Visibility monitor not initialized");
        }

        BatteryReporter batteryReporter = new BatteryReporter();
        PowerManager powerManager =
                (PowerManager)application.getSystemService(Context.POWER_SERVICE);
        // The power report is built on visibilityMonitor together with the power manager and
        // battery reporter.
        PowerReport powerReporter =
                new PowerReport(powerManager, batteryReporter, visibilityMonitor);
        LocationManager locationManager =
                (LocationManager)application.getSystemService(Context.LOCATION_SERVICE);
        LocationReport locationReporter = new LocationReport(locationManager);
        SensorManager sensorManager =
                (SensorManager)application.getSystemService(Context.SENSOR_SERVICE);
        SensorReportBuilderFactory sensorReportBuilderFactory =
                new SensorReportBuilderFactory(sensorManager, sensorMonitor);
        PartialFailedSettings partialFailedSettings =
                new PartialFailedSettings(new DefaultSettings());
        // One resolver combines the passed config with partial-failure settings and is shared by
        // the orientation factory and the sensor builder provider.
        ReportConfigResolver reportConfigResolver =
                new ReportConfigResolver(config, partialFailedSettings);
        OrientationReportBuilder.OrientationReportBuilderFactory orientationReportBuilderFactory =
                new OrientationReportBuilder.OrientationReportBuilderFactory(sensorManager,
                        sensorMonitor,
                        reportConfigResolver);
        SensorBuilderProvider sensorBuilderProvider =
                new SensorBuilderProvider(reportConfigResolver,
                        sensorReportBuilderFactory,
                        orientationReportBuilderFactory);

        // Fields passed here (configRepo, serverSelector, connectivityMonitor, reportRegistry,
        // testSessionFactory) are taken as they are now; any that are still uninitialised go in as
        // null. reportRegistry is handed on by startReporting once it exists.
        ReportBuilderFactory reportBuilderFactory = new ReportBuilderFactory(
                application,
                singleExecutor,
                plainSettings,
                telephonySource,
                reportRunner,
                configRepo,
                serviceStateTracker,
                serverSelector,
                connectivityMonitor,
                reportFactory,
                versionProvider,
                reportRegistry,
                testSessionFactory,
                powerReporter,
                locationReporter,
                sensorBuilderProvider);

        return reportBuilderFactory;
    }

    public void initSingleExecutor() {
        // A single thread runs submitted tasks one at a time in submission order; report
        // processing, flushing and the report runner all use it.
        singleExecutor = Executors.newSingleThreadExecutor();
    }

    public ExecutorService getSingleExecutor() {
        return singleExecutor;
    }

    public ReportDaoHolder getDatabaseHelper() {
        return reportDaoHolder;
    }

    public AdController getAdManager() {
        return adManager;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public BackgroundReportScheduler getBackgroundReportScheduler() {
        return backgroundReportScheduler;
    }

    private Credentials buildUtils() {
        // Reads the app version and the device id on each call, so getConfigRepo() must be set or
        // this throws NullPointerException.
        VersionProvider versionProvider = new VersionProvider(application);

        return new Credentials(
                versionProvider.getAppVersion().getVersion(),
                getConfigRepo().getDeviceId2());
    }

    public ExecutorService getExecutor() {
        return cachedExecutor;
    }

    public ReportPromptManager getPromptManager() {
        return promptManager;
    }

    public PurchaseManager getPurchaseManager() {
        return purchaseManager;
    }

    public AdManager getAdProvider() {
        return adProvider;
    }

    public MessagePromptQueue getPromptRepository() {
        return promptRepository;
    }

    public FontManager getFontManager() {
        return fontManager;
    }

    public SpeedTestView getUiManager() {
        return uiManager;
    }

    public Loader getLoader() {
        // Unlike the other getters, this fails fast with IllegalStateException instead of
        // returning null.
        if (loader == null) {
            throw new IllegalStateException("Loader not initialized");
        }

        return loader;
    }

    public AdStatus getNativeAdManager() {
        return nativeAdManager;
    }

    public DeviceInfo getDeviceInfo() {
        // Created on first call with the real-time clock and reused afterwards, so it needs no
        // init method.
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo(RealtimeClock.getInstance());
        }
        return deviceInfo;
    }

    public ComscoreTracker getComscoreTracker() {
        return comscoreTracker;
    }

    public AppState getAppState() {
        // Created on first call and reused afterwards, like getDeviceInfo.
        if (appState == null) {
            appState = new AppState();
        }
        return appState;
    }

    public NetworkLocationManager getConfigRepo() {
        return configRepo;
    }

    public SpeedTestController getTestRunner() {
        return testRunner;
    }

    public TraceRouteController getTestScheduler() {
        return testScheduler;
    }

    public OptOutTracker getTracker() {
        return trackerClient;
    }

    public ConfigProvider getConfigStore() {
        return configStore;
    }

    public TaskExecutor getThreadHelper() {
        return threadHelper;
    }

    public TestCompletionWatcher getBannerAdManager() {
        return bannerAdManager;
    }

    public EnvironmentReporter getConnectivityMonitor() {
        return connectivityMonitor;
    }

    public AnalyticsTracker getAnalyticsSink() {
        return analyticsSink;
    }

    public LoaderHolder getLoaderHolder() {
        return loaderHolder;
    }

    public ServerManager getTestSessionFactory() {
        return testSessionFactory;
    }

    public TestResultSubmitter getTestSessionLauncher() {
        return testSessionLauncher;
    }

    public StateFlags getVpnOfferState() {
        return vpnOfferState;
    }

    public TestEventListener getReportCollector() {
        return reportCollector;
    }

    public AdRequestDecorator createGoogleNativeAdProvider() {
        // Builds a new decorator on each call from the config repo, test runner, config store and
        // ad controller as they are at that moment.
        return new DfpAdRequestDecorator(application,
                getConfigRepo(),
                getTestRunner(),
                getConfigStore(),
                getAdManager());
    }
}
