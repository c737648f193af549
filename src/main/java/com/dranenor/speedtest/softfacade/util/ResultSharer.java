/*
 * Shares a test result as a plain-text message through the system chooser. If the result has no
 * positive id, it shows a sharing-failed prompt through the ReportPromptManager instead.
 */
package com.dranenor.speedtest.softfacade.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;

import com.dranenor.speedtest.userprompt.ReportPromptManager;
import com.dranenor.speedtestengine.TestResult;

import java.util.Locale;

import org.zwanoo.android.speedtesu.R;

public class ResultSharer {
    private final ReportPromptManager prompter;

    public ResultSharer(ReportPromptManager prompter) {
        this.prompter = prompter;
    }

    public void shareResults(TestResult result, Activity ctx, Fragment resultFragment, int intentId) {
        // Only a positive result id can be shared, because the id is formatted into the message
        // body. Zero or negative ids go to the failure prompt.
        if (result.getResultId() > 0) {
            String msgTpl = ctx.getString(R.string.email_body_image_text);
            // Locale.US keeps the number formatting in the body the same whatever the device
            // locale is.
            String body = String.format(Locale.US, msgTpl, result.getResultId());

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.speedtest_dot_net_mobile_result));

            // Above API 11 the chooser is started from the fragment, so its result comes back to
            // that fragment under intentId. Otherwise the activity starts it without asking for a
            // result.
            if (Build.VERSION.SDK_INT > 11) {
                resultFragment.startActivityForResult(Intent.createChooser(sendIntent, ctx.getString(R.string.share_your_results)), intentId);
            } else {
                ctx.startActivity(Intent.createChooser(sendIntent, ctx.getString(R.string.share_your_results)));
            }
        } else {
            prompter.onFeedbackMessageWithKey(ctx.getString(R.string.sharing_failed), ctx.getString(R.string.sharing_failed_message));
        }
    }
}
