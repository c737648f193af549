/*
 * Shows the upgrade offer for the UpgradePrompt whose id the fragment was created with, and passes
 * the answer to it. The positive button opens the store through upgrade, any other button
 * declines, and cancelling the dialog cancels the prompt. Touches outside the dialog do not cancel
 * it.
 */
package com.dranenor.speedtest.userprompt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import org.zwanoo.android.speedtesu.R;

public class UpgradeDialogFragment extends BasePromptFragment<UpgradePrompt> 
{
	private static final String TAG = UpgradeDialogFragment.class.getSimpleName();
	
	private GuardedClickListener clickListener = new GuardedClickListener()
	{
		@Override
		public void onButtonClick(DialogInterface dialog, int which)
		{
			if( which == DialogInterface.BUTTON_POSITIVE ) {
				upgrade();
			} else {
				// User declines
				decline();
			}
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{		
		String ver = null;
		
		UpgradePrompt prompt = getPrompt();		
		// Without a prompt the version stays null, and the message is formatted with null in its
		// place.
		if( prompt != null ) {
			ver = prompt.getVersion().getVersion();
		}
		
		String msg = getActivity().getString(R.string.we_have_a_new_version_available_would_you_like_to_upgrade_now_, ver );
		
		AlertDialog.Builder builder = createDialogBuilder();
        
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.yes_, clickListener);
		builder.setNegativeButton(R.string.no_thanks, clickListener);
	       
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
	}
	
	@Override
	protected String getFragmentTag() {
		return "fragment_update_available";
	}
	
	@Override
    public void onCancel(DialogInterface dialog) {
        UpgradePrompt prompt = getPrompt();
        if( prompt != null ) { 
        	prompt.cancel();
        }
    }
	
	final void upgrade() 
	{
		UpgradePrompt prompt = getPrompt();
        if( prompt != null ) { 
        	// The activity is the context used to launch the store; upgrade throws when it is
        	// null.
        	prompt.upgrade(getActivity());
        }
	}
	
	final void decline()
	{
		UpgradePrompt prompt = getPrompt();
        if( prompt != null ) { 
        	prompt.decline();
        }
	}
	
}
