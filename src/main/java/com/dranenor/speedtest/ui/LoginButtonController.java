/*
 * Lifecycle-bound controller for the login button view. It finds the view in onCreate and
 * subscribes to test-phase changes from the presenter and to AppState changes between onStart and
 * onStop. It drops the view reference in onFinish. Each event updates a cached copy of the phase
 * or of the enabled flag, and visibility is reapplied only when that cached value changed. The
 * paused flag stops events outside the started window from touching the view.
 */
package com.dranenor.speedtest.ui;

import android.app.Activity;
import android.view.View;

import com.dranenor.framework.LifecycleFragment;
import com.dranenor.framework.Listener;
import com.dranenor.speedtest.app.AppState;
import com.dranenor.speedtest.softfacade.SpeedTestPresenter;
import com.dranenor.speedtest.softfacade.fragments.SpeedTestFragment;

import org.zwanoo.android.speedtesu.R;

public class LoginButtonController extends LifecycleFragment {
    private final SpeedTestPresenter testManager;
    private final AppState session;

    private View loginButton = null;
    private SpeedTestFragment.TestPhase testState = SpeedTestFragment.TestPhase.None;
    /**
     * Boxed, but compared with a primitive in updateLoggedIn, so it is unboxed there. It starts
     * false and is only ever assigned primitive values, so it never holds null.
     */
    private Boolean loggedIn = false;
    private boolean paused = true;

    public LoginButtonController(AppState session, SpeedTestPresenter testManager) {
        this.session = session;
        this.testManager = testManager;
    }

    @Override
    public void onCreate(Activity activity) {
        loginButton = activity.findViewById(R.id.loginButton);
    }

    @Override
    public void onStart() {
        testManager.addObserver(testStateListener);
        session.addListener(loginListener);
        paused = false;
        // Runs after subscribing, so state that changed before onStart is picked up. Visibility is
        // applied even when nothing differs from the cached values.
        refreshState();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
        // Set before unsubscribing, so an event delivered while the listeners are being removed is
        // ignored.
        paused = true;
        testManager.removeObserver(testStateListener);
        session.removeListener(loginListener);
    }

    @Override
    public void onFinish() {
        loginButton = null;
    }


    private Listener<SpeedTestPresenter> testStateListener = new Listener<SpeedTestPresenter>() {
        @Override
        public void onEvent(SpeedTestPresenter which) {
            onTestStateChanged();
        }
    };


    private Listener<AppState> loginListener = new Listener<AppState>() {
        @Override
        public void onEvent(AppState which) {
            onLoginChanged();
        }
    };


    private void onTestStateChanged() {
        // Avoid messing with views when they are not there
        if (!paused) {
            if (updateTestState()) {
                updateVisibility();
            }
        }
    }

    // Called when session changes
    private void onLoginChanged() {
        // Avoid messing with views when they are not there
        if (!paused) {
            if (updateLoggedIn()) {
                updateVisibility();
            }
        }
    }

    private boolean updateTestState() {
        SpeedTestFragment.TestPhase state = testManager.getPhase();
        // Returns true only on an actual change. For example, a repeated event with the same phase
        // returns false and skips updateVisibility.
        if (state != testState) {
            testState = state;
            return true;
        }
        return false;
    }

    private boolean updateLoggedIn() {
        boolean state = session.isEnabled();
        if (state != loggedIn) {
            loggedIn = state;
            return true;
        }
        return false;
    }

    private void refreshState() {
        updateTestState();
        updateLoggedIn();
        updateVisibility();
    }

    private void updateVisibility() {
        if (loginButton != null) {
            // The button ends up hidden whatever phase or login state is cached. The null check
            // covers calls made before onCreate or after onFinish.
            loginButton.setVisibility(View.GONE);
        }
    }

    private boolean isTestActive(SpeedTestFragment.TestPhase state) {
        return state == SpeedTestFragment.TestPhase.BeginTestButton ||
            state == SpeedTestFragment.TestPhase.LocatingClosestServer;
    }

    private boolean negate(boolean b) {
        return !b;
    }

    protected Listener<SpeedTestPresenter> getTestStateListener() {
        return testStateListener;
    }

    protected Listener<AppState> getLoginListener() {
        return loginListener;
    }

    protected View getLoginButton() {
        return loginButton;
    }

}
