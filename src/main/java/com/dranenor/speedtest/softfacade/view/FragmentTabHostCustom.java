/*
 * When the selected tab changes, calls hideResults on the fragment tied to the tab being left,
 * records the new tab, and hands the change to FragmentTabHost 200 ms later. Tab ids are matched
 * to five static fragment slots through the set...Tab setters, which must run before tab changes
 * for the matching to work. The delayed switch is dropped when the hosting context, cast to
 * FeatureToggle, reports itself enabled.
 */
package com.dranenor.speedtest.softfacade.view;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;
import android.util.Log;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.app.FeatureToggle;
import com.dranenor.speedtest.softfacade.fragments.BaseSpeedTestFragment;

public class FragmentTabHostCustom extends FragmentTabHost
{
    private String currentTab;
    private String resultsTab;
    private String coverageTab;
    private String toolsTab;
    private String infoTab;
    private String speedTestTab;
    private boolean isTabSwitching = false;

    public FragmentTabHostCustom(Context context)
    {
        this(context, null);
    }

    public FragmentTabHostCustom(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onTabChanged(final String tabId)
    {
        Log.d("SpeedTestDebug", "FragmentTabHostCustom:onTabChanged: "+ tabId);


        // Leaving a tab - use when changing tabs only, not for bootstrap
        if (currentTab != null && tabId != null) {
            // The first call finds currentTab null and hides nothing. Selecting the tab that is
            // already current also hides nothing.
            if (!tabId.equals(currentTab)) {
                // Each tab being left maps to one slot: speed test to slot 1, results to 2,
                // coverage to 3, tools to 4 and info to 5. A tab id that was never set compares
                // unequal, so nothing is hidden for it.
                if (currentTab.equals(speedTestTab)) {
                    if (BaseSpeedTestFragment.getFragmentSlot1() != null) {
                        BaseSpeedTestFragment.getFragmentSlot1().hideResults();
                    }
                }

                else if (currentTab.equals(resultsTab)) {
                    if (BaseSpeedTestFragment.getFragmentSlot2() != null) {
                        BaseSpeedTestFragment.getFragmentSlot2().hideResults();
                    }
                }

                else if (currentTab.equals(coverageTab)) {
                    if (BaseSpeedTestFragment.getFragmentSlot3() != null) {
                        BaseSpeedTestFragment.getFragmentSlot3().hideResults();
                    }
                }

                else if (currentTab.equals(toolsTab)) {
                    if (BaseSpeedTestFragment.getFragmentSlot4() != null) {
                        BaseSpeedTestFragment.getFragmentSlot4().hideResults();
                    }
                }

                else if (currentTab.equals(infoTab)) {
                    if (BaseSpeedTestFragment.getFragmentSlot5() != null) {
                        BaseSpeedTestFragment.getFragmentSlot5().hideResults();
                    }
                }
            }
        }

        // currentTab changes at once, before the delayed switch, so a second change within 200 ms
        // compares against the newer id.
        setCurrentTab(tabId);

        // switch to the new tab after a short delay
        SpeedTestApplication.getHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("SpeedTestDebug", "FragmentTabHostCustom:onTabChanged:postDelayed: "+tabId);
                // The context must implement FeatureToggle, or this cast throws. When the toggle
                // is enabled, the superclass never sees this change, although currentTab already
                // holds the new id.
                if (!((FeatureToggle)getContext()).isEnabled()) {
                    // Runs on the application handler after 200 ms and calls FragmentTabHost's own
                    // handling with the captured id.
                    FragmentTabHostCustom.super.onTabChanged(tabId);
                } else {
                    Log.d("SpeedTestDebug", "Ignoring tab change event");
                }
            }
        }, 200);
    }

    /**
     * Only stores the id used for the leave check; it does not switch tabs.
     */
    public void setCurrentTab(String newTab)
    {
        currentTab = newTab;
    }

    public void setSpeedTestTab(String speedTestTab)
    {
        this.speedTestTab = speedTestTab;
    }

    public void setResultsTab(String resultsTab)
    {
        this.resultsTab = resultsTab;
    }

    public void setCoverageTab(String coverageTab)
    {
        this.coverageTab = coverageTab;
    }

    public void setToolsTab(String toolsTab)
    {
        this.toolsTab = toolsTab;
    }

    public void setInfoTab(String infoTab)
    {
        this.infoTab = infoTab;
    }
}
