/*
 * Checked exception type with no fields or message of its own.
 */
package com.meltarix.portal.mobilemessenger.library.prefs;

public final class CacheClearException extends Exception {}
