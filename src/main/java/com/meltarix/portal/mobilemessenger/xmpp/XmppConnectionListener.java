package com.meltarix.portal.mobilemessenger.xmpp;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

/**
 * Listens to connection state change events and updates the
 * {@link XmppConnectionManager2} accordingly.
 *
 * From a consumers point of view, connected means we have a connection
 * but we're not authenticated yet. Authenticated means we have a
 * connection and we're authenticated.
 */
public final class XmppConnectionListener implements ConnectionListener {

    /**
     * Maps Smack connection callbacks onto the manager's states.
     */
    private XmppConnectionManager2 manager;

    public XmppConnectionListener(XmppConnectionManager2 xmppConnectionManager2) {
        this.manager = xmppConnectionManager2;
    }

    @Override
    public final void connected(final XMPPConnection xmppConnection) {
        manager.onAuthWaiting();
    }

    @Override
    public final void authenticated(final XMPPConnection xmppConnection, final boolean resumed) {
        // Only authentication moves the manager online, whether or not the stream was resumed.
        manager.onOnline();
    }

    @Override
    public final void reconnectionSuccessful() {
        // A successful reconnect is treated like connected(): the manager waits for authentication
        // again.
        manager.onAuthWaiting();
    }

    @Override
    public final void connectionClosed() {
        manager.onOffline();
    }

    @Override
    public final void connectionClosedOnError(final Exception ex) {
        // An error close is handled like a normal close. The exception is not kept.
        manager.onOffline();
    }

    @Override
    public final void reconnectingIn(final int seconds) {
        // Nothing to do here
    }

    @Override
    public final void reconnectionFailed(final Exception ex) {
        // Nothing to do here
    }
}
