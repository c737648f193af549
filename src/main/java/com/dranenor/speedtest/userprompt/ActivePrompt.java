package com.dranenor.speedtest.userprompt;

/**
 * The visible form of a Prompt, created through PromptFactory.
 */
public interface ActivePrompt
{

	/**
	 * Compares content <br>
	 * <b>NOT</b> object equality!
	 * @return <code>true</code> when both prompts <i>will behave equally</i>
	 */
	public boolean matches(Prompt prompt);

	/**
	 * Shows the ActivePrompt
	 */
	public void show();
	
	/**
	 * Removes the prompt
	 */
	public void dismiss();
	
}
