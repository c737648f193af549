/*
 * Shows the dialog that asks the user to turn on background coverage reporting, and passes the
 * answer to the BackgroundPrompt whose id the fragment was created with. The enable button calls
 * enable, any other button calls decline, and cancelling the dialog calls cancel. Each of these
 * does nothing when getPrompt yields no prompt. Touches outside the dialog are ignored, so only a
 * button or a cancel ends it.
 */
package com.dranenor.speedtest.userprompt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import org.zwanoo.android.speedtesu.R;

public class BackgroundDialogFragment extends BasePromptFragment<BackgroundPrompt>
{
    private static final String TAG = BackgroundDialogFragment.class.getSimpleName();

    /**
     * Only the positive button counts as consent; the negative button, or any other value of
     * which, is treated as a decline.
     */
    private GuardedClickListener clickListener = new GuardedClickListener() {
        @Override
        public void onButtonClick(DialogInterface dialog, int which)
        {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                enable();
            } else {
                // User declines
                decline();
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String msg = getActivity().getString(R.string.coverage_enable_background );

        AlertDialog.Builder builder = createDialogBuilder();

        builder.setTitle(R.string.coverage_enable_background_title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.enable, clickListener);
        builder.setNegativeButton(R.string.no_thanks_capitalized, clickListener);

        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Once the dialog has started, the message is set again from the same string resource
        // through setMessageWithLinks.
        setMessageWithLinks(R.string.coverage_enable_background);
    }

    @Override
    protected String getFragmentTag() {
        return "fragment_enable_background_report";
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        BackgroundPrompt prompt = getPrompt();
        if (prompt != null) {
            prompt.cancel();
        }
    }

    final void enable()
    {
        BackgroundPrompt prompt = getPrompt();
        if (prompt != null) {
            prompt.enable();
        }
    }

    final void decline()
    {
        BackgroundPrompt prompt = getPrompt();
        if (prompt != null) {
            prompt.decline();
        }
    }
}
