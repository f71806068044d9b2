package com.meltarix.portal.android.optin;

/**
 * Provides an {@link OptInCallback}.
 */

public interface OptInCallbackProvider {
	
	/**
	 * @return The OptInCallback.
	 */
	OptInCallback getCallback();

}
