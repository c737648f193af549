/*
 * Dialog fragment that binds itself to one prompt by id and shows itself at most once per stored
 * fragment manager. onCreate takes the application's current prompt only when its id matches, so
 * getPrompt() stays null for a stale id and subclasses must build a dialog without one. onResume
 * and onPause keep a resumed flag that GuardedClickListener uses to drop clicks arriving while the
 * fragment is not resumed.
 */
package com.dranenor.speedtest.userprompt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.dranenor.speedtest.SpeedTestApplication;

public abstract class BasePromptFragment<T> extends DialogFragment implements ActivePrompt {
    private T prompt;
    /**
     * Manager to show into on the next show() call, cleared when used or when dismissed while
     * detached, so each setPendingTransaction allows one show.
     */
    private FragmentManager pendingTransaction;
    private boolean resumed = false;
    private long promptId;

    public void setPendingTransaction(FragmentManager pendingTransaction) {
        this.pendingTransaction = pendingTransaction;
    }

    protected abstract String getFragmentTag();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments must be set before creation; a missing key reads as 0, which matches no prompt
        // unless one has that id.
        promptId = args.getLong("key_prompt_id");

        SpeedTestApplication app = (SpeedTestApplication) getActivity().getApplication();
        Prompt prompt = app.getUserPrompt().getCurrentPrompt();
        if (prompt != null && prompt.getId() == promptId) {
            setPrompt(prompt);
        }
    }

    @Override
    public void show() {
        if (pendingTransaction != null) {
            FragmentManager transaction = pendingTransaction;
            // Cleared before showing so a repeated show() call does not add the fragment twice.
            pendingTransaction = null;
            show(transaction, getFragmentTag());
        }
    }

    @Override
    public void dismiss() {
        // Not attached yet: drop the pending manager so a later show() cannot display a dialog
        // already dismissed.
        if (getFragmentManager() == null) {
            pendingTransaction = null;
            return;
        }
        super.dismiss();
    }

    @Override
    public boolean matches(Prompt prompt) {
        return prompt != null && this.promptId == prompt.getId();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    protected void setPrompt(Prompt prompt) {
        // Unchecked cast: callers must pass a prompt of the subclass's type T, or a
        // ClassCastException appears where the typed value is used.
        this.prompt = (T) prompt;
    }

    protected T getPrompt() {
        return prompt;
    }

    protected boolean isPromptResumed() {
        return resumed;
    }

    protected AlertDialog.Builder createDialogBuilder() {
        // The builder constructor taking a theme exists only from API 11, so older devices get the
        // default theme.
        return (Build.VERSION.SDK_INT < 11) ?
                new AlertDialog.Builder(getActivity()) :
                new AlertDialog.Builder(getActivity(), getTheme());
    }

    protected void setMessageWithLinks(int id) {
        try {
            TextView textMessage = ((TextView) getDialog().findViewById(android.R.id.message));
            textMessage.setText(id);
            textMessage.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (ClassCastException | NullPointerException e) {
            Log.w("PromptViewBase", String.format("Failure setting prompt message with links for messge %s", getActivity().getString(id)));
        }
    }

    /**
     * Click listener that only forwards clicks while the fragment is resumed.
     */
    protected abstract class GuardedClickListener implements DialogInterface.OnClickListener {

        @Override
        final public void onClick(DialogInterface dialogInterface, int i) {
            if (isPromptResumed()) {
                onButtonClick(dialogInterface, i);
            }
        }

        protected abstract void onButtonClick(DialogInterface dialogInterface, int i);
    }
}
