/*
 * Drives a single ad-free purchase through an in-app billing helper and keeps a cached premium
 * flag in a PurchaseStore. initialize marks an inventory query as pending and sets up a
 * BillingHelper. Setup, inventory and purchase callbacks, as well as resume, lead into
 * maybeProceed, which rebuilds a released helper, waits while a request is in flight, and
 * otherwise advances. A purchase moves a PurchaseFlow through a pre-purchase inventory query, the
 * launch and the finish, and listeners are notified at visible changes. Config events pick the SKU
 * and the disable flag, and analytics go through PurchaseAnalytics.
 */
package com.dranenor.speedtest.purchase.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dranenor.framework.Listener;
import com.dranenor.speedtest.app.PurchaseReleaser;
import com.dranenor.speedtest.purchase.PurchaseException;
import com.dranenor.speedtest.purchase.PurchaseListener;
import com.dranenor.speedtest.purchase.PurchaseManager;
import com.dranenor.speedtest.purchase.google.util.BillingHelper;
import com.dranenor.speedtest.purchase.google.util.BillingResult;
import com.dranenor.speedtest.purchase.google.util.Inventory;
import com.dranenor.speedtest.purchase.google.util.Purchase;
import com.dranenor.speedtest.purchase.google.util.SkuDetails;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.logger.Logger;
import com.dranenor.speedtestengine.config.ConfigProvider;
import com.dranenor.speedtestengine.config.ConnectionMode;

import org.zwanoo.android.speedtesu.R;

import java.lang.reflect.Field;
import java.util.Locale;

public class GooglePurchaseManager implements PurchaseManager, BillingHelper.QueryInventoryListener,
        BillingHelper.SetupListener, BillingHelper.PurchaseFinishedListener {

    private static final String TAG = "GooglePurchaseManager";

    private static final int REQUEST_CODE = 10001;

    private static final String AD_FREE_SKU = "feature.ad_free";
    private static final String AD_FREE_SUB_YEARLY_SKU = "feature.ad_free.sub_yr";

    private final PurchaseReleaser listeners = new PurchaseReleaser();
	private final Context context;
	/**
	 * Non-null from startPurchase until the purchase finishes, an inventory query fails or the
	 * helper is released; while it exists, maybeProceed has work to do.
	 */
	private PurchaseFlow flow;
	/**
	 * Held only between startPurchase and launchPurchase, which takes the activity and clears this
	 * field.
	 */
	private Activity activity;
    /**
     * The helper that launched the last purchase; handleActivityResult forwards results only while
     * the current helper is this same object.
     */
    private BillingHelper activeHelper;

	private BillingHelper helper;
	/**
	 * Identifies the current helper's release callback; a release reported through an older
	 * callback object is ignored.
	 */
	private BillingHelper.OnReleaseListener helperReleaseCallback;

	private boolean initialized = false;
    /**
     * Becomes true at the first setup callback that finds a live helper, whether setup succeeded
     * or failed. It gates startPurchase and stops onSetupFinished from rebuilding the helper.
     */
    private boolean setupComplete = false;
    private boolean helperReady = false;
    private boolean purchaseSupported = false;
    /**
     * True while an inventory query or a purchase launch waits for its callback; maybeProceed does
     * nothing meanwhile, so only one request is outstanding at a time.
     */
    private boolean purchaseInFlight = false;

    private boolean premium = false;
    private boolean adFreeDisabled = false;
    private String currentSku = AD_FREE_SKU;

    /**
     * UNSET until the store is read, CACHED after that read, and VERIFIED once setPremium has
     * applied a queried or purchased result.
     */
    private PremiumState premiumState = PremiumState.UNSET;
    /**
     * Set by initialize and cleared only by a successful inventory query, so a failed query leaves
     * it pending for a later maybeProceed.
     */
    private boolean queryPending = false;

    private final ConfigProvider config;

    /**
     * Registered in initialize; every config event re-reads both the disable flag and the SKU.
     */
    private Listener<ConfigProvider> configListener = new Listener<ConfigProvider>() {

        @Override
        public void onEvent(ConfigProvider configProvider) {
            updateAdFreeDisabled();
            updateSku();
        }
    };

	private final PurchaseStore store;

	private final PurchaseAnalytics analytics;
	
	public GooglePurchaseManager(Context context,
                                 Logger logger,
                                 AnalyticsTracker analytics,
                                 PurchaseStore store,
                                 ConfigProvider config) {
        this.context = context;
        this.analytics = new PurchaseAnalytics(analytics, logger);
		this.store = store;
        this.config = config;
	}

    @Override
    public void addListener(PurchaseListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public boolean removeListener(PurchaseListener listener) {
        return listeners.removeListener(listener);
    }

	@Override
	public void initialize() {
		// A second call throws, so the config listener and the helper are each set up only once.
		if (initialized) {
			throw new IllegalStateException("Initialize already called");
		}
		initialized = true;

        // Always check inventory before purchase
        queryPending = true;

        // Listen for changes to SKU
        config.addErrorListener(configListener);

        // For the initial setup
        updateAdFreeDisabled();
        updateSku();

        // Set up the in-app purchase helper
        setUpHelper();
	}

    private void setUpHelper() {
        if (helper != null) {
            throw new IllegalStateException("Already have helper");
        }

        // Set up the in-app purchase helper announcing readiness via "this"
        // along with a release callback.
        helper = createHelper();
        // Inside onReleased, this is the anonymous listener itself, which onHelperReleased
        // compares with helperReleaseCallback.
        helperReleaseCallback = new BillingHelper.OnReleaseListener() {
            @Override
            public void onReleased() {
                onHelperReleased(this);
            }
        };
        // The setup outcome arrives in onSetupFinished.
        helper.startSetup(this, helperReleaseCallback);
    }

    @Override
    public void onPause(Activity activity) {
        if (flow != null) {
            // pause sets a flow that has not launched back to IDLE, so advance skips it until
            // resume calls begin again.
            flow.pause();
        }
    }

    @Override
    public void onResume(Activity activity) {
        if (flow != null) {
            flow.resume();

            // In case the helper was released
            maybeProceed();
        }
    }

	@Override
	public void startPurchase(Activity activity) {
        // Setup must have reported at least once before support is checked, and each check throws
        // a different exception.
        if (!setupComplete) {
            throw new PurchaseException("Purchase system not initialed");
        }

        if (!isPurchaseSupported()) {
            throw new UnsupportedOperationException("Purchase not supported");
        }

        // A premium user, or a caller whose flow is already running, gets no new flow, so repeated
        // requests are ignored.
        if (!isPremium() && flow == null) {
            analytics.logPurchaseStart();
            this.activity = activity;
            flow = new PurchaseFlow();
            // begin picks INITIALIZING when the helper is already ready, and PENDING otherwise
            // until onSetupFinished calls tryMarkReady.
            flow.begin();
            notifyListeners();
			maybeProceed();
		}
	}

	/**
	 * Returns false without touching the helper when there is no helper or the current helper did
	 * not launch the purchase.
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Use the currently active helper
	    return helper != null && helper == activeHelper ?
                    helper.handleActivityResult(requestCode, resultCode, data) : false;
	}

	@Override
	public boolean isPremium() {
        // The store is read only on the first call; later calls return the cached or verified
        // value.
        if (premiumState == PremiumState.UNSET) {
            premium = store.isAdFree();
            premiumState = PremiumState.CACHED;
        }

		return premium;
	}

    @Override
    public boolean isPurchaseSupported() {
        // Both must hold: a setup has succeeded and adFreeDisabled is false.
        return purchaseSupported && !adFreeDisabled;
    }

	@Override
	public PurchaseState getState() {
		// No flow or PURCHASED maps to IDLE, PURCHASING maps to IN_PROGRESS, and IDLE, PENDING,
		// INITIALIZING and LAUNCH_PENDING all show as PREPARING.
		return (flow == null) ? PurchaseState.IDLE
                              : (flow.getState() == PurchaseFlow.PURCHASED) ? PurchaseState.IDLE
                                         : (flow.getState() == PurchaseFlow.PURCHASING) ?
                                            PurchaseState.IN_PROGRESS : PurchaseState.PREPARING;
	}

	/**
	 * Called when helper setup completes. The helper may have been released in
	 * the meantime, in which case a new one is set up if setup never completed.
	 *
	 * @see BillingHelper.SetupListener#onSetupFinished(BillingResult)
	 */
	@Override
	public void onSetupFinished(BillingResult result) {
		// The helper was released while setup ran; a replacement is set up here only if no setup
		// has reported yet, and otherwise maybeProceed rebuilds one when work appears.
		if (helper == null) {
			Log.i(TAG, "Setup completed, but helper released");
			if (!setupComplete) {
				// Get the new one ready
				setUpHelper();
			}
			return;
		}

        setupComplete = true;
        // Set even when setup failed, but releaseHelper below clears helperReady again.
        helperReady = true;

        if (!result.isSuccess()) {
            Log.e(TAG, "Problem setting up in-app billing: " + result);
            analytics.logSetupFailed(result);
            // A failed setup disposes the helper and ends any flow, notifying listeners if a flow
            // existed.
            releaseHelper();
        } else {
            purchaseSupported = true;
            // A flow started before the helper was ready moves from PENDING to INITIALIZING here,
            // and listeners are told.
            if (flow != null && flow.tryMarkReady()) {
                notifyListeners();
            }
            maybeProceed();
        }
	}

	/**
	 * Result of a query asynchronously returned after the query has completed. At this point
	 * we will know if the user has already purchased the premium account and if so we
     * need to update the UI appropriately.
	 *
	 * @see BillingHelper.QueryInventoryListener#onInventoryReceived(BillingResult, Inventory)
	 */
	@Override
	public void onInventoryReceived(BillingResult result, Inventory inventory) {
        // Cleared first so the maybeProceed at the end can issue the next request.
        purchaseInFlight = false;
        if (result.isFailure()) {
            Log.e(TAG, "Failed to query inventory: " + result);
            // A failed query drops any running flow; queryPending stays set.
            PurchaseFlow flow = this.flow;
            this.flow = null;
            if (flow != null) {
                notifyListeners();
            }
        } else {
            PremiumState prevState = premiumState;
            // isPremium is read before setPremium so a change can be detected; if the state was
            // still UNSET this read loads the store, which prevState records.
            boolean was = isPremium();
            setPremium(ownsAdFree(inventory));
            queryPending = false;
            boolean changed = was != isPremium();

            if (changed) {
                analytics.logPremiumQuery(prevState, was, isPremium());
            }

            // Order does matter here
            if (flow != null && flow.completeQuery()) {
                changed = true;
            }

            Log.d(TAG, "User is " + (isPremium() ? "PREMIUM" : "NOT PREMIUM"));

            if (changed) {
                notifyListeners();
            }

            if (inventory != null) {
                // Records the price of the current SKU when the inventory carries its details.
                analytics.logRevenue(inventory.getSkuDetails(currentSku));
            }

            // Inside a flow that is now LAUNCH_PENDING, this call launches the purchase.
            maybeProceed();
        }
	}

	/**
     * Callback that notifies us that our purchase is complete.
     *
	 * @see BillingHelper.PurchaseFinishedListener#onPurchaseFinished(BillingResult, Purchase)
	 */
	@Override
	public void onPurchaseFinished(BillingResult result, Purchase purchase) {
		Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

        purchaseInFlight = false;
		PurchaseFlow flow = this.flow;
		// The flow ends here whatever the result, so a failed purchase can be retried with a new
		// startPurchase.
		this.flow = null;

		if (flow != null) {
            flow.completePurchase();
		}

		if (result.isSuccess()) {
			analytics.logPurchaseOk();
            // Either SKU grants premium, whichever one currentSku names.
            if (purchase.getSku().equals(AD_FREE_SKU) ||
                    purchase.getSku().equals(AD_FREE_SUB_YEARLY_SKU)) {
                Log.d(TAG, "Purchase is premiumAccount upgrade. Congratulating user.");
                setPremium(true);
            }
		} else {
            analytics.logPurchaseFail(result);
			Log.d(TAG, "Result failure.");
		}

        notifyListeners();

		maybeProceed();
	}

	/**
	 * Called when the helper announces it has been released. Callbacks from
	 * helpers that are no longer current are ignored.
	 */
	protected void onHelperReleased(BillingHelper.OnReleaseListener callback) {
		if (callback == helperReleaseCallback) {
			releaseHelper();
		}
	}

	/**
	 * Cleanup after being told to release our helper.
	 */
	private void releaseHelper() {
		// Fields are reset before dispose and before listeners are notified, so getState already
		// reports IDLE when they are called.
		BillingHelper helper = this.helper;
		PurchaseFlow flow = this.flow;

        helperReleaseCallback = null;
		helperReady = false;
		this.helper = null;
        purchaseInFlight = false;
		this.flow = null;

		helper.dispose();

        if (flow != null) {
            // A launched flow is marked PURCHASED before it is dropped; listeners are notified
            // only if a flow existed.
            flow.completePurchase();
            notifyListeners();
        }

	}

	protected BillingHelper.OnReleaseListener getHelperCallback() {
		return helperReleaseCallback;
	}

    protected PurchaseFlow getFlow() {
        return flow;
    }

    protected Listener<ConfigProvider> getConfigListener() {
        return configListener;
    }

    protected String getSku() {
        return currentSku;
    }

    /**
     * Called when anything changes, like when the helper becomes available
     * or un-available.
     */
	private void maybeProceed() {
        // Nothing happens unless an inventory query is pending or a flow exists, so a released
        // helper is rebuilt only when needed.
        if (!needsWork()) {
            return;
        }

        if (helper == null) {
            // Rebuild the helper if released and more work to do
            setUpHelper();
            return;
        }

        if (!helperReady || purchaseInFlight) {
            // Will be called later when re-ready or not in flight.
            return;
        }

        advance();
	}

    private boolean needsWork() {
        return queryPending || flow != null;
    }

	protected boolean isHelperReady() {
		return helperReady;
	}
	
	private void advance() {
        // Priority goes to a flow's pre-purchase query, then its launch, then a standalone pending
        // query. Example: after startPurchase with a ready helper the flow is INITIALIZING, so a
        // query runs; its result moves the flow to LAUNCH_PENDING, and the next pass launches.
        if (flow != null && flow.isReadyToPurchase()) {
            queryInventory();
        } else if (flow != null && flow.isLaunchPending()) {
            launchPurchase();
        } else if (queryPending) {
            queryInventory();
        }
	}

    /**
     * Launch the purchase for the current SKU. The result arrives later in
     * onPurchaseFinished.
     */
	private void launchPurchase() {
		// The activity is taken and the field cleared, so the manager does not keep it after the
		// launch.
		Activity activity = this.activity;
		this.activity = null;
        purchaseInFlight = true;
        // Remembers which helper will receive the activity result.
        activeHelper = helper;
        flow.markLaunched();

        // The one-time SKU uses the in-app purchase flow; any other SKU, here the yearly one, uses
        // the subscription flow.
        if (AD_FREE_SKU.equals(currentSku)) {
            helper.launchPurchaseFlow(activity, currentSku, REQUEST_CODE, this);
        } else {
            helper.launchSubscriptionPurchaseFlow(activity, currentSku, REQUEST_CODE, this);
        }

        notifyListeners();
	}

    /**
     * Query the inventory, async results may come later.
     *
     * @see #launchPurchase()
     */
    private void queryInventory() {
        purchaseInFlight = true;
        helper.queryInventoryAsync(this);
    }

	protected BillingHelper createHelper() {
		return new BillingHelper(context, getLicenseKey());
	}

	/**
	 * Marks the value VERIFIED, persists it and updates the analytics attribute; every successful
	 * query calls it, even when the value is unchanged.
	 */
	protected void setPremium(boolean premium) {
        premiumState = PremiumState.VERIFIED;
		this.premium = premium;
		store.setAdFree(premium);
		analytics.logAdFreeChanged(premium);
	}

	protected String getLicenseKey() {
		// Fields are looked up on R.string by reflection; a missing or inaccessible one is skipped
		// and the rest are still joined in order.
		StringBuffer sb = new StringBuffer();
		// The key is split over string resources gb_k0..gb_k3
		for (int i = 0; i < 4; ++i) {
			try {
				Field f = R.string.class.getField("gb_k" + i);
				int id = f.getInt(R.string.class);
				sb.append(context.getString(id));
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
			}

		}
		return sb.toString();
	}

    /**
     * Update adFreeDisabled with status from newly loaded mode object.
     */
    private void updateAdFreeDisabled() {
        ConnectionMode mode = config.getConnectionMode();
        // adFreeDisabled takes the mode's isEnabled value, and false when no mode is configured.
        boolean disabled = isAdRemovalEnabled(mode);
        // Listeners are notified only when the flag actually flips.
        if (disabled != adFreeDisabled) {
            adFreeDisabled = disabled;
            notifyListeners();
        }
    }

    private void updateSku() {
        ConnectionMode mode = config.getConnectionMode();
        // Set SKU associated with each CM ID.
        if(mode != null){
            // Example: mode 110 selects the yearly subscription SKU, while a null mode or any
            // other number keeps the SKU already chosen, which starts as AD_FREE_SKU.
            if (mode.getMode() == 101) {
                currentSku = AD_FREE_SKU;
            } else if (mode.getMode() == 110) {
                currentSku = AD_FREE_SUB_YEARLY_SKU;
            }
        }
    }

	private boolean isAdRemovalEnabled(ConnectionMode mode) {
		return (mode == null) ? false : mode.isEnabled();
	}

	private boolean ownsAdFree(Inventory inventory) {
        // Owning either SKU counts as premium, and a null inventory counts as owning neither.
        return inventory != null && (inventory.hasPurchase(AD_FREE_SKU) || inventory.hasPurchase(AD_FREE_SUB_YEARLY_SKU));
	}

    protected void notifyListeners() {
        listeners.releaseAll();
    }

    /**
     * Formats purchase events with the current SKU and logs them under one tag, adding tracker
     * events or attributes for success, failure, setup failure and price.
     */
    protected class PurchaseAnalytics {

        private final String tag = "Purchase:GoogleManager";
        private final AnalyticsTracker analytics;
        private final Logger logger;

        public PurchaseAnalytics(AnalyticsTracker analytics, Logger logger) {
            this.analytics = analytics;
            this.logger = logger;
        }

        public void logAdFreeChanged(boolean newValue) {
            analytics.setAttribute(AnalyticsTracker.Attribute.AD_REMOVED,
                    String.valueOf(newValue));
        }

        public void logPurchaseStart() {
            String msg = format("StartPurchase:%1$s", currentSku);
            log(msg);
        }

        public void logPurchaseOk() {
            String msg = format("PurchaseOk:%1$s", currentSku);
            log(msg);
            analytics.trackEvent(AnalyticsTracker.Event.REMOVE_ADS_SUCCESS);
        }

        public void logPurchaseFail(BillingResult result) {
            StringBuilder sb = new StringBuilder();
            if (result != null) {
                // With a result, the detail is its response and message joined by a colon; it
                // follows the SKU in the PurchaseFail message.
                sb.append(result.getResponse());
                sb.append(':');
                sb.append(result.getMessage());
            }
            String msg = format("PurchaseFail:%1$s:%2$s", currentSku, sb.toString());
            log(msg);
            analytics.trackEvent(AnalyticsTracker.Event.REMOVE_ADS_FAILURE,
                    AnalyticsTracker.AttributeMapFactory
                            .buildAttributeMap(AnalyticsTracker.Attribute.MESSAGE, msg));
        }

        public void logPremiumQuery(PremiumState prevState, boolean wasPremium, boolean isPremium) {
            String msg = format("QueryUpdatePremiumState:%1$s-%2$s-%3$s",
                    prevState, wasPremium, isPremium);
            log(msg);
        }

        public void logRevenue(SkuDetails details) {
            if (details != null) {
                analytics.setAttributes(AnalyticsTracker.AttributeMapFactory.buildAttributeMap(
                        AnalyticsTracker.Attribute.REMOVE_ADS_REVENUE,
                        details.getPrice()));
            }
        }

        private String format(String fmt, Object... args) {
            String msg = null;
            try {
                // Locale.US fixes how values are formatted; if formatting fails, the exception
                // goes to the logger and null is returned to the caller.
                msg = String.format(Locale.US, fmt, args);
            } catch (Exception e) {
                logger.error(e);
            }
            return msg;
        }

        public void logPaused() {
            log("PurchasePaused");
        }

        public void logResumed() {
            log("PurchaseResumed");
        }

        public void logSetupFailed(BillingResult result) {
            // Reading isPremium here may load the store and move premiumState from UNSET to CACHED
            // before the state is captured.
            boolean premium = isPremium();
            PremiumState state = premiumState;
            String msg = format("SetupFailed:%1$s-%2$s-%3$s", premium, state, result);
            log(msg);
            analytics.trackEvent(AnalyticsTracker.Event.REMOVE_ADS_FAILURE,
                    AnalyticsTracker.AttributeMapFactory.buildAttributeMap(
                            AnalyticsTracker.Attribute.MESSAGE, msg));
        }

        private void log(String message) {
            logger.info(tag, message);
        }
    }

	/**
	 * States run from IDLE or PENDING through INITIALIZING, LAUNCH_PENDING and PURCHASING to
	 * PURCHASED. tryMarkReady, completeQuery, markLaunched and completePurchase act only from
	 * their expected state and otherwise leave it unchanged.
	 */
	protected class PurchaseFlow {

		static final int IDLE = 0;
		static final int PENDING = 1;
		static final int INITIALIZING = 2;
        static final int LAUNCH_PENDING = 3;
		static final int PURCHASING = 4;
        static final int PURCHASED = 5;

		private int state = IDLE;

		public int getState() {
			return state;
		}

		public void begin() {
			if (isHelperReady()) {
				state = INITIALIZING;
			} else {
				state = PENDING;
			}
		}

		public boolean isReadyToPurchase() {
			return state == INITIALIZING;
		}

        public boolean isLaunchPending() {
            return state == LAUNCH_PENDING;
        }

		public boolean tryMarkReady() {
			if (state == PENDING) {
				state = INITIALIZING;
				return true;
			}
			return false;
		}

		public boolean completeQuery() {
			if (state == INITIALIZING) {
                // When the query finds the purchase already owned, the flow skips the launch.
                if (isPremium())
				    state = PURCHASED;
                else
                    state = LAUNCH_PENDING;
				return true;
			}
			return false;
		}

        public void markLaunched() {
            if (state == LAUNCH_PENDING) {
                state = PURCHASING;
            }
        }

		public boolean completePurchase() {
            if (state == PURCHASING) {
				state = PURCHASED;
				return true;
			}
			return false;
		}

		public void pause() {
			// A launched or finished flow is left alone because its purchase result is still due
			// or already in; earlier states are logged and drop back to IDLE.
			if (state != PURCHASED && state != PURCHASING) {
				analytics.logPaused();
				state = IDLE;
			}
		}

		public void resume() {
            if (state != PURCHASED && state != PURCHASING) {
				analytics.logResumed();
				// begin re-checks helper readiness, so the flow restarts at INITIALIZING or
				// PENDING and its pre-purchase query runs again.
				begin();
			}
		}
	}

	private enum PremiumState {
        UNSET,
        CACHED,
        VERIFIED
    }
}
