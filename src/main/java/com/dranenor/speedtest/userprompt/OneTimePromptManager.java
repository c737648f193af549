/*
 * Prompt manager that takes timestamped messages and learns when a prompt completes.
 */
package com.dranenor.speedtest.userprompt;

public interface OneTimePromptManager extends PromptManager {

    void enqueue(String timestamp, String message);

    void onPromptCompleted(OneTimePrompt prompt);
}
