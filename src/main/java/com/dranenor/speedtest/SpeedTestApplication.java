/*
 * Android Application subclass that starts the app's services and then acts as the central lookup
 * for them. onCreate publishes the static instance and runs initDelegates, which creates an
 * AppComponentManager (or a subclass named in a string resource) and calls its init methods in a
 * fixed order; later steps read components built by earlier ones. Most getters just forward to
 * that delegate, and get(String) maps a few string keys to delegate components. The speed unit is
 * stored through SettingsStore, and a lifecycle tracker reports app open and close to analytics.
 */
package com.dranenor.speedtest;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import bolts.Task;

import com.dranenor.bolts.UnobservedExceptionLogger;
import com.dranenor.delegates.LogDelegate;
import com.dranenor.framework.ServiceLocator;
import com.dranenor.framework.ServiceLocatorProvider;
import com.dranenor.framework.TaskExecutor;
import com.dranenor.framework.Unguarded;
import com.dranenor.speedtest.ads.AdController;
import com.dranenor.speedtest.ads.AdManager;
import com.dranenor.speedtest.app.ActivityTracker;
import com.dranenor.speedtest.app.AppComponentManager;
import com.dranenor.speedtest.app.AppComponentProvider;
import com.dranenor.speedtest.app.AppState;
import com.dranenor.speedtest.app.ComscoreTracker;
import com.dranenor.speedtest.app.DeviceInfo;
import com.dranenor.speedtest.app.Loader;
import com.dranenor.speedtest.bannerad.TestCompletionWatcher;
import com.dranenor.speedtest.nativead.AdStatus;
import com.dranenor.speedtest.nativead.google.AdRequestDecorator;
import com.dranenor.speedtest.purchase.PurchaseManager;
import com.dranenor.speedtest.softfacade.SpeedTestPresenter;
import com.dranenor.speedtest.softfacade.util.ResultSharer;
import com.dranenor.speedtest.ui.SpeedTestView;
import com.dranenor.speedtest.userprompt.MessagePromptQueue;
import com.dranenor.speedtest.userprompt.ReportPromptManager;
import com.dranenor.speedtest.view.FontManager;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.analytics.InstallInfoReporter;
import com.dranenor.speedtestengine.EnvironmentReporter;
import com.dranenor.speedtestengine.NetworkLocationManager;
import com.dranenor.speedtestengine.ReportDaoHolder;
import com.dranenor.speedtestengine.ServerManager;
import com.dranenor.speedtestengine.ServerRepository;
import com.dranenor.speedtestengine.SettingsStore;
import com.dranenor.speedtestengine.SpeedTestController;
import com.dranenor.speedtestengine.SpeedTestDatabase;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.StageObserver;
import com.dranenor.speedtestengine.config.ConfigProvider;
import com.weldelio.zdbbmobiletracker.OptOutTracker;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.zwanoo.android.speedtesu.R;

public class SpeedTestApplication extends Application
	implements ServiceLocator, ServiceLocatorProvider.ServiceLocatorSource, AppComponentProvider
{
	public static final float SCALE_DEFAULT = 1.0f;
	public static final float SCALE_STEP = 0.01f;
	public static final boolean DEBUG_FLAG = false;
	public static final boolean ENABLED_FLAG = true;
	public static final boolean DISABLED_FLAG = false;

	@Deprecated
	public static volatile SpeedTestApplication instance = null;
	/**
	 * Built in initServices from the prompt manager and returned by getUtilHelper.
	 */
	private ResultSharer unitConverter;
	/**
	 * Created in initDelegates, passed to initTestRunner and then registered as a stage observer
	 * on the test runner.
	 */
	private SpeedTestPresenter softFacade;
	/**
	 * Also registered as an observer on the test runner; returned by getAppModule.
	 */
	private ActivityTracker appModule;

	// Created in createDelegate(), optionally from the class named in R.string.klass_app_delegate
	private volatile AppComponentManager appDelegate;

	/**
	 * Created in initServices; a no-argument Handler binds to the calling thread's Looper, and
	 * onCreate runs on the main thread, so posts to it run on the UI thread.
	 */
	private MainHandler mainHandler = null;

	/**
	 * Built on the first call of getDelegateCache and reused after that.
	 */
	private LogDelegate delegateCache = null;
	/**
	 * Shorter screen side in pixels; 320 until readDisplayMetrics runs during initServices.
	 */
	private int displayWidth = 320;
	/**
	 * Display density factor; 1 until readDisplayMetrics runs.
	 */
	private float density = 1f;
	/**
	 * Value stored by setOrientation and returned by getOrientation; -1 until it is set.
	 */
	private int pendingValue = -1;

	public static AppComponentProvider getAppOf(Activity activity)
	{
		// Throws ClassCastException if the activity's Application does not implement
		// AppComponentProvider.
		return (AppComponentProvider) activity.getApplication();
	}

	public static AppComponentProvider getAppOf(Context context)
	{
		// Activities go through their own getApplication; any other context is cast through
		// getApplicationContext.
		if (context instanceof Activity) {
			return getAppOf((Activity)context);
		} else {
			return (AppComponentProvider)context.getApplicationContext();
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Published before initDelegates so code run during startup can already reach the
		// application through instance.
		instance = this;

		// Runs an empty background task once at startup
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute();

		initDelegates();

		// Lifecycle callbacks need API 14; registering after initDelegates means the analytics
		// sink already exists.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(appDelegate.getAnalyticsSink()));
		}
	}

	private void initServices()
	{
		mainHandler = new MainHandler();

		NetworkLocationManager locationManager = NetworkLocationManager.getInstance();
		locationManager.init(getApplicationContext());
		locationManager.setGpsUpdateLimit(5);
		locationManager.setScale(density);

		readDisplayMetrics();

		unitConverter = new ResultSharer(getPromptManager());
		// A default of -1 marks a unit that was never stored; in that case Mbps is written, so
		// later reads find a stored value.
		int unitIndex = SettingsStore.getInt(getApplicationContext(), KEY_SPEED_UNIT_INDEX, -1);
		if (unitIndex == -1) {
			instance.setSpeedUnit(SpeedUnit.Mbps);
		}
	}

	/**
	 * Order matters: each init call may read what earlier ones built, e.g. initTracker takes the
	 * executor from initExecutor, and initReporting takes the engine and sensor monitor created
	 * just before it.
	 */
	private void initDelegates()
	{
		// Must run first, because every later line reads appDelegate.
		createDelegate();

		appDelegate.initAnalytics();
		// The analytics sink passed here comes from initAnalytics on the line above.
		appDelegate.initPrompts(getAnalyticsSink());

		// Setup Crashlytics
		io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());

		appDelegate.initLogger();
		Task.setUnobservedExceptionHandler(new UnobservedExceptionLogger());
		// initServices passes getPromptManager() from the delegate to ResultSharer, so it runs
		// after initPrompts.
		initServices();

		appDelegate.initExecutor();
		appDelegate.initThreadHelper();
		appDelegate.initSingleExecutor();
		appDelegate.initConfigRepo();
		appDelegate.initConfigStore();
		// Needs the config repo and analytics sink, both set up by the calls above.
		startAnalytics();
		appDelegate.initComscore(this);
		appDelegate.initTracker(appDelegate.getExecutor());
		appModule = new ActivityTracker();

		appDelegate.initVisibility(this);
		appDelegate.initHttpClient(this);

		softFacade = new SpeedTestPresenter();
		appDelegate.initPurchaseManager();

		appDelegate.initFonts();
		appDelegate.initUi();
		final SpeedTestView speedTestView = appDelegate.getUiManager();

		speedTestView.showResult(new ServerRepository());
		appDelegate.initLoader();
		// The loader is started as soon as it is created, before initLoaderHolder runs.
		appDelegate.getLoader().start();
		appDelegate.initLoaderHolder();

		appDelegate.initConnectivity();
		appDelegate.initTestSessionFactory();
		appDelegate.initServerSelector();

		appDelegate.initTestSessionLauncher();
		appDelegate.initDatabase(SpeedTestDatabase.getWritableDatabase());
		appDelegate.initReportManager();

		appDelegate.initTestScheduler();

		appDelegate.initEngine();
		appDelegate.initSensors(getApplicationContext(), appDelegate.getThreadHelper());

		// Takes the engine and sensor monitor created by the two calls just before it.
		appDelegate.initReporting(appDelegate.getTestEngine(), appDelegate.getSensorMonitor());
		appDelegate.initBackgroundReports();
		appDelegate.initReportSubmitter();


		appDelegate.initAds();
		// The runner is built with softFacade; then both softFacade and appModule subscribe to its
		// stage events.
		appDelegate.initTestRunner(softFacade);
		appDelegate.getTestRunner().addObserver((StageObserver) softFacade);
		appDelegate.getTestRunner().addObserver(appModule);
		appDelegate.initNativeAds();
		appDelegate.initBannerAds(appDelegate.getTestRunner());
		appDelegate.initNetworkMonitor(this.getApplicationContext());
		appDelegate.startReporting();
		appDelegate.initConfigUpdater(appDelegate.getPromptManager(), appDelegate.getConfigStore());
		appDelegate.initTestCoordinator(appDelegate.getConfigRepo(), appDelegate.getTestRunner());

		// Depends on the test runner, purchase manager and config store, so it comes after all
		// three are initialized.
		appDelegate.initAdManager(appDelegate.getTestRunner(), appDelegate.getPurchaseManager(), appDelegate.getConfigStore());
		appDelegate.initVpnOffer(getBaseContext(),getPurchaseManager());
		// After 2000 ms the view fetched above is refreshed on the main thread through
		// mainHandler.
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				speedTestView.refresh();
			}
		}, 2000);

		org.droidparts.Injector.setUp(getApplicationContext());
	}

	private void startAnalytics()
	{
		new InstallInfoReporter(this, appDelegate.getConfigRepo(), appDelegate.getAnalyticsSink())
				.reportDeviceInfo();
	}

	/**
	 * An empty klass_app_delegate string selects the default AppComponentManager. Otherwise the
	 * named class is loaded by reflection, and each reflection failure is wrapped in a
	 * RuntimeException, which aborts startup from onCreate.
	 */
	private void createDelegate()
	{
		final String delegateClassName = getString(R.string.klass_app_delegate);
		if (TextUtils.isEmpty(delegateClassName)) {
			appDelegate = new AppComponentManager(this);
			return;
		}

		try {
			Class klass = Class.forName(delegateClassName);
			// getConstructor only finds a public constructor whose single parameter type is
			// exactly SpeedTestApplication.
			Constructor c = klass.getConstructor(new Class<?>[]{SpeedTestApplication.class});
			// Throws ClassCastException if the loaded class is not an AppComponentManager.
			appDelegate = (AppComponentManager) c.newInstance(this);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Failed to find application delegate", e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("Incorrect constructor signature", e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException("Failed to instantiate", e);
		} catch (InstantiationException e) {
			throw new RuntimeException("Failed to instantiate", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Failed to instantiate", e);
		}
	}

	/**
	 * Stores the density and the smaller of width and height, so displayWidth is the same in
	 * portrait and landscape; e.g. 1080x1920 or 1920x1080 both give 1080.
	 */
	public void readDisplayMetrics()
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;
		displayWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	@Override
	public SpeedTestController getTestRunner()
	{
		return appDelegate.getTestRunner();
	}

	public SpeedTestPresenter getSoftFacade()
	{
		return softFacade;
	}

	public ActivityTracker getAppModule()
	{
		return appModule;
	}

	/**
	 * These methods notationally hide the delegation from the application to the physical delegate
	 */
	@Override
	public DeviceInfo getDeviceInfo()
	{
		return appDelegate.getDeviceInfo();
	}

	@Override
	public ComscoreTracker getComscoreTracker()
	{
		return appDelegate.getComscoreTracker();
	}

	@Override
	public AppState getAppState()
	{
		return appDelegate.getAppState();
	}

	@Override
	public TestCompletionWatcher getBannerAdManager()
	{
		return appDelegate.getBannerAdManager();
	}

	@Override
	public EnvironmentReporter getConnectivityMonitor()
	{
		return appDelegate.getConnectivityMonitor();
	}

	@Override
	public AdManager getAdProvider()
	{
		return appDelegate.getAdProvider();
	}

	@Override
	public AdRequestDecorator getGoogleNativeAdProvider()
	{
		// Unlike the other getters, this calls the delegate's create method on every call instead
		// of returning a stored component.
		return appDelegate.createGoogleNativeAdProvider();
	}

	@Override
	public OptOutTracker getTracker()
	{
		return appDelegate.getTracker();
	}

	@Override
	public ConfigProvider getConfigStore()
	{
		return appDelegate.getConfigStore();
	}

	@Override
	public NetworkLocationManager getConfigRepo()
	{
		return appDelegate.getConfigRepo();
	}

	public LogDelegate getDelegateCache()
	{
		// Lazy creation with no locking; the first caller builds the AndroidLogDelegate.
		if (delegateCache == null) {
			delegateCache = new LogDelegate.AndroidLogDelegate();
		}
		return delegateCache;
	}

	/**
	 * Retrieves the shorter side of the display
	 *
	 * @return shorter display dimension in pixels
	 */
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public ReportPromptManager getUserPrompt()
	{
		// Returns the same delegate component as getPromptManager.
		return appDelegate.getPromptManager();
	}

	@Override
	public ExecutorService getDefaultExecutor()
	{
		// The executor from initExecutor, while getExecutor returns the single executor from
		// initSingleExecutor.
		return appDelegate.getExecutor();
	}

	@Override
	public ReportPromptManager getPromptManager()
	{
		return appDelegate.getPromptManager();
	}

	@Override
	public MessagePromptQueue getPromptRepository()
	{
		return appDelegate.getPromptRepository();
	}

	@Override
	public PurchaseManager getPurchaseManager()
	{
		return appDelegate.getPurchaseManager();
	}

	@Override
	public AdStatus getNativeAdManager()
	{
		return appDelegate.getNativeAdManager();
	}

	@Override
	public FontManager getFontManager()
	{
		return appDelegate.getFontManager();
	}

	@Override
	public SpeedTestView getUiManager()
	{
		return appDelegate.getUiManager();
	}

	@Override
	public Loader getLoader()
	{
		return appDelegate.getLoader();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(String key)
	{
		// Only these five keys are known; any other key, including null, gives null. Because the
		// cast is unchecked, a wrong T only fails where the caller uses the result.
		if ("serviceRegister.FontManager".equals(key)) {
			return (T)appDelegate.getFontManager();
		} else if ("serviceRegister.VpnOfferManager".equals(key)) {
			return (T)appDelegate.getVpnOfferState();
		}else if ("serviceRegister.BGReportManager".equals(key)) {
			return (T)appDelegate.getBackgroundReportScheduler();
		} else if ("serviceRegister.AppVisibilityMonitor".equals(key)) {
			return (T)appDelegate.getVisibilityMonitor();
		} else if ("serviceRegister.SensorListenerManager".equals(key)) {
			return (T)appDelegate.getSensorMonitor();
		}

		return null;
	}

	@Override
	public ServiceLocator getLocator()
	{
		// The application is its own ServiceLocator, so get(String) above answers lookups.
		return this;
	}

	@Override
	public AnalyticsTracker getAnalyticsSink()
	{
		return appDelegate.getAnalyticsSink();
	}

	@Override
	public ServerManager getTestSessionFactory()
	{
		return appDelegate.getTestSessionFactory();
	}

	@Override
	public ExecutorService getExecutor()
	{
		return appDelegate.getSingleExecutor();
	}

	@Override
	public ReportDaoHolder getDatabaseHelper()
	{
		return appDelegate.getDatabaseHelper();
	}

	@Override
	public TaskExecutor getThreadHelper()
	{
		return appDelegate.getThreadHelper();
	}

	@Override
	public AdController getAdManager()
	{
		return appDelegate.getAdManager();
	}

	public static Handler getHandler()
	{
		// Null before onCreate sets instance, and also until initServices creates mainHandler.
		return (instance != null) ? instance.mainHandler : null;
	}

	public ResultSharer getUtilHelper()
	{
		return unitConverter;
	}

	private final static String KEY_SPEED_UNIT_INDEX = "speedUnitIndex";

	public SpeedUnit getSpeedUnit()
	{
		// If nothing is stored yet, the index of Mbps is used as the default.
		return SpeedUnit.fromIndex(SettingsStore.getInt(getApplicationContext(),
				KEY_SPEED_UNIT_INDEX,
				SpeedUnit.Mbps.toIndex()));
	}

	public void setSpeedUnit(SpeedUnit unit)
	{
		SettingsStore.putInt(getApplicationContext(), KEY_SPEED_UNIT_INDEX, unit
				.toIndex());
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Not an Activity override: callers forward results here, and the purchase manager's
		// boolean tells whether it handled the request.
		return appDelegate.getPurchaseManager().handleActivityResult(requestCode, resultCode, data);
	}

	public boolean isPurchased()
	{
		return appDelegate.getPurchaseManager().isPremium();
	}

	@Override
	public void registerListener(final Listener listener)
	{
		// Each change reported by the ad provider calls the listener's onDone through the wrapper.
		AdManager.AdListener2 cb = new AdListenerWrapper(listener);
		appDelegate.getAdProvider().addListener(cb);
	}

	public interface Listener
	{
		void onDone();
	}

	public static void setTopMargin(int topMargin, View view, boolean forceReq)
	{
		// Only MarginLayoutParams receive the margin; with no params or another type nothing
		// changes.
		boolean foundCorrectLayout = false;
		if (view.getLayoutParams() != null) {
			if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = topMargin;
				foundCorrectLayout = true;
			}
		}

		// A relayout is requested only when the margin was actually set and forceReq is true.
		if (foundCorrectLayout && forceReq) {
			view.requestLayout();
		}
	}

	public int getOrientation()
	{
		return pendingValue;
	}

	public void setOrientation(int value)
	{
		pendingValue = value;
	}

	//-----------------------------------------------------------------------------------------------
	// Guarded Accessors & Dispatch Methods
	//-----------------------------------------------------------------------------------------------

	@Unguarded
	AppComponentManager getDelegate()
	{
		// Package-private access to the delegate created in createDelegate.
		return appDelegate;
	}

	//-----------------------------------------------------------------------------------------------
	// Utility Functions
	//-----------------------------------------------------------------------------------------------

	public static void recycleBitmap(Bitmap b, boolean calcGc)
	{
		// Null or already recycled bitmaps make this return at once, so calling it twice does
		// nothing the second time.
		if (b == null || b.isRecycled()) {
			return;
		}
		b.recycle();
		// A garbage collection is only requested, through System.gc, when calcGc is true.
		if (calcGc) {
			System.gc();
		}
	}

	public static int dpToPx(float value)
	{
		// Reads the current metrics through instance rather than the stored density field.
		Resources resources = SpeedTestApplication.instance.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		// With density below 1, 1 dp would truncate to 0 (e.g. 0.75 * 1), so that case returns 1.
		if (value == 1 && metrics.density < 1.0f) {
			return 1;
		}

		// Truncates toward zero; e.g. 10 dp at density 1.5 gives 15, and 3 dp at 1.5 gives 4.
		return (int) (metrics.density * value);
	}

	//-----------------------------------------------------------------------------------------------
	// Support Classes
	//-----------------------------------------------------------------------------------------------

	private class MainHandler extends Handler
	{
	}

	/**
	 * Adapts a Listener to the ad provider's callback; a null listener is accepted and ignored in
	 * onChanged.
	 */
	private static class AdListenerWrapper implements AdManager.AdListener2
	{

		final Listener listener;

		public AdListenerWrapper(Listener listener)
		{
			this.listener = listener;
		}

		@Override
		public void onChanged()
		{
			if (listener != null) {
				listener.onDone();
			}
		}
	}

	@TargetApi(14)
	private final static class ActivityLifecycleTracker implements ActivityLifecycleCallbacks
	{
		private final AtomicInteger startedCount = new AtomicInteger();
		private final AnalyticsTracker analytics;

		public ActivityLifecycleTracker(AnalyticsTracker tracker)
		{
			this.analytics = tracker;
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

		@Override
		public void onActivityStarted(Activity activity)
		{
			// First started activity begins a new app session
			if (startedCount.incrementAndGet() == 1) {
				final String id = UUID.randomUUID().toString();
				analytics.setAttribute(AnalyticsTracker.Attribute.SESSION_ID, id);
				// Each new session starts its result count at "0".
				analytics.setAttribute(AnalyticsTracker.Attribute.TEST_RESULT_COUNT, "0");

				analytics.trackEvent(AnalyticsTracker.Event.OPEN_APP);
			}
		}

		@Override
		public void onActivityResumed(Activity activity) {}

		@Override
		public void onActivityPaused(Activity activity) {}

		@Override
		public void onActivityStopped(Activity activity)
		{
			// Reaching 0 means no activity is started; the next start then creates a new session
			// id.
			if (startedCount.decrementAndGet() == 0) {
				analytics.trackEvent(AnalyticsTracker.Event.CLOSE_APP);
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

		@Override
		public void onActivityDestroyed(Activity activity) {}
	}
}
