package com.dranenor.speedtest.userprompt;

/**
 * A Prompt represents the a callback driven interaction with an
 * application user. A notification for display will be received
 * along with a callback for user interaction.
 * 
 * Upon user interaction the callback interface will send back a
 * unique choice for which visible option (e.g. button click)
 * the user took. It is up to the implementation and callee
 * respectively to know how to map that choice to a course
 * of action.
 * 
 */
public interface Prompt
{
	/**
	 * This will provide a unique identifier
	 */
	public long getId();

	/**
	 * when a prompt is determined to be visible then
	 * its the responsibility of the coordinator to
	 * ask the prompt to materialize itself.
	 */
	public ActivePrompt createPrompt(PromptFactory factory);

}
