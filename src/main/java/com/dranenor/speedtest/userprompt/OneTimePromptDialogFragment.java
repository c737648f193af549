/*
 * Prompt dialog with an OK button, registered under the one-time prompt fragment tag.
 */
package com.dranenor.speedtest.userprompt;

public class OneTimePromptDialogFragment extends PromptDialogFragment {

    static final private String TAG = OneTimePrompt.class.getSimpleName();

    @Override
    protected String getFragmentTag() {
        return "fragment_tag_OneTimePromptView";
    }

}
