/*
 * FIFO queue whose head is the current prompt; the one listener hears of changes when the queue
 * gains its first prompt or loses any prompt.
 */
package com.dranenor.speedtest.userprompt;

import java.util.LinkedList;

public class BasePromptQueue implements PromptManager {
    private LinkedList<Prompt> prompts = new LinkedList<>();
    private Listener listener;

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void clearListener() {
        this.listener = null;
    }

    public void removePrompt(Prompt prompt) {
        // Only a prompt actually present triggers a notification, so removing an absent or already
        // removed prompt is silent.
        if (prompts.remove(prompt)) {
            notifyListener();
        }
    }

    protected void notifyListener() {
        if (listener != null) {
            listener.onChanged();
        }
    }

    @Override
    public Prompt getCurrentPrompt() {
        return prompts.isEmpty() ? null : prompts.getFirst();
    }

    protected boolean addAndCheckEmpty(Prompt prompt) {
        boolean empty = prompts.isEmpty();
        prompts.add(prompt);
        return empty;
    }
}
