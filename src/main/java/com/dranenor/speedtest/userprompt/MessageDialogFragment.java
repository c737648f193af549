/*
 * Shows a MessagePrompt's title and message in a dialog without buttons that neither back nor
 * outside taps can cancel, so it stays until dismissed from code.
 */
package com.dranenor.speedtest.userprompt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

public class MessageDialogFragment extends BasePromptFragment<MessagePrompt> {
    static final private String TAG = MessagePrompt.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = createDialogBuilder();
        MessagePrompt prompt = getPrompt();
        // With no matching prompt the dialog is built empty; a null title or message is simply
        // left out.
        if (prompt != null) {
            String message = prompt.getMessage();
            if (message != null) {
                builder.setMessage(message);
            }
            String title = prompt.getTitle();
            if (title != null) {
                builder.setTitle(title);
            }
        }
        Dialog dialog = builder.create();
        // Blocks outside taps, which setCancelable(false) in onCreate does not cover on the dialog
        // itself.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    protected String getFragmentTag() {
        return "fragment_tag_LockoutPromptView";
    }
}
