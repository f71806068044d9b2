/*
 * Hands out one shared ServerConnection under a reference count. acquire and acquireSynchronously
 * both go through acquireInternal. It refuses when credentials are missing. The first holder
 * subscribes the helper and starts watching network state, and each caller cancels any pending
 * idle close and starts the connection. acquire then connects in the background, while
 * acquireSynchronously blocks until login succeeds or fails. Each successful acquire must be
 * matched by exactly one release. When the count returns to zero, the connection is closed after
 * an idle delay and both subscriptions are dropped.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.ui.misc.DelayedAction;

import java.io.IOException;

import rx.Subscription;
import rx.schedulers.Schedulers;

public class ConnectionManager {
    static final String TAG = "w";
    private final UserPreferences credentialStore;
    private final long idleTimeoutMs;
    private final ServerConnection connection;
    private final com.meltarix.portal.mobilemessenger.library.manager.ConnectionManager networkMonitor;
    private final ConnectionHelper connectionHelper;
    private final Context context;
    // last network state reported by the network monitor
    int networkStatus = 2;
    private Subscription networkSubscription;
    /**
     * Number of acquisitions not yet released. Zero means no holder, and no network subscription
     * is active.
     */
    private int acquireCount = 0;
    /**
     * Pending delayed close scheduled by the last release. It is cancelled by the next acquire if
     * that comes before the delay ends.
     */
    private DelayedAction idleTimer;

    public ConnectionManager(final UserPreferences credentialStore,
                             final ServerConnection connection,
                             final ConnectionHelper connectionHelper,
                             final com.meltarix.portal.mobilemessenger.library.manager.ConnectionManager networkMonitor,
                             final Context context) {
        // Forwards to the private constructor, which takes the network monitor before the helper,
        // so the argument order differs between the two.
        this(credentialStore,
                connection,
                networkMonitor,
                connectionHelper,
                context);
    }

    private ConnectionManager(final UserPreferences credentialStore,
                              final ServerConnection connection,
                              final com.meltarix.portal.mobilemessenger.library.manager.ConnectionManager networkMonitor,
                              final ConnectionHelper connectionHelper,
                              final Context context) {
        this.credentialStore = credentialStore;
        this.connection = connection;
        this.networkMonitor = networkMonitor;
        this.connectionHelper = connectionHelper;
        this.context = context;
        // The idle delay is fixed. The connection is closed 20000 ms after the count drops to
        // zero, unless someone acquires again first.
        idleTimeoutMs = 20000L;
    }

    private void onNetworkStatusChanged(
            final com.meltarix.portal.mobilemessenger.library.manager.ConnectionManager.ConnectionChangedEvent event
    ) {
        // Called from doOnNext on the computation scheduler. It stores the latest state, which
        // both acquire methods read when deciding whether to connect.
        this.networkStatus = event.networkState;
    }

    private static void logNetworkStatus(
            final com.meltarix.portal.mobilemessenger.library.manager.ConnectionManager.ConnectionChangedEvent event
    ) {
        Logger2.debug2(TAG, "Network state " + event.networkState);
    }

    private static void onNetworkError(Throwable throwable) {
        Logger2.debug2(TAG, "Error in network state subscription");
    }

    /**
     * Returns the shared connection, or null without counting when credentials are missing. A
     * connect is only queued here, so the result may not yet be connected.
     */
    public final ServerConnection acquire() {
        final ServerConnection conn = acquireInternal();
        if (conn == null) {
            return null;
        }

        // Connecting is skipped when the connection is already up, or when the last reported
        // network state is 3. The initial value is 2, so a connect is attempted before any event
        // arrives.
        if (!conn.isConnected() && networkStatus != 3) {
            Logger2.debug2(TAG, "Connecting to the server");
            conn.connect2();
        }
        return conn;
    }

    public final ServerConnection acquireSynchronously() throws IOException {
        final ServerConnection conn = acquireInternal();
        if (conn == null) {
            return null;
        }

        // Same condition as in acquire, but here the thread waits for connectBlocking, which can
        // take up to about 5 seconds for the login reply.
        if (!conn.isConnected() && networkStatus != 3) {
            Logger2.debug2(TAG, "Connecting to the server");
            try {
                boolean loginSuccess = conn.connectBlocking();
                if (!loginSuccess) {
                    throw new IOException("Failed to login synchronously");
                }

            } catch (final IOException ioEx) {
                // Undoes the count taken by acquireInternal, so a failed login leaves no reference
                // behind. The caller gets the exception and must not release again.
                release(null);
                throw ioEx;
            }
        }

        return conn;
    }

    private synchronized ServerConnection acquireInternal() {
        // Missing label or token returns before counting. A null result therefore needs no
        // matching release.
        if (credentialStore.getLabel() == null || credentialStore.getToken() == null) {
            Logger2.info2(TAG, "Credentials are not available");
            return null;
        }

        // Only the first holder sets up the helper subscription and the network-state stream.
        // Later holders share them until the count falls back to zero.
        if (acquireCount == 0) {
            connectionHelper.subscribe();
            networkSubscription = networkMonitor
                    .observeState(context)
                    .doOnNext(this::onNetworkStatusChanged)
                    .subscribeOn(Schedulers.computation())
                    .subscribe(
                            ConnectionManager::logNetworkStatus,
                            ConnectionManager::onNetworkError
                    );

        }
        acquireCount = acquireCount + 1;
        Logger2.info2(TAG, "Acquire server communication called. Current acquired instances count: " + acquireCount);
        if (idleTimer != null) {
            // Cancels a close scheduled by an earlier release. For example, release to 0, then
            // acquire within 20000 ms, keeps the connection open.
            idleTimer.cancel();
        }
        // start is itself a no-op when already started. This check avoids that call and its
        // logging on repeat acquires.
        if (!connection.isStarted()) {
            Logger2.debug2(TAG, "Initializing server communication");
            connection.start();
        }
        return connection;
    }

    public final synchronized void release(final ServerConnection.ConnectionListener2 listener) {
        // A release without a matching acquire is logged and ignored, so the count never goes
        // negative.
        if (acquireCount == 0) {
            Logger2.warn(TAG, "Have you forget to call acquire before?");
            return;
        }

        acquireCount = acquireCount - 1;
        Logger2.info2(TAG, "Releasing server communication. Current instances count: " + acquireCount);

        // onDetached is called only when the listener was actually registered on the connection. A
        // null or unknown listener just lowers the count.
        if (listener != null && connection.listeners.remove(listener)) {
            listener.onDetached();
        }

        // Worked example: acquire twice gives 2, and the first release gives 1 with nothing
        // scheduled. The second release gives 0, which schedules the close for 20000 ms later and
        // drops both subscriptions.
        if (acquireCount == 0) {
            Logger2.info2(TAG, "Start timer to disconnect after " + idleTimeoutMs + " ms");
            idleTimer = DelayedAction.schedule(
                    idleTimeoutMs,
                    this::onIdleTimeout,
                    ConnectionManager::logCloseError
            );
            if (networkSubscription != null) {
                networkSubscription.unsubscribe();
            }
            Subscription helperSubscription = connectionHelper.subscription;
            if (helperSubscription != null) {
                helperSubscription.unsubscribe();
            }
            // Cleared so the helper starts from no subscription when the next first acquire calls
            // subscribe.
            connectionHelper.subscription = null;
        }
    }

    private void onIdleTimeout() {
        closeConnection();
    }

    private static void logCloseError(Throwable throwable) {
        Logger2.error(TAG, "Error closing server connection", throwable);
    }


    private synchronized void closeConnection() {
        // Runs when the idle timer fires. Logging out of the server and stopping the connection
        // happen in that order, under this manager's lock.
        Logger2.debug2(TAG, "Closing server connection");
        connection.disconnect2();
        connection.stop();
    }
}
