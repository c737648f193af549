/*
 * Displayable title and message plus the two ways a user can close a prompt.
 */
package com.dranenor.speedtest.userprompt;

public interface PromptModel {

    String getMessage();

    String getTitle();

    void confirm();

    void dismiss();
}
