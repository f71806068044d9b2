/*
 * The start and stop pair for presence handling, implemented by PresenceManager.
 */
package com.meltarix.portal.mobilemessenger.xmpp.model;

public interface PresenceCallbacks {

    void start();

    void stop();
}
