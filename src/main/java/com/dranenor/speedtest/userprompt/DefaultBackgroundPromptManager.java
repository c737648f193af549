/*
 * Decides when the background-reporting prompt exists and what happens after the user answers it.
 * A prompt begins either directly through onBackgroundReport or, through
 * onBackgroundReportEvaluated, only when the policy says it is due. Beginning a prompt stores the
 * scheduler, creates a new prompt, logs that the dialog was shown and notifies the listener. When
 * the prompt reports back, the answer goes to the policy and to analytics, the current prompt is
 * cleared, and the listener is notified again so the coordinator can move on.
 */
package com.dranenor.speedtest.userprompt;

import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestengine.config.MapStyleConfig;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReportScheduler;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReportSettings;

public class DefaultBackgroundPromptManager implements BackgroundPromptManager
{
    private Listener listener;
    private BackgroundPrompt currentPrompt;
    /**
     * The scheduler from the most recent beginPrompt. onPromptFinished passes it to markEnabled
     * when the user accepts, and it is not cleared afterwards.
     */
    private BackgroundReportScheduler pendingReport;
    private final BackgroundScanPolicy policy;
    private AnalyticsTracker analytics;

    public DefaultBackgroundPromptManager( BackgroundScanPolicy policy, AnalyticsTracker analytics)
    {
        this.policy = policy;
        this.analytics = analytics;
    }

    @Override
    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public void clearListener()
    {
        listener = null;
    }

    @Override
    public Prompt getCurrentPrompt()
    {
        return currentPrompt;
    }

    @Override
    public void onBackgroundReport( final BackgroundReportScheduler scheduler )
    {
        beginPrompt(scheduler);
    }

    @Override
    public void onBackgroundReportEvaluated(final BackgroundReportScheduler scheduler, MapStyleConfig config, BackgroundReportSettings reportSettings)
    {
        if( policy.isPromptDue(scheduler, config, reportSettings) ) {
            beginPrompt(scheduler);
        }
    }


    private void beginPrompt(final BackgroundReportScheduler scheduler)
    {
        // A new prompt replaces any prompt still open. The replaced prompt can still report back,
        // but onPromptFinished then ignores it because it is no longer currentPrompt.
        pendingReport = scheduler;
        currentPrompt = createPrompt();
        analytics.trackEvent(AnalyticsTracker.Event.COVERAGE_ENABLE_BG_DIALOG_SHOWN);
        notifyListener();
    }

    @Override
    public void onPromptFinished(BackgroundPrompt prompt)
    {
        if( prompt != null && prompt == currentPrompt ) {
            currentPrompt = null;
            // Enable records the opt-in through markEnabled and logs YES. Decline and Cancel both
            // reset the policy counters and then log NO or DISMISS respectively.
            BackgroundPrompt.BackgroundChoice choice = prompt.getChoice();
            if (choice == BackgroundPrompt.BackgroundChoice.Enable) {
                policy.markEnabled(pendingReport);
                analytics.trackEvent(AnalyticsTracker.Event.COVERAGE_ENABLE_BG_SELECTION_MADE,
                        AnalyticsTracker.AttributeMapFactory.buildAttributeMap(
                                AnalyticsTracker.Attribute.COVERAGE_ENABLE_BG_SELECTION,
                                AnalyticsTracker.Answer.YES));
            } else {
                policy.reset();
                if (choice == BackgroundPrompt.BackgroundChoice.Decline) {
                    analytics.trackEvent(AnalyticsTracker.Event.COVERAGE_ENABLE_BG_SELECTION_MADE,
                            AnalyticsTracker.AttributeMapFactory.buildAttributeMap(
                                    AnalyticsTracker.Attribute.COVERAGE_ENABLE_BG_SELECTION,
                                    AnalyticsTracker.Answer.NO));
                } else {
                    analytics.trackEvent(AnalyticsTracker.Event.COVERAGE_ENABLE_BG_SELECTION_MADE,
                            AnalyticsTracker.AttributeMapFactory.buildAttributeMap(
                                    AnalyticsTracker.Attribute.COVERAGE_ENABLE_BG_SELECTION,
                                    AnalyticsTracker.Answer.DISMISS));
                }
            }

            // The listener is told only after currentPrompt is null, so a getCurrentPrompt call
            // made from the listener no longer returns the finished prompt.
            notifyListener();
        }
    }

    /**
     * override me if you need some other prompt type!
     */
    protected BackgroundPrompt createPrompt()
    {
        return new BackgroundPrompt(this);
    }

    private void notifyListener()
    {
        if( listener != null ) {
            listener.onChanged();
        }
    }

}
