/*
 * Wraps one InAppBillingService. startSetup creates it and records whether subscriptions are
 * supported; the inventory query and the subscription flow then consult that flag.
 * queryInventoryAsync and the launch methods call the service on the caller's thread and post
 * their answers through a main-looper Handler. A purchase spans two calls: launch stores the
 * request code and listener, and handleActivityResult matches the returned result to them, clears
 * the listener and reports. Purchase data becomes a Purchase only after verify accepts its
 * signature, and unverified entries are dropped. startSetup must run before any query or launch,
 * since those use the service it creates.
 */
package com.dranenor.speedtest.purchase.google.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (API 3): setup, the query of owned items and the
 * purchase flow. Every answer reaches its listener on the main thread. An item counts as owned or
 * bought only when its signature verifies against the app's public key.
 */
public class BillingHelper {

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onInventoryReceived(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /** Told when the helper has lost the billing service and must be rebuilt. */
    public interface OnReleaseListener {
        void onReleased();
    }

    /**
     * BillingResult.isSuccess compares against RESULT_OK, which is why it alone is
     * package-visible; the negative codes are produced by this helper for failures it detects
     * itself.
     */
    static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_BAD_RESPONSE = -1002;
    private static final int RESULT_VERIFICATION_FAILED = -1003;
    private static final int RESULT_SEND_INTENT_FAILED = -1004;
    private static final int RESULT_USER_CANCELLED = -1005;
    private static final int RESULT_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    private static final String TAG = "BillingHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    /**
     * Key holding the response code in every Bundle and Intent reply read here.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context context;
    private final String publicKey;
    /**
     * Bound to the main looper, so posted answers run on the main thread whatever thread made the
     * call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private InAppBillingService service;
    /**
     * Set only by startSetup: true when both in-app and subscription billing report RESULT_OK, and
     * false until setup has run.
     */
    private boolean subscriptionsSupported;
    /**
     * Together with purchaseListener, this remembers the one pending purchase, and a second launch
     * overwrites both. It starts at 0, but handleActivityResult also requires a listener, so a
     * stray result with code 0 is ignored.
     */
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context, String publicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    /**
     * The service is reached in-process here and is never lost, so releaseListener is not told.
     */
    public void startSetup(final SetupListener listener, OnReleaseListener releaseListener) {
        service = new InAppBillingService();
        String pkg = context.getPackageName();
        int response = service.isBillingSupported(API_VERSION, pkg, ITEM_TYPE_INAPP);
        // Subscriptions are checked only when in-app billing is supported. For example, any
        // non-zero in-app response r gives a result with code r, the message "Billing
        // unavailable." and subscriptionsSupported false.
        subscriptionsSupported = response == RESULT_OK
                && service.isBillingSupported(API_VERSION, pkg, ITEM_TYPE_SUBS) == RESULT_OK;
        final BillingResult result = new BillingResult(response,
                response == RESULT_OK ? "Setup successful." : "Billing unavailable.");
        // Even a failed setup is reported through the handler, never inside this call.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(result);
            }
        });
    }

    /**
     * The queries run on the calling thread; only the listener call is posted.
     */
    public void queryInventoryAsync(final QueryInventoryListener listener) {
        final Inventory inventory = new Inventory();
        int response;
        try {
            response = queryOwned(inventory, ITEM_TYPE_INAPP);
            if (response == RESULT_OK && subscriptionsSupported) {
                // Subscriptions are queried only after the in-app query succeeds. If this second
                // query fails, the result is an error, but the inventory still holds the in-app
                // items already added.
                response = queryOwned(inventory, ITEM_TYPE_SUBS);
            }
        } catch (JSONException e) {
            // A malformed purchase or details JSON aborts the rest of the query; items added
            // before it stay in the inventory.
            response = RESULT_BAD_RESPONSE;
        }
        final BillingResult result = new BillingResult(response,
                response == RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInventoryReceived(result, inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener) {
        launch(activity, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               PurchaseFinishedListener listener) {
        launch(activity, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    /**
     * Finishes the purchase whose screen was started with this request code; false for any other
     * result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // The listener is cleared before reporting, so a repeated result for the same code returns
        // false instead of reporting twice.
        purchaseListener = null;
        // A missing response extra counts as success, while missing data counts as RESULT_ERROR.
        // Either way, a screen that did not return RESULT_OK is reported as cancelled.
        int response = data == null ? RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, RESULT_OK);
        Purchase purchase = null;
        BillingResult result;
        // Order matters: a cancelled screen wins over any response code the data carried.
        if (resultCode != Activity.RESULT_OK) {
            result = new BillingResult(RESULT_USER_CANCELLED, "User cancelled.");
        } else if (response != RESULT_OK) {
            result = new BillingResult(response, "Problem purchasing item.");
        } else {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            try {
                // A purchase is built only from verified data; a failed signature gives
                // RESULT_VERIFICATION_FAILED with a null purchase.
                if (verify(json, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                    purchase = new Purchase(json);
                }
                result = purchase != null ? new BillingResult(RESULT_OK, "Success.")
                        : new BillingResult(RESULT_VERIFICATION_FAILED, "Signature verification failed.");
            } catch (JSONException e) {
                result = new BillingResult(RESULT_BAD_RESPONSE, "Bad purchase data.");
            }
        }
        // Unlike the other answers, this one is not posted: the listener runs on the thread that
        // calls handleActivityResult, before it returns true.
        listener.onPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * After this, queries and launches need a new startSetup, since they read the service field.
     */
    public void dispose() {
        service = null;
        purchaseListener = null;
    }

    private void launch(Activity activity, String sku, String type, int requestCode,
                        PurchaseFinishedListener listener) {
        // Checked before the service is called, so an unsupported subscription never reaches
        // getBuyIntent.
        if (ITEM_TYPE_SUBS.equals(type) && !subscriptionsSupported) {
            answer(listener, new BillingResult(RESULT_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."));
            return;
        }
        // The empty string is the developer payload sent with the buy request.
        Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, type, "");
        int response = buy.getInt(RESPONSE_CODE);
        if (response != RESULT_OK) {
            answer(listener, new BillingResult(response, "Unable to buy item."));
            return;
        }
        PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
        // Stored before the screen starts, so handleActivityResult can match the returned result
        // to this listener.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        try {
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Cleared so the failed flow can't be finished later by a stray activity result.
            purchaseListener = null;
            answer(listener, new BillingResult(RESULT_SEND_INTENT_FAILED, "Failed to send intent."));
        }
    }

    /**
     * Failure answers carry no purchase and are posted, so the listener never runs inside the
     * launch call.
     */
    private void answer(final PurchaseFinishedListener listener, final BillingResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(result, null);
            }
        });
    }

    /**
     * Adds the verified items of one type, and the store listing of each, to the inventory.
     */
    private int queryOwned(Inventory inventory, String type) throws JSONException {
        String pkg = context.getPackageName();
        Bundle owned = service.getPurchases(API_VERSION, pkg, type, null);
        int response = owned.getInt(RESPONSE_CODE);
        if (response != RESULT_OK) {
            return response;
        }
        // The two lists are read in parallel by index: signature i belongs to purchase data i.
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        ArrayList<String> skus = new ArrayList<String>();
        for (int i = 0; i < data.size(); ++i) {
            // Unverified entries are skipped silently: they are neither listed as owned nor have
            // their details fetched.
            if (verify(data.get(i), signatures.get(i))) {
                Purchase purchase = new Purchase(data.get(i));
                inventory.addPurchase(purchase);
                skus.add(purchase.getSku());
            }
        }
        // With no verified items, the details request is skipped and the query counts as
        // successful.
        if (skus.isEmpty()) {
            return RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        // Details are requested only for the verified owned SKUs collected above.
        Bundle details = service.getSkuDetails(API_VERSION, pkg, type, query);
        response = details.getInt(RESPONSE_CODE);
        if (response == RESULT_OK) {
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return response;
    }

    /**
     * True only when the signature verifies against the app's public key; never without a key.
     */
    private boolean verify(String data, String signature) {
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase not verified: no key, data or signature");
            return false;
        }
        try {
            // Expects publicKey to be Base64 of an X.509-encoded RSA public key, and the signature
            // to be Base64 of a SHA1withRSA signature over the UTF-8 bytes of the data.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Purchase not verified", e);
            return false;
        }
    }
}
