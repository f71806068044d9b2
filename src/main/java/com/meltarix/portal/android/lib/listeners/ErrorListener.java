/*
 * Empty interface: it declares no methods, so implementing it requires nothing.
 */
package com.meltarix.portal.android.lib.listeners;

public interface ErrorListener {}
