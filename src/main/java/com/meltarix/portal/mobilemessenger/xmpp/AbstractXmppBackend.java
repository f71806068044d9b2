package com.meltarix.portal.mobilemessenger.xmpp;

import com.meltarix.portal.mobilemessenger.MessengerException;
import com.meltarix.portal.mobilemessenger.SuccessErrorCallback;
import com.meltarix.portal.mobilemessenger.gateway.GatewayException;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;
import com.meltarix.portal.mobilemessenger.xmpp.model.Labeled;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.util.XmppStringUtils;

/**
 * Base for XMPP backends. Resolves the live connection from the ChatService, and offers blocking
 * and callback-based sending of IQs and messages.
 */
public abstract class AbstractXmppBackend {
    private static final String TAG = "XMPPGenericBackend";

    protected final ChatService connectionHolder;
    private final Labeled jidSource;

    /**
     *
     * @param connectionHolder {@link ChatService}
     */
    public AbstractXmppBackend(ChatService connectionHolder) {
        this(connectionHolder, null);
    }

    /**
     * @param connectionHolder {@link ChatService}
     * @param jidSource        Provides a JID which is used if no JID is available from the connection
     */
    public AbstractXmppBackend(ChatService connectionHolder, Labeled jidSource) {
        this.connectionHolder = connectionHolder;
        this.jidSource = jidSource;
    }

    /**
     * Sends an IQ request to the other side and blocks until a response or an error arrives.
     * The IQ must have a stanza ID assigned. See {@link #verifyStanzaId(IQ)}
     *
     * @param iq {@link IQ}
     * @return Response IQ
     * @throws MessengerException on error
     */
    @Nullable
    protected final Stanza sendIqSync(IQ iq) throws MessengerException {
        // Single-element arrays let the anonymous callbacks hand the response or the error back to
        // the waiting thread. The latch is released by whichever fires first.
        final Stanza[] stanzas = new Stanza[1];
        final CountDownLatch latch = new CountDownLatch(1);
        final Exception[] errors = new Exception[1];
        try {
            StanzaListener stanzaListener =
                    new StanzaListener() {
                        @Override
                        public final void processStanza(Stanza stanza)
                                throws SmackException.NotConnectedException {
                            stanzas[0] = stanza;
                            latch.countDown();
                        }
                    };
            ExceptionCallback exceptionCallback =
                    new ExceptionCallback() {
                        @Override
                        public final void processException(Exception e) {
                            errors[0] = e;
                            latch.countDown();
                        }
                    };

            XMPPConnection connection = getConnection();
            try {
                connection.sendIqWithResponseCallback(iq, stanzaListener, exceptionCallback);
            } catch (SmackException.NotConnectedException | InterruptedException e) {
                Logger2.warn(TAG, "Could not send IQ", e);
                throw new GatewayException(e);
            }
            // The ID check runs after the IQ has gone out. A missing ID raises a RuntimeException
            // that leaves this method unwrapped, not as a MessengerException.
            verifyStanzaId(iq);
        } catch (GatewayException g) {
            errors[0] = g;
            latch.countDown();
        }
        try {
            // Waits with no timeout. Apart from interruption, it returns only after a callback or
            // the catch above has counted down.
            latch.await();
        } catch (InterruptedException e) {
            // After an interruption neither slot may be set, so the interrupt is restored and the
            // method throws.
            Logger2.warn(TAG, "Failed to send iq", e);
            Thread.currentThread().interrupt();
            throw MessengerException.fromThrowable(e);
        }
        if (errors[0] != null) {
            throw MessengerException.fromThrowable(errors[0]);
        }
        return stanzas[0];
    }

    /**
     * Every IQ sent through this class must carry a stanza ID. Otherwise an unchecked exception is
     * thrown.
     */
    private static void verifyStanzaId(IQ iq) {
        if (iq.getStanzaId() == null) {
            throw new RuntimeException("Ids unavailable");
        }
    }

    /**
     * Sends the IQ and returns a collector for its response. The returned collector belongs to the
     * caller.
     */
    protected final StanzaCollector createCollectorAndSend(IQ iq) throws GatewayException {
        XMPPConnection connection = getConnection();
        StanzaCollector collector;
        try {
            collector = connection.createStanzaCollectorAndSend(iq);
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            Logger2.warn(TAG, "Could not send IQ", e);
            throw new GatewayException(e);
        }
        verifyStanzaId(iq);
        return collector;
    }

    /**
     * Creates a {@link StanzaCollector} for the given filter and sends the IQ.
     *
     * @param receiptIq IQ to send
     * @param filter    A StanzaFilter
     * @return Returns the StanzaCollector
     * @throws GatewayException on error
     * @see StanzaFilter
     * @see StanzaCollector
     */
    @Nullable
    public final StanzaCollector createFilteredCollector(IQ receiptIq, StanzaFilter filter) throws GatewayException {
        // Responses are matched by the caller's filter rather than by stanza ID. The ID check
        // still runs after sending.
        XMPPConnection connection = getConnection();
        StanzaCollector collector;
        try {
            collector = connection.createStanzaCollectorAndSend(filter, receiptIq);
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            throw new GatewayException(e);
        }
        verifyStanzaId(receiptIq);
        return collector;
    }

    /**
     * Requires connectionHolder to be an XmppConnectionManager2; any other ChatService makes the
     * cast throw. The result arrives asynchronously through listener or callback.
     */
    protected final void sendIqWithCallbacks(IQ iq, StanzaListener listener, ExceptionCallback callback) {
        ((XmppConnectionManager2) connectionHolder).sendIq(iq, ConnectionState.ONLINE, listener, callback);
    }

    /**
     * @param message {@link Message}
     * @throws IOException if no Ack was received
     */
    protected final void sendMessageAndAwaitAck(Message message) throws IOException {
        // Released only by a stanza with the same ID as the message that carries the "archived"
        // extension in the jabber:client namespace.
        final CountDownLatch latch = new CountDownLatch(1);
        StanzaListener listener =
                new StanzaListener() {
                    @Override
                    public final void processStanza(Stanza stanza) {
                        if (stanza.hasExtension("archived", "jabber:client")) {
                            Logger2.info2(TAG, "Got ACK for sent message");
                            latch.countDown();
                        } else {
                            Logger2.warn(TAG, "Got message, but was not an ACK");
                        }
                    }
                };
        // Add the listener prior to sending the message
        final XMPPConnection connection = getConnection();
        // The listener is registered before sending, so an ack that arrives immediately is not
        // missed. The filter uses the message's stanza ID, so that ID must be set beforehand.
        connection.addAsyncStanzaListener(listener, new StanzaIdFilter(message.getStanzaId()));
        // Send the message
        try {
            // The connection is looked up again. If it is no longer ONLINE, this throws
            // GatewayException, and the finally block still removes the listener.
            final XMPPConnection connection2 = getConnection();
            try {
                connection2.sendStanza(message);
            } catch (SmackException.NotConnectedException | InterruptedException e) {
                throw new GatewayException(e);
            }
            // Now wait for the ack to be received
            // tear down the listener after the timeout
            try {
                // The ack timeout is the connection's packet reply timeout, in milliseconds.
                if (!latch.await(connection.getPacketReplyTimeout(), TimeUnit.MILLISECONDS)) {
                    // we got no ack
                    throw new IOException("Sent message was not acknowledged in time");
                }
            } catch (InterruptedException e) {
                // Interruption surfaces as an unchecked exception, not as the declared
                // IOException.
                throw new RuntimeException(e);
            }
        } finally {
            // Removed in finally, so the listener never outlives the call, whether it ends by ack,
            // timeout or send failure.
            connection.removeAsyncStanzaListener(listener);
        }
    }

    /**
     * See {@link #findConnection()}
     *
     * @return {@link XMPPConnection}
     * @throws GatewayException on error
     */
    @Nonnull
    public final XMPPConnection getConnection() throws GatewayException {
        // Turns the null from findConnection into GatewayException, so callers never get null.
        XMPPConnection connection = findConnection();
        if (connection == null) {
            throw new GatewayException();
        }
        return connection;
    }

    /**
     * @return XMPPConnection Returns a connection if XMPPConnectionManager2 connectionHolder holds an ONLINE {@link
     * ConnectionState}. Return null otherwise.
     */
    @Nullable
    protected final XMPPConnection findConnection() {
        // Only an XmppConnectionManager2 holder can supply a connection. Any other holder,
        // including null, yields null.
        if (connectionHolder instanceof XmppConnectionManager2) {
            ConnectionState state = connectionHolder.getRepository();
            // Any state other than ONLINE is logged and yields null.
            if (state == ConnectionState.ONLINE) {
                return connectionHolder.getConnection();
            }
            Logger2.error(TAG, "No connection available in state: " + state);
            return null;
        }
        Logger2.info2(TAG, "Cannot get connection from " + (connectionHolder != null ? connectionHolder.getClass() : null));
        return null;
    }

    /**
     * Returns the user's own JID from the connection or the last connected one.
     */
    @Nullable
    public final String getUserJid() {
        // Fallback order: the connection's current user, then the JID last kept by the manager,
        // then jidSource. The result is reduced to its bare JID, and null stays null.
        XMPPConnection connection = findConnection();
        String s = null;
        if (connection != null && connection.getUser() != null) {
            s = connection.getUser().toString();
        }
        if (s == null && connectionHolder instanceof XmppConnectionManager2) {
            XmppConnectionManager2 manager = (XmppConnectionManager2) connectionHolder;
            s = manager.jid;
            Logger2.info2(TAG, "Using last connected JID: " + (s != null) + ", connection available: "
                    + (connection != null));
        }
        if (s == null && jidSource != null) {
            s = jidSource.getLabel();
        }
        return s != null ? XmppStringUtils.parseBareJid(s) : null;
    }

    /**
     * Requires the user's own JID.
     *
     * @return JID
     * @throws RuntimeException if JID is not available.
     */
    @Nonnull
    public final String requireUserJid() {
        // Unchecked variant. getUserJidOrThrow differs only in throwing IOException.
        String jid = getUserJid();
        if (jid == null) {
            throw new RuntimeException("User JID unavailable");
        }
        return jid;
    }

    /**
     * Requires the user's own JID.
     *
     * @return Jid
     * @throws IOException if the JID is not available
     */
    @Nonnull
    public final String getUserJidOrThrow() throws IOException {
        String jid = getUserJid();
        if (jid == null) {
            throw new IOException("User JID unavailable");
        }
        return jid;
    }

    /**
     * A single object serves as both StanzaListener and ExceptionCallback, so it can be passed for
     * both parameters. Errors go to the callback, and subclasses handle the stanza.
     */
    protected abstract static class CallbackStanzaListener<T> implements ExceptionCallback, StanzaListener {
        protected final SuccessErrorCallback<T, Exception> callback;

        public CallbackStanzaListener(SuccessErrorCallback<T, Exception> callback) {
            this.callback = callback;
        }

        @Override
        public void processException(Exception e) {
            callback.onError(e);
        }
    }

    /**
     * Calls {@link SuccessErrorCallback#onSuccess(Object)} for any response stanza.
     */
    protected static final class VoidResultListener extends CallbackStanzaListener<Void> {

        public VoidResultListener(SuccessErrorCallback<Void, Exception> callback) {
            super(callback);
        }

        @Override
        public final void processStanza(Stanza stanza) throws SmackException.NotConnectedException {
            // Any response stanza counts as success, and its content is not inspected.
            final Void none = null;
            callback.onSuccess(none);
        }
    }
}
