/*
 * Empty interface: it declares no methods, so implementing it requires nothing.
 */
package com.meltarix.portal.android.lib.listeners;

@SuppressWarnings("checkstyle:DesignForExtension")
public interface ProgressListener {

}
