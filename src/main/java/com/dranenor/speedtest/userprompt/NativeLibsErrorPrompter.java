/*
 * Queue for a native library load error prompt that, once added, stays current because removal is
 * ignored.
 */
package com.dranenor.speedtest.userprompt;

import android.content.res.Resources;

import com.dranenor.speedtestcommon.logger.DevMetrics;

import org.zwanoo.android.speedtesu.R;

public class NativeLibsErrorPrompter extends BasePromptQueue {

    private final Resources resources;

    public NativeLibsErrorPrompter(Resources resources) {
        this.resources = resources;
    }

    @Override
    public void removePrompt(Prompt prompt) {
        // This prompt can never be removed
    }

    public void showError() {
        // Each call adds another prompt and logs the error, but the listener hears only of the
        // first, which becomes current.
        boolean wasEmpty = addAndCheckEmpty(new MessagePrompt(
                resources.getString(R.string.error_nativelibs_title),
                resources.getString(R.string.error_nativelibs_msg)));

        DevMetrics.logError("library_load_error", "workaround_fail_prompt");
        if (wasEmpty) {
            notifyListener();
        }
    }
}
