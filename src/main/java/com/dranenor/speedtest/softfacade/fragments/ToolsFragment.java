/*
 * Adds nothing to ServerSettingsFragment and inherits all its behavior.
 */
package com.dranenor.speedtest.softfacade.fragments;

public class ToolsFragment extends ServerSettingsFragment {
}
