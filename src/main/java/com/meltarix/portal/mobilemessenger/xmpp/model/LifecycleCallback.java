/*
 * Signals that an operation has opened and later closed; history fetches take it.
 */
package com.meltarix.portal.mobilemessenger.xmpp.model;

public interface LifecycleCallback {
    void onOpen();
    void onClose();
}
