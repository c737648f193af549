/*
 * Holds one background-reporting question and the user's answer to it. The choice starts as
 * Cancel. Enable, decline and cancel each record a choice and report to the manager, but only the
 * first of them to run does so, because each one clears the manager before calling
 * onPromptFinished.
 */
package com.dranenor.speedtest.userprompt;

public class BackgroundPrompt implements Prompt
{
    public enum BackgroundChoice
    {
        Enable,
        Decline,
        Cancel
    }

    private BackgroundPromptManager manager;
    private BackgroundChoice choice;

    public BackgroundPrompt( BackgroundPromptManager manager)
    {
        this.choice = BackgroundChoice.Cancel;
        this.manager = manager;
    }

    @Override
    public long getId() {
        // The identity hash of this object is the id that PromptFactory stores in the fragment
        // arguments.
        return System.identityHashCode(this);
    }

    @Override
    public ActivePrompt createPrompt( PromptFactory factory) {
        return factory.createBackgroundPrompt(this);
    }

    public BackgroundChoice getChoice()
    {
        return choice;
    }

    public void enable()
    {
        if( manager != null ) {
            choice = BackgroundChoice.Enable;
            // Because the field is copied and cleared before the callback, a second click or a
            // late cancel finds manager null and is ignored. A prompt built with a null manager
            // ignores all three actions.
            BackgroundPromptManager mgr = manager;
            // clear it out we no longer need it
            manager = null;
            mgr.onPromptFinished(this);
        }
    }

    public void decline()
    {
        if( manager != null ) {
            choice = BackgroundChoice.Decline;
            BackgroundPromptManager mgr = manager;
            // clear it out we no longer need it
            manager = null;
            mgr.onPromptFinished(this);
        }
    }

    public void cancel()
    {
        if( manager != null ) {
            choice = BackgroundChoice.Cancel;
            BackgroundPromptManager mgr = manager;
            // clear it out we no longer need it
            manager = null;
            mgr.onPromptFinished(this);
        }
    }
}
