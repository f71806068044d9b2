package com.meltarix.portal.android.lib.login;

import java.io.IOException;

/**
 * Runs the login steps and returns the outcome; network failures arrive as IOException.
 */
public interface LoginExecutor {

	/**
	 * Executes the login steps.
	 */
	LoginHandler.LoginResult getLoginResult() throws IOException;
}
