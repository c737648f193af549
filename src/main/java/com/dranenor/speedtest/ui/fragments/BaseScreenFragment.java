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
	protected void setTitle() {}

	/**
	 * The map button stays hidden here (detailsVisible is false), so there is nothing to open.
	 */
	@Override
	protected void onMapClicked() {}
}
