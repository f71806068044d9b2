/*
 * Holds one Smack connection with its PingManager, a ConnectionState that starts OFFLINE, and the
 * last LoginErrorType, which starts UNKNOWN. State changes go through setState; when the value
 * actually changes, it tells the event queue to run tasks waiting for the new state. Login work
 * runs on one static single-thread executor via executeTask. Both LoginTask and
 * onMissingCredentials set loginError before calling disconnect, so the error is in place when the
 * OFFLINE change fires. A static helper builds the TCP configuration, and fetchDownloadUrl
 * requires the ONLINE state.
 */
package com.meltarix.portal.mobilemessenger.xmpp;

import com.meltarix.portal.mobilemessenger.LoginErrorType;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.encryption.payload.FileExchangeManager;
import com.meltarix.portal.mobilemessenger.fileexchange.iq.DownloadResultIq;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;

import kotlin.collections.CollectionsKt;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingManager;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Holds the current XMPP connection and its state.
 */
public final class XmppConnectionManager {

    public static final Companion companion = new Companion((byte) 0);
    /**
     * Static and single-threaded: tasks from all instances run one at a time, in submission order.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    final SocketFactory socketFactory;
    final HostnameVerifier hostnameVerifier;
    private final XmppEventQueue eventQueue;
    /**
     * Package-private so LoginTask can log in on it and attach the PingManager.
     */
    AbstractXMPPConnection connection;
    PingManager pingManager;
    ConnectionState state;
    LoginErrorType loginError;

    public static final void disconnectQuietly(final XmppConnectionManager xmppConnectionManager) {
        xmppConnectionManager.disconnect();
    }

    public final void setState(final ConnectionState value) {
        // Setting the same state again neither logs nor runs queued tasks.
        boolean update = state != value;
        if (update) {
            Logger2.debug("XMPPConnectionManager", "Changing state from " + state + " to " + value);
        }
        state = value;
        if (update) {
            // The queue decides which tasks to run from the state reported by its own manager, not
            // from this field.
            eventQueue.runPendingTasks();
        }
    }

    public XmppConnectionManager(SocketFactory socketFactory,
                                 HostnameVerifier hostnameVerifier, XmppEventQueue eventQueue) {
        this.socketFactory = socketFactory;
        this.hostnameVerifier = hostnameVerifier;
        this.eventQueue = eventQueue;

        state = ConnectionState.OFFLINE;
        loginError = LoginErrorType.UNKNOWN;
    }

    public static void executeTask(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Get an URL for downloading the file.
     */
    public final com.meltarix.portal.mobilemessenger.data.XFile fetchDownloadUrl(
                final XFile file, final String forUser) throws IOException {
        // Throws IllegalStateException unless the state is ONLINE.
        assertState(ConnectionState.ONLINE);
        try {
            DownloadResultIq downloadUrlsResultIQ =
                    new FileExchangeManager((XMPPConnection) connection)
                            .requestDownloadUrls(CollectionsKt.listOf(file), forUser);
            // A single-file list is requested, so only the first result is read. Its URL is copied
            // onto the passed-in file, which is then returned.
            file.setDownloadUrl(((XFile) downloadUrlsResultIQ.getFiles().get(0)).getDownloadUrl());
            return file;
        } catch (Exception e) {
            // Any failure, including an empty result list, becomes an IOException without the
            // cause attached.
            throw new IOException("Getting download URL for file failed");
        }
    }


    /**
     * Builds XMPPTCPConnectionConfiguration
     *
     * @param connectionFactory factory for the connection sockets
     * @param hostnameVerifier verifier for the server host name
     * @param domain XMPP domain
     * @param host server host
     * @param port server port
     * @return configuration
     * @throws IOException if the domain or host can't be resolved
     */
     static XMPPTCPConnectionConfiguration createConnectionConfiguration(final SocketFactory
                 connectionFactory, final HostnameVerifier hostnameVerifier, final String domain,
                 final String host, final int port) throws IOException {
        XMPPTCPConnectionConfiguration.Builder builder =
                XMPPTCPConnectionConfiguration.builder();
        try {
            // getByName resolves the host immediately, and an UnknownHostException propagates as
            // an IOException. Stringprep errors from the domain are wrapped below.
            builder.setXmppDomain(domain)
                    .setHostAddress(InetAddress.getByName(host))
                    .setHost(host);
        } catch (XmppStringprepException e) {
            throw new IOException(e);
        }

        // Port 5223 gets SecurityMode.disabled. Any other port, for example 5222, gets required.
        // Presence is not sent automatically on login.
        builder.setPort(port);

        // STARTTLS is not used on port 5223
        builder.setSecurityMode(
                (port == 5223)
                        ? ConnectionConfiguration.SecurityMode.disabled
                        : ConnectionConfiguration.SecurityMode.required)
                .setSocketFactory(connectionFactory)
                .setHostnameVerifier(hostnameVerifier)
                .setSendPresence(false);

        XMPPTCPConnectionConfiguration connectionConfig = builder.build();

        return connectionConfig;
    }

    /**
     * Closes connection and sets the state to offline.
     */
    final void disconnect() {

        if (connection != null) {
            // The connection reference is kept after disconnecting.
            connection.disconnect();
        }
        // Runs even with no connection. If the state is already OFFLINE, it does nothing further.
        setState(ConnectionState.OFFLINE);
    }

    /**
     * Login was asked for without a user or token: fails like a refused token, and disconnects.
     */
    final void onMissingCredentials() {
        loginError = LoginErrorType.LOGIN_ERROR_INVALID_TOKEN;
        disconnect();
    }

    final void assertState(ConnectionState expectedState) throws IllegalStateException {
        if (expectedState != state) {
            throw new IllegalStateException(
                    "Expected state to be " + expectedState + ", but was " + state);
        }
    }

    public static final class Companion {
        private Companion() {
            // private constructor
        }

        public Companion(byte marker) {
            this();
        }
    }
}
