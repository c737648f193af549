/*
 * Queue-owned prompt whose confirm and dismiss both remove it from its MessagePromptQueue, letting
 * the next queued prompt become current.
 */
package com.dranenor.speedtest.userprompt;

public class ManagedPrompt extends BasePrompt implements Prompt {

    private final MessagePromptQueue queue;

    public ManagedPrompt(MessagePromptQueue queue, String title, String message) {
        super(title, message);
        this.queue = queue;
    }

    @Override
    public long getId() {
        // Identity hash of this instance, so the id is not stable across process restarts.
        return System.identityHashCode(this);
    }

    @Override
    public ActivePrompt createPrompt(PromptFactory factory) {
        return factory.createLockoutPrompt(this);
    }

    @Override
    public void confirm() {
        queue.removePrompt(this);
    }

    @Override
    public void dismiss() {
        queue.removePrompt(this);
    }
}
