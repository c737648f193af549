/*
 * Dialog for a PrivacyReminderPrompt showing fixed resource strings with clickable links, removing
 * the prompt from its queue when OK is pressed or the dialog is dismissed.
 */
package com.dranenor.speedtest.userprompt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import org.zwanoo.android.speedtesu.R;

public class PrivacyReminderDialogFragment extends BasePromptFragment<PrivacyReminderPrompt> {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = createDialogBuilder();
        final PrivacyReminderPrompt prompt = getPrompt();
        if (prompt != null) {
            builder.setTitle(getActivity().getString(R.string.privacyreminder_title));
            builder.setMessage(getActivity().getString(R.string.privacyreminder_message));
            builder.setPositiveButton(getActivity().getString(R.string.ok_uppercase),
                    new GuardedClickListener() {
                        @Override
                        protected void onButtonClick(DialogInterface dialogInterface, int i) {
                            // Pressing OK also closes the dialog, so onDismiss calls dismiss
                            // again; the second removal finds nothing and notifies no one.
                            prompt.dismiss();
                        }
                    });
        }
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs once the dialog's views exist so the message view can be found; re-setting the text
        // with a link movement method makes links in the string clickable.
        setMessageWithLinks(R.string.privacyreminder_message);
    }


    @Override
    protected String getFragmentTag() {
        return "fragment_tag_PrivacyPolicyReminderPromptView";
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        PrivacyReminderPrompt prompt = getPrompt();
        if (prompt != null) {
            prompt.dismiss();
        }
    }
}
