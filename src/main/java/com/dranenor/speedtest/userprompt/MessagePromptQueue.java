/*
 * Queue that notifies its listener only when an added prompt becomes the current one.
 */
package com.dranenor.speedtest.userprompt;

public class MessagePromptQueue extends BasePromptQueue {

    public void enqueue(String title, String message) {
        addPrompt(new ManagedPrompt(this, title, message));
    }

    public void addPrompt(Prompt prompt) {
        if (addAndCheckEmpty(prompt)) {
            notifyListener();
        }
    }


}
