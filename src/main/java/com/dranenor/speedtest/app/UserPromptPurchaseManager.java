/*
 * Wraps another PurchaseManager and forwards every call to it unchanged, except startPurchase. If
 * the delegate throws UnsupportedOperationException there, the user is shown a
 * purchase-not-supported message through the prompt manager. A PurchaseException is swallowed, so
 * neither of these two exceptions reaches the caller.
 */
package com.dranenor.speedtest.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dranenor.speedtest.purchase.PurchaseException;
import com.dranenor.speedtest.purchase.PurchaseListener;
import com.dranenor.speedtest.purchase.PurchaseManager;
import com.dranenor.speedtest.userprompt.ReportPromptManager;

import org.zwanoo.android.speedtesu.R;

public class UserPromptPurchaseManager implements PurchaseManager {

    private final PurchaseManager delegate;
    private final ReportPromptManager userPrompt;

    /**
     * Used here only to load the text of the unsupported-purchase message.
     */
    protected final Context context;

    public UserPromptPurchaseManager(Context context, PurchaseManager delegate, ReportPromptManager userPrompt) {
        this.context = context;
        this.delegate = delegate;
        this.userPrompt = userPrompt;
    }

    /**
     * Listeners register on the delegate itself, so purchase state changes reach them from the
     * delegate without passing through this wrapper.
     */
    @Override
    public void addListener(PurchaseListener listener) {
        delegate.addListener(listener);
    }

    @Override
    public boolean removeListener(PurchaseListener listener) {
        return delegate.removeListener(listener);
    }

    @Override
    public void initialize() {
        delegate.initialize();
    }

    @Override
    public void onPause(Activity a) {
        delegate.onPause(a);
    }

    @Override
    public void onResume(Activity a) {
        delegate.onResume(a);
    }

    /**
     * Only the two caught exception types are handled; any other runtime exception from the
     * delegate still reaches the caller.
     */
    @Override
    public void startPurchase(Activity activity) {
        try {
            delegate.startPurchase(activity);
        }
        catch (UnsupportedOperationException e) {
            userPrompt.onFeedbackMessage(context.getString(R.string.purchase_not_supported));
        }
        catch (PurchaseException e) {
            // Purchase errors are ignored here.
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return delegate.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isPremium() {
        return delegate.isPremium();
    }

    @Override
    public boolean isPurchaseSupported() {
        return delegate.isPurchaseSupported();
    }

    @Override
    public PurchaseState getState() {
        return delegate.getState();
    }

}
