/*
 * Dialog showing a PromptModel's title and message with an OK button that confirms the prompt,
 * while cancelling it, as by a back press, dismisses the prompt.
 */
package com.dranenor.speedtest.userprompt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import org.zwanoo.android.speedtesu.R;

public abstract class PromptDialogFragment extends BasePromptFragment<PromptModel> {

    /**
     * Guarded, so a click delivered while the fragment is paused does not confirm the prompt.
     */
    private GuardedClickListener clickListener = new GuardedClickListener() {
        @Override
        protected void onButtonClick(DialogInterface dialogInterface, int i) {
            confirmPrompt();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = createDialogBuilder();
        PromptModel prompt = getPrompt();
        if (prompt != null) {
            String message = prompt.getMessage();
            if (message != null) {
                builder.setMessage(message);
            }
            String title = prompt.getTitle();
            if (title != null) {
                builder.setTitle(title);
            }
            // The button is added only with a prompt; without one there is nothing to confirm.
            builder.setPositiveButton(R.string.ok_uppercase, clickListener);
        }
        Dialog dialog = builder.create();
        // Outside taps cannot cancel, so onCancel comes only from a back press or a cancel() call.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        dismissPrompt();
    }

    final void confirmPrompt() {
        PromptModel prompt = getPrompt();
        if (prompt != null) {
            prompt.confirm();
        }
    }

    private void dismissPrompt() {
        PromptModel prompt = getPrompt();
        if (prompt != null) {
            prompt.dismiss();
        }
    }
}
