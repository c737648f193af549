/*
 * Base fragment that links its subclasses to the app's prompt system and tracks whether the
 * fragment is between onStart and onStop. In onCreate it builds a PromptPresenter from the
 * application's ReportPromptManager and a new PromptFactory. It attaches that presenter in
 * onResume and detaches it in onPause, so prompts are tied to the fragment only while it is in the
 * foreground. Five static slots let other code reach particular fragment instances; InfoFragment,
 * for example, puts itself in slot 5.
 */
package com.dranenor.speedtest.softfacade.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.userprompt.PromptFactory;
import com.dranenor.speedtest.userprompt.PromptPresenter;
import com.dranenor.speedtest.userprompt.ReportPromptManager;

public class BaseSpeedTestFragment extends Fragment {
    private boolean started = false;

    /**
     * Static, so each slot holds one value for the whole process, shared by all instances, until a
     * setter replaces it.
     */
    private static BaseSpeedTestFragment fragmentSlot1;
    private static BaseSpeedTestFragment fragmentSlot2;
    private static BaseSpeedTestFragment fragmentSlot3;
    private static BaseSpeedTestFragment fragmentSlot4;
    private static BaseSpeedTestFragment fragmentSlot5;

    public static BaseSpeedTestFragment getFragmentSlot1() {
        return fragmentSlot1;
    }

    public static void setFragmentSlot1(BaseSpeedTestFragment fragmentSlot1) {
        BaseSpeedTestFragment.fragmentSlot1 = fragmentSlot1;
    }

    public static BaseSpeedTestFragment getFragmentSlot2() {
        return fragmentSlot2;
    }

    public static void setFragmentSlot2(BaseSpeedTestFragment fragmentSlot2) {
        BaseSpeedTestFragment.fragmentSlot2 = fragmentSlot2;
    }

    public static BaseSpeedTestFragment getFragmentSlot3() {
        return fragmentSlot3;
    }

    public static void setFragmentSlot3(BaseSpeedTestFragment fragmentSlot3) {
        BaseSpeedTestFragment.fragmentSlot3 = fragmentSlot3;
    }

    public static BaseSpeedTestFragment getFragmentSlot4() {
        return fragmentSlot4;
    }

    public static void setFragmentSlot4(BaseSpeedTestFragment fragmentSlot4) {
        BaseSpeedTestFragment.fragmentSlot4 = fragmentSlot4;
    }

    public static BaseSpeedTestFragment getFragmentSlot5() {
        return fragmentSlot5;
    }

    public static void setFragmentSlot5(BaseSpeedTestFragment fragmentSlot5) {
        BaseSpeedTestFragment.fragmentSlot5 = fragmentSlot5;
    }

    // Attached to the prompts while resumed, detached on pause
    private PromptPresenter promptPresenter;

    /**
     * Must run while attached to an activity, because setupPrompts reads
     * getActivity().getApplication() and casts it to SpeedTestApplication.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPrompts();
    }

    // Does nothing by default; can be overridden by subclasses
    public void hideResults()
    {
    }

    @Override
    public void onStart()
    {
        super.onStart();
        started = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // detach from prompt controller
        promptPresenter.detach();
    }

    /**
     * Pairs with onPause; subclasses that override either one must call super so that attach and
     * detach stay balanced.
     */
    @Override
    public void onResume() {
        super.onResume();

        // attach to prompt controller
        promptPresenter.attach();
    }

    @Override
    public void onStop()
    {
        // Cleared before super.onStop, so isStarted already reports false while the framework's
        // stop handling runs.
        started = false;
        super.onStop();
    }

    /**
     * Runs once per fragment creation. Both the prompt manager and the factory come from the
     * hosting application, which must be a SpeedTestApplication or the cast throws.
     */
    private void setupPrompts()
    {
        ReportPromptManager promptManager = ((SpeedTestApplication) getActivity().getApplication())
                                                .getUserPrompt();
        PromptFactory promptFactory = new PromptFactory((SpeedTestApplication) getActivity().getApplication(),
                                                        getFragmentManager());

        // setup prompt controller
        promptPresenter = new PromptPresenter(promptManager,
                                              promptFactory);
    }

    /**
     * True only between onStart and onStop; subclasses can check it before touching views.
     */
    protected boolean isStarted() {
        return started;
    }
}
