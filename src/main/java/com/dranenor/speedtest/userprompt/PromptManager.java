package com.dranenor.speedtest.userprompt;

/**
 * Single-slot publisher of the current prompt. Each manager holds at most one listener.
 */
public interface PromptManager
{
	public static interface Listener
	{
		/**
		 * Notifies observers that a new prompt should be displayed <br>
		 * or that the current prompt should be removed<br>
		 */
		public void onChanged();	
	}

    /**
     * Registers the Listener to receive updates 
     */
    public void setListener(Listener listener);
    
    /**
     * Unregisters any Listener that may be attached
     */
    public void clearListener();
    
    /**
     * This will fetch the current highest priority prompt <br>
     * <br>
     * @note if the prompt has been completed then it should <br>
     * be removed to ensure follow up prompts <br>
     * can be made apparent upon a call to getCurrentPrompt.<br>
     * <br>
     * @return <code>null</code> if there's no visible prompt otherwise the prompt
     */
    public Prompt getCurrentPrompt();
	
}
