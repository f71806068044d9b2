package com.meltarix.portal.android.optin;

/**
 * OptIn modes.
 */

public final class OptInMode {

	/**
	 * Constant for Mode One.
	 */
	public static final int MODE_ONE = 1;

	/**
	 * Constant for Mode two.
	 */
	public static final int MODE_TWO = 2;

	/**
	 * The popup dialog's mode, which the crash opt-in listener handles as mode one.
	 */
	public static final int POPUP = MODE_ONE;

	/**
	 * Lists every valid mode; add any new constant here too.
	 */
	private static final int[] MODE_VALUES = { MODE_ONE, MODE_TWO };
	
	/**
	 * Protected rather than private, so subclasses and this package can still call it.
	 */
	protected OptInMode() {
		//prevents instantiation
	}
	
}
