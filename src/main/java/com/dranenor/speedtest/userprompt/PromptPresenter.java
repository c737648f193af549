/*
 * Keeps at most one visible ActivePrompt in step with a PromptManager's current prompt. attach
 * registers this presenter as the listener and syncs at once. Each change then shows, replaces or
 * dismisses the visible prompt, and detach unregisters the presenter and dismisses the prompt.
 */
package com.dranenor.speedtest.userprompt;

/**
 * Encapsulates coordination logic to receive notifications
 * from PromptManager and present active prompts.
 */
public class PromptPresenter implements PromptManager.Listener {

    private final PromptManager promptManager;
    private final PromptFactory promptFactory;
    private ActivePrompt activePrompt;

    public PromptPresenter(PromptManager promptManager, PromptFactory promptFactory)
    {
        this.promptManager = promptManager;
        this.promptFactory = promptFactory;
    }

    public void detach()
    {
        promptManager.clearListener();
        dismissActive();
    }

    public void attach()
    {
        subscribe();
    }

    private void subscribe()
    {
        promptManager.setListener(this);

        onChanged();
    }

    @Override
    public void onChanged()
    {
        Prompt prompt = promptManager.getCurrentPrompt();

        if (prompt == null) {
            dismissActive();
        } else if (activePrompt == null) {
            showPrompt(prompt);
        } else if (!activePrompt.matches(prompt)) {
            // Replacement happens only when the contents differ. A visible prompt that matches the
            // new one is left in place, so an equivalent prompt does not reopen the dialog.
            replacePrompt(prompt);
        }
    }

    private void dismissActive()
    {
        if (activePrompt != null) {
            ActivePrompt dismiss = activePrompt;
            // The field is cleared before dismiss runs, so an onChanged arriving during dismissal
            // finds no active prompt and does not dismiss it twice.
            activePrompt = null;
            dismiss.dismiss();
        }
    }

    private void showPrompt(Prompt prompt)
    {
        activePrompt = prompt.createPrompt(promptFactory);
        activePrompt.show();
    }

    private void replacePrompt(Prompt prompt)
    {
        dismissActive();
        showPrompt(prompt);
    }

}
