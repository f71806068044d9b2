package com.meltarix.portal.mobilemessenger.library.ui.fragments;

/**
 * Callback that asks its implementer to untrust the user shown at a list position.
 */
public interface UntrustListener {
	void onUntrustRequested(int position);
}
