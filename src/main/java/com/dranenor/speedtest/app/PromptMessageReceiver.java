/*
 * Listens on the local broadcast manager for the server-message action and hands each message
 * bundle to the report prompt manager: type 0 carries a version and type 1 a timestamped one-time
 * message.
 */
package com.dranenor.speedtest.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.dranenor.speedtest.userprompt.ReportPromptManager;
import com.dranenor.speedtestengine.ServerMessageSender;

/*
 *  Receive application broadcast intents and route prompt information to the prompter
 */
public class PromptMessageReceiver extends BroadcastReceiver {
    private final ReportPromptManager mPrompter;
    private final LocalBroadcastManager mBroadcastManager;

    public PromptMessageReceiver(ReportPromptManager prompter,
                                 LocalBroadcastManager broadcastManager) {
        mPrompter = prompter;
        mBroadcastManager = broadcastManager;
    }

    public void register() {
        // Nothing arrives until this is called, and only broadcasts with the server-message action
        // match the filter.
        IntentFilter intentFilter = new IntentFilter(ServerMessageSender.newServerAction);
        mBroadcastManager.registerReceiver(this, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing type extra yields -1, which matches neither branch, so such intents are
        // ignored, as is any type other than 0 or 1.
        int msgType = intent.getIntExtra(ServerMessageSender.messageTypeExtra, -1);
        Bundle extra = intent.getBundleExtra("com.dranenor.speedtestengine.extra.MESSAGE");

        if (msgType == 0)
            onStatusMessage(extra);
        else if (msgType == 1)
            onActionMessage(extra);
    }

    private void onStatusMessage(Bundle extra) {
        // The version is read from the bundle by VersionMessage and passed straight to
        // onNewVersion.
        ServerMessageSender.VersionMessage vm = new ServerMessageSender.VersionMessage(extra);
        mPrompter.onNewVersion(vm.getVersion());
    }

    private void onActionMessage(Bundle extra) {
        ServerMessageSender.ServerMessage sm = new ServerMessageSender.ServerMessage(extra);
        // The timestamp and message text are read from the bundle and passed together to
        // onOneTimeEvent.
        mPrompter.onOneTimeEvent(sm.getTimestamp(), sm.getMessage());
    }
}
