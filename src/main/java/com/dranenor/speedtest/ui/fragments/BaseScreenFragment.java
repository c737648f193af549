package com.dranenor.speedtest.ui.fragments;

import com.dranenor.speedtest.softfacade.fragments.BaseResultsFragment;

/**
 * Suppresses the default title handling of <code>BaseResultsFragment</code>
 */
public class BaseScreenFragment extends BaseResultsFragment
{	
	/**
	 * An empty body leaves the title untouched, so subclasses of this fragment never get the title
	 * set by the parent class.
	 */
	@Override
	protected void setTitle() {}
}
