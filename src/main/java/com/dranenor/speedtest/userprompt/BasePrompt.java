/*
 * Immutable title and message holder that prompt types extend, leaving confirm and dismiss to the
 * subclasses.
 */
package com.dranenor.speedtest.userprompt;

public abstract class BasePrompt implements PromptModel {

    private final String title;
    private final String message;

    public BasePrompt(String title, String message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getTitle() {
        return title;
    }

}
