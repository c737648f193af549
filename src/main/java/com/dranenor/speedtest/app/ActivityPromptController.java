/*
 * Routes the activity's back handling through the given gate while a prompt is shown: show
 * installs the gate as the back handler and hide sets the handler back to null.
 */
package com.dranenor.speedtest.app;

import com.dranenor.speedtest.softfacade.MainActivity;

public class ActivityPromptController {

    private final MainActivity activity;
    private final PromptGate gate;

    public ActivityPromptController(MainActivity activity, PromptGate gate) {
        this.activity = activity;
        this.gate = gate;
    }

    public void show() {
        activity.setBackHandler(gate);
    }

    public void hide() {
        activity.setBackHandler(null);
    }

}
