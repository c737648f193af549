/*
 * While the test phase is Result, a downward drag on the touched view moves the gauge down by up
 * to 244 dp. A drag that reaches that full distance posts a task that fills the container with the
 * manager's current frame and fades it in. It also highlights the background when the manager
 * reports a special frame. Lifting the finger puts the gauge back to idle, hides the container and
 * clears the highlight. If a frame was shown during the drag, it also advances the manager to its
 * next frame.
 */
package com.dranenor.speedtest.softfacade;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.softfacade.fragments.SpeedTestFragment;
import com.dranenor.speedtest.softfacade.gauge.GaugeView;
import com.dranenor.speedtest.softfacade.manage.EasterEggManager;
import com.dranenor.speedtest.softfacade.view.BackgroundView;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;

public class EasterEggTouchListener implements View.OnTouchListener {

    private float touchStartY = 0;
    /**
     * True once a frame has been posted during the current drag; it then stops gauge updates and
     * further posts until the next ACTION_DOWN resets it.
     */
    private boolean swipeActive;
    /**
     * Stays null until setState is called, so no touch is handled before the fragment reports the
     * Result phase.
     */
    private SpeedTestFragment.TestPhase state;

    private EasterEggManager eggController;

    private FrameLayout container;
    /**
     * The full drag length in pixels; drags are clamped to it, and only a drag that reaches it
     * shows a frame.
     */
    private int swipeDistance;
    private GaugeView gauge;
    private Context context;

    /**
     * Both animations are built once and reused for every drag, so the fade-in is reset before
     * each start.
     */
    private AlphaAnimation fadeOutAnimation;
    private AlphaAnimation fadeInAnimation;

    private final AnalyticsTracker analytics;


    public EasterEggTouchListener(Context context, GaugeView gauge, FrameLayout container,
            EasterEggManager eggController, AnalyticsTracker analytics) {
        this.container = container;
        this.eggController = eggController;
        this.context = context;

        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(250);

        fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(250);

        swipeDistance = SpeedTestApplication.dpToPx(244);

        this.analytics = analytics;

        this.gauge = gauge;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        if (state == SpeedTestFragment.TestPhase.Result) {
            int swipe;
            handled = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartY = event.getY();
                    swipeActive = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only downward travel counts: with a 500 px limit, a move from y=100 to y=40
                    // gives -60, clamped to 0, and a move to y=900 gives 800, clamped to 500.
                    swipe = (int) (event.getY() - touchStartY);
                    swipe = Math.max(0, swipe);
                    swipe = Math.min(swipeDistance, swipe);
                    if (!swipeActive) {
                        gauge.setGaugeVertical(swipe);
                        // Once the manager reports it is finished, the gauge still follows the
                        // drag but no frame is shown.
                        if (swipe >= swipeDistance && !eggController.isFinished()) {
                            // swipeActive is set right after posting, not inside the task, so one
                            // drag posts at most one frame even if more move events arrive before
                            // the task runs.
                            SpeedTestApplication.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    container.removeAllViews();
                                    View view = eggController.createFrameLayout(context);
                                    container.addView(view);
                                    view.setDrawingCacheEnabled(true);
                                    view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                                    // The fade-in only runs when the container was hidden, which
                                    // ACTION_UP arranges at the end of each drag.
                                    if (container.getVisibility() != View.VISIBLE) {
                                        container.setVisibility(View.VISIBLE);
                                        container.requestLayout();
                                        fadeInAnimation.reset();
                                        container.setAnimation(fadeInAnimation);
                                        fadeInAnimation.start();
                                    }

                                    if (eggController.isSpecialFrame()) {
                                        BackgroundView.getCurrentBackgroundView()
                                                .setHighlighted(true);
                                        BackgroundView.getCurrentBackgroundView().refresh();
                                    }
                                }
                            });
                            swipeActive = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    gauge.showIdle();
                    container.setVisibility(View.INVISIBLE);
                    if (BackgroundView.getCurrentBackgroundView().isHighlighted()) {
                        BackgroundView.getCurrentBackgroundView().setHighlighted(false);
                        BackgroundView.getCurrentBackgroundView().refresh();
                    }
                    // Progress moves on only when this drag showed a frame, so a short drag leaves
                    // the frame index unchanged.
                    if (swipeActive) {
                        eggController.advanceFrame();
                        container.setAnimation(fadeOutAnimation);
                        fadeOutAnimation.start();
                    }
                    break;
            }

            // Sent for every event handled in the Result phase, each move included, with the frame
            // index at that moment.
            analytics.trackEvent(AnalyticsTracker.Event.SWIPE_EASTER_EGG,
                    AnalyticsTracker.AttributeMapFactory.buildAttributeMap(
                            AnalyticsTracker.Attribute.EASTER_EGG_PROGRESS,
                            eggController.getFrameIndex()));
        }
        // Returning false outside the Result phase leaves the event to other handlers.
        return handled;
    }

    public void setState(SpeedTestFragment.TestPhase state) {
        this.state = state;
    }
}
