/*
 * Prompt dialog with an OK button, registered under its own fragment tag.
 */
package com.dranenor.speedtest.userprompt;

public class FeedbackPromptDialogFragment extends PromptDialogFragment {

    static final private String TAG = FeedbackPromptDialogFragment.class.getSimpleName();

    @Override
    protected String getFragmentTag() {
        return "fragment_feedback_prompt_view";
    }
}
