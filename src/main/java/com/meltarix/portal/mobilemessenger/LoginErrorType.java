/*
 * Kinds of login failure: an unknown cause or an invalid token.
 */
package com.meltarix.portal.mobilemessenger;

public enum LoginErrorType {
    UNKNOWN,
    LOGIN_ERROR_INVALID_TOKEN,
}
