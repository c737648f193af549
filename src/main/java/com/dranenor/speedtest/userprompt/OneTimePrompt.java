/*
 * Timestamped prompt that reports its completion to its manager once, recording whether the user
 * confirmed it.
 */
package com.dranenor.speedtest.userprompt;

public class OneTimePrompt extends BasePrompt implements Prompt {

    /**
     * Set to null after the first completion, so later confirm or dismiss calls do nothing.
     */
    private OneTimePromptManager manager;
    private final long timestamp;
    private boolean accepted = false;

    public OneTimePrompt(OneTimePromptManager manager, long timestamp, String title, String message) {
        super(title, message);
        this.manager = manager;
        this.timestamp = timestamp;
    }


    @Override
    public long getId() {
        return System.identityHashCode(this);
    }

    @Override
    public ActivePrompt createPrompt(PromptFactory factory) {
        return factory.createFeedbackPrompt(this);
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void confirm() {
        if (manager != null) {
            // Set only here, so a dismissed prompt reads as not accepted.
            accepted = true;
            notifyManager();
        }
    }

    @Override
    public void dismiss() {
        if (manager != null) {
            notifyManager();
        }
    }

    public boolean isAccepted() {
        return accepted;
    }

    private void notifyManager() {
        assert this.manager != null;
        // Cleared before the callback so a confirm or dismiss triggered during onPromptCompleted
        // cannot report again.
        OneTimePromptManager manager = this.manager;
        this.manager = null;
        manager.onPromptCompleted(this);
    }
}
