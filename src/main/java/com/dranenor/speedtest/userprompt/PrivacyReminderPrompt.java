/*
 * Prompt that removes itself from its MessagePromptQueue when dismissed and builds its dialog
 * through the factory's createReportPrompt.
 */
package com.dranenor.speedtest.userprompt;

public class PrivacyReminderPrompt implements Prompt {

    private final MessagePromptQueue queue;

    public PrivacyReminderPrompt(MessagePromptQueue queue) {
        this.queue = queue;
    }

    @Override
    public long getId() {
        return System.identityHashCode(this);
    }

    @Override
    public ActivePrompt createPrompt(PromptFactory factory) {
        return factory.createReportPrompt(this);
    }

    public void dismiss() {
        // Repeat calls are harmless because the queue notifies only on an actual removal.
        queue.removePrompt(this);
    }
}
