/*
 * Plain title and message prompt with no confirm or dismiss of its own; its dialog is made through
 * the factory's createOneTimePrompt.
 */
package com.dranenor.speedtest.userprompt;

public class MessagePrompt implements Prompt {

    private final String title;
    private final String message;


    public MessagePrompt(String title, String message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public long getId() {
        // Per-instance identity hash, so two prompts with equal title and message still get
        // different ids.
        return System.identityHashCode(this);
    }

    @Override
    public ActivePrompt createPrompt(PromptFactory factory) {
        return factory.createOneTimePrompt(this);
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
