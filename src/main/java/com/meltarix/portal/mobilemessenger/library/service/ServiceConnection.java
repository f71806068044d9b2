/*
 * Keeps one binding to the server connection from the ConnectionManager and exposes it as Rx
 * streams. connect() acquires the connection, registers connectionCallback so lifecycle events
 * feed stateSubject, and pushes the connection into serviceSubject. disconnect() releases it and
 * completes both subjects, after which the next connect() creates fresh ones. observeServer()
 * combines the two subjects so that a connection is handed out only while logged in; the presence,
 * push token and public key calls wait on it, whereas getService() and useServer() acquire a
 * connection synchronously for each call and release it when the Rx chain ends.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import static android.net.ConnectivityManager.CONNECTIVITY_ACTION;
import static com.meltarix.portal.mobilemessenger.library.rx.BroadcastObservables.fromBroadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.meltarix.portal.mobilemessenger.MessengerException;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.data.PublicKey;
import com.meltarix.portal.mobilemessenger.gateway.GatewayException;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryManager;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryPage;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.messaging.ProfileManager;
import com.meltarix.portal.mobilemessenger.library.prefs.CacheClearException;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.xmpp.model.HistoryQueryResult;
import com.meltarix.portal.mobilemessenger.xmpp.model.LifecycleCallback;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatMessageEvent;
import com.meltarix.portal.mobilemessenger.xmpp.model.PresenceManager;
import com.meltarix.portal.mobilemessenger.xmpp.model.ProfileUpdate;

import java.io.IOException;
import java.util.Collections;

import javax.inject.Inject;

import dagger.Lazy;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

import rx.Completable;
import rx.Emitter;
import rx.Observable;
import rx.Single;
import rx.Subscription;
import rx.exceptions.Exceptions;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * Wrapper for the server connection that exposes its connection state and plug-ins as Rx streams
 */
public class ServiceConnection {

    static final String TAG = ServiceConnection.class.getSimpleName();

    /**
     * Lazy, so the ConnectionManager is resolved only on first use and then reused.
     */
    final Lazy<ConnectionManager> serviceProvider;
    /**
     * connected is set only in connect() (from server.isConnected()) and cleared in disconnect();
     * lifecycle callbacks don't change it. connecting stops a second acquisition until
     * disconnect() resets it.
     */
    boolean connected;
    boolean connecting;
    /**
     * serviceSubject replays the latest acquired connection, or null after disconnect or when
     * acquire() returned nothing. stateSubject replays the latest lifecycle state and starts as
     * SERVICE_UNBOUND.
     */
    BehaviorSubject<ServerConnection> serviceSubject = BehaviorSubject.create();
    BehaviorSubject<ConnectionState> stateSubject = BehaviorSubject.create(ConnectionState.SERVICE_UNBOUND);
    /**
     * Maps each lifecycle callback of the server connection to a ConnectionState on stateSubject.
     * It is registered in connect() and handed back to release() in disconnect().
     */
    final ServerConnection.ConnectionListener2 connectionCallback = new ServerConnection.ConnectionListener2() {

        @Override
        public final void onAttached() {
            Logger2.debug2(TAG, "Service is bound");
            stateSubject.onNext(ConnectionState.SERVICE_BOUND);
        }

        @Override
        public final void onConnected() {
            Logger2.debug2(TAG, "Service is logged in");
            stateSubject.onNext(ConnectionState.LOGGED_IN);
        }

        @Override
        public final void onConnectionLost() {
            Logger2.debug2(TAG, "Service is logged out");
            stateSubject.onNext(ConnectionState.LOGGED_OUT);
        }

        @Override
        public final void onConnectingStarted() {
            Logger2.debug2(TAG, "Service is started login");
            stateSubject.onNext(ConnectionState.STARTED_LOGIN);
        }

        @Override
        public final void onDetached() {
            Logger2.debug2(TAG, "Service is unbound");
            stateSubject.onNext(ConnectionState.SERVICE_UNBOUND);
        }

        @Override
        public final void onLoggedOut() {
            Logger2.debug2(TAG, "Service is permanently logged out");
            stateSubject.onNext(ConnectionState.PERMANENTLY_LOGGED_OUT);
        }
    };

    /**
     * Holds the connectivity watcher and the public-key logging subscriptions, which disconnect()
     * clears.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    @Inject
    public ServiceConnection(Lazy<ConnectionManager> serviceProvider) {
        this.serviceProvider = serviceProvider;
    }


    /**
     * Synchronized with disconnect(), so the connecting flag, the subjects and the listener
     * registration change together.
     */
    public final synchronized ServiceConnection connect(Context context) {
        // need a new subject after close
        if (serviceSubject.hasCompleted()) {
            // A completed BehaviorSubject accepts no further items, so without a replacement the
            // new connection would never reach subscribers.
            serviceSubject = BehaviorSubject.create();
        }

        if (stateSubject.hasCompleted()) {
            stateSubject = BehaviorSubject.create(ConnectionState.SERVICE_UNBOUND);
        }

        // Logs the fourth stack frame as the caller, or "Unknown" when the trace has four or fewer
        // frames.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        Logger2.debug2(TAG, "Called connect from: " + (stackTrace.length > 4 ? stackTrace[3] : "Unknown"));

        if (!connecting) {
            // acquire() may return null. The null is still emitted below, and connecting stays
            // false, so a later connect() tries again.
            final ServerConnection server = serviceProvider.get().acquire();
            if (server != null) {
                server.addListener(connectionCallback);

                connecting = true;
                Logger2.debug2(TAG, "Connecting to ServiceCommunication service...");
                connected = server.isConnected();
                Context connectivityContext = context.getApplicationContext();

                // Each connectivity broadcast re-reads network availability and combines it with
                // the latest connection, which is then told to reconnect or to drop its network
                // link. A null connection is left alone, and nothing is emitted until both a
                // broadcast and a connection value have arrived.
                Subscription connectivity = Observable.combineLatest(
                        fromBroadcast(connectivityContext, new IntentFilter(CONNECTIVITY_ACTION)).map((Intent intent) -> isOnline(connectivityContext, intent)),
                        serviceSubject,
                        ServiceConnection::applyConnectivity)
                        .subscribe(ServiceConnection::onConnectivityState, ServiceConnection::onConnectivityError);
                subscriptions.add(connectivity);
            }
            serviceSubject.onNext(server);
        } else {
            Logger2.warn(TAG, "Service is already connected!");
        }
        return this;
    }

    private static void onConnectivityState(ServerConnection communication) {
    }

    /**
     * Obtains the PresenceManager plug-in through getService and sends an available presence over
     * its XMPP connection.
     */
    public final Completable sendActivePresence() {
        return getService(PresenceManager.class).doOnSuccess(ServiceConnection::sendPresence).toCompletable();
    }

    /**
     * Sends a presence with priority 0. Any failure, checked or not, is rethrown as a runtime
     * exception so that the Completable errors.
     */
    private static void sendPresence(PresenceManager manager) {
        try {
            Logger2.debug2(TAG, "Sending active presence");
            XMPPConnection connection = manager.service.getConnection();

            Presence presence = new Presence(Presence.Type.available);
            presence.setPriority(0);
            connection.sendStanza(presence);
        } catch (Exception e) {
            throw Exceptions.propagate(e);
        }
    }

    public final Single<PublicKey> fetchPublicKey(String jid) {
        // take(1) uses the first logged-in connection. publish().autoConnect(2) starts the fetch
        // only after two subscribers exist: the logging one added below and the caller's
        // subscription to the returned Single. Both therefore share one request, and nothing is
        // fetched until the caller subscribes.
        Observable<PublicKey> publish = observeServer()
                .take(1)
                .flatMap((ServerConnection communication) -> fetchPublicKeyFrom(jid, communication))
                .publish()
                .autoConnect(2);
        subscriptions.add(publish
                .subscribe((PublicKey key) -> logPublicKeyFetched(jid, key), (Throwable error) -> logPublicKeyError(jid, error)));
        return publish.toSingle();
    }

    private static Observable<PublicKey> fetchPublicKeyFrom(String jid, ServerConnection communication) {
        return communication.fetchPublicKey(jid).toObservable();
    }

    private static void logPublicKeyFetched(String jid, PublicKey ignored) {
        Logger2.debug2(TAG, "Fetched public key for jid: " + jid);
    }

    private static void logPublicKeyError(String jid, Throwable error) {
        Logger2.warn(TAG, "Failed to fetch public key for jid: " + jid, error);
    }

    /**
     * Emits the connected flag once a logged-in connection appears, and keeps waiting as long as
     * none does.
     */
    public final Single<Boolean> isReady() {
        return observeServer()
                .takeFirst(ServiceConnection::hasServer)
                .toSingle()
                .map(this::readConnected);
    }

    private static Boolean hasServer(ServerConnection communication) {
        return communication != null;
    }

    private Boolean readConnected(ServerConnection ignored) {
        return connected;
    }

    /**
     * Waits for the first logged-in connection and sends the token with a null jid. The
     * Completable ends with the outcome of the callback in pushTokenTo.
     */
    public final Completable registerPushToken(String token) {
        return observeServer()
                .takeFirst(ServiceConnection::hasConnection)
                .flatMap((connection) -> sendPushToken(token, null, connection))
                .toCompletable();
    }

    private static Boolean hasConnection(ServerConnection communication) {
        return communication != null;
    }

    private static Boolean isMissing(ServerConnection communication) {
        return communication == null;
    }

    /**
     * Wraps the callback-driven send in an Observable that never emits items, only completion or
     * an error, which is why BackpressureMode.NONE is enough.
     */
    private Observable<Void> sendPushToken(String token, String jid, ServerConnection communication) {
        return Observable.create((Emitter<Void> emitter) -> pushTokenTo(communication, token, jid, emitter), Emitter.BackpressureMode.NONE)
                .toCompletable()
                .toObservable();
    }

    /**
     * Calls setAvailable on the PresenceManager plug-in when the Completable is subscribed.
     * Gateway and messenger exceptions become errors of the Completable.
     */
    public final Completable setAvailable(boolean available) {
        return getService(PresenceManager.class)
                .flatMapCompletable((manager) -> setAvailableOn(available, manager));
    }

    private static Completable setAvailableOn(boolean available, PresenceManager manager) {
        return Completable.fromAction(() -> applyAvailable(manager, available));
    }

    private static void applyAvailable(PresenceManager manager, boolean available) {
        try {
            manager.setAvailable(available);
        } catch (GatewayException | MessengerException e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Merges the state changes of every non-null connection pushed into serviceSubject. After a
     * reconnect, flatMap adds the new connection's stream without ending the earlier one.
     */
    public final Observable<ServerConnection.ConnectionState> observeStates() {
        return serviceSubject
                .asObservable()
                .filter(ServiceConnection::hasServer)
                .flatMap(ServerConnection::stateChanges);
    }

    /**
     * Releases only when connect() had acquired a connection. Null is emitted before completion,
     * so subscribers that are still attached see the connection go away. stateSubject always ends
     * with LOGGED_OUT, even if connect() never ran.
     */
    public final synchronized void disconnect() {
        Logger2.debug2(TAG, "Close binder called");

        if (connecting) {
            connecting = false;
            connected = false;

            serviceProvider.get().release(connectionCallback);

            serviceSubject.onNext(null);
            serviceSubject.onCompleted();
        }
        subscriptions.clear();

        stateSubject.onNext(ConnectionState.LOGGED_OUT);
        stateSubject.onCompleted();
    }

    /**
     * displayName must not be null, because updateProfileName calls isEmpty on it.
     */
    public final Single<Profile> updateProfile(String displayName, String jid) {
        return getService(ProfileManager.class)
                .flatMap((communication) -> updateProfileName(displayName, jid, communication));
    }

    /**
     * combineLatest yields the connection only while the state is LOGGED_IN, and null otherwise.
     * skipWhile drops only the leading nulls, so after the first connection a later state change
     * can still emit null. onBackpressureLatest keeps just the newest state when states arrive
     * faster than they are consumed.
     */
    private synchronized Observable<ServerConnection> observeServer() {
        return Observable.combineLatest(serviceSubject, stateSubject.onBackpressureLatest(), ServiceConnection::resolveServer)
                .skipWhile(ServiceConnection::isMissing)
                .onErrorResumeNext(ServiceConnection::handleServerError);
    }

    /**
     * For example, SERVICE_BOUND gives null and LOGGED_IN gives the connection.
     * PERMANENTLY_LOGGED_OUT throws a CacheClearException through Exceptions.propagate, which ends
     * the stream with an error.
     */
    private static ServerConnection resolveServer(ServerConnection communication, ConnectionState state) {
        Logger2.debug2(TAG, "Service communication state changed: " + state);
        if (state == ConnectionState.LOGGED_IN) {
            return communication;
        } else if (state == ConnectionState.PERMANENTLY_LOGGED_OUT) {
            Exceptions.propagate(new CacheClearException());
        }
        return null;
    }

    /**
     * Replaces a RuntimeException with its cause, which unwraps what Exceptions.propagate wrapped.
     * Other errors pass through unchanged.
     */
    private static Observable<ServerConnection> handleServerError(Throwable error) {
        if (error instanceof RuntimeException) {
            return Observable.error(error.getCause());
        }
        return Observable.error(error);
    }

    /**
     * The intent is ignored; availability is read fresh from the context on every broadcast.
     */
    private static Boolean isOnline(Context context, Intent intent) {
        return MessengerUtils.isNetworkAvailable(context);
    }

    private static void onConnectivityError(Throwable error) {
        Logger2.error(TAG, "Failed to get connectivity state.", error);
    }

    private static ServerConnection applyConnectivity(Boolean online, ServerConnection communication) {
        Logger2.debug2(TAG, "Connectivity state changed, is online: " + online);
        if (communication != null) {
            if (online) {
                communication.onInternetConnected();
            } else {
                communication.disconnectWithNetwork(false);
            }
        }
        return communication;
    }

    /**
     * Acquires a connection synchronously on subscription, emits it once, and releases it when the
     * stream ends or is unsubscribed. Because release is eager, it runs before the terminal event
     * is passed on.
     */
    private Observable<ServerConnection> useServer() {
        return Observable.using(this::acquireServer, Observable::just, this::releaseServer, true);
    }

    /**
     * A null from acquireSynchronously becomes a NullPointerException and an IOException becomes a
     * runtime exception, so both reach the subscriber as errors.
     */
    private ServerConnection acquireServer() {
        try {
            Logger2.debug2(TAG, "Acquiring server communication");
            ServerConnection communication = serviceProvider.get().acquireSynchronously();
            if (communication == null) {
                throw new NullPointerException("Server communication is null");
            }
            return communication;
        } catch (IOException e) {
            throw Exceptions.propagate(e);
        }
    }

    private void releaseServer(ServerConnection ignored) {
        Logger2.debug2(TAG, "Releasing server communication");
        serviceProvider.get().release(null);
    }

    /**
     * Each call acquires its own connection on subscription and releases it with release(null),
     * not with the listener, once the Single ends. Eager disposal releases it before success or
     * error reaches the subscriber. The Single fails when the connection has no plug-in for clazz.
     */
    public final <T> Single<T> getService(Class<T> clazz) {
        return Single.using(() -> acquireServerFor(clazz),
                (ServerConnection communication) -> serviceFor(clazz, communication),
                (ServerConnection communication) -> releaseServiceFor(clazz, communication),
                true);
    }

    private ServerConnection acquireServerFor(Class clazz) {
        try {
            Logger2.debug2(TAG, "Acquiring server communication" + clazz.getCanonicalName());
            ServerConnection communication = serviceProvider.get().acquireSynchronously();
            if (communication == null) {
                throw new NullPointerException("Server communication is null");
            }
            return communication;
        } catch (IOException e) {
            throw Exceptions.propagate(e);
        }
    }

    private static <T> Single<T> serviceFor(Class<T> clazz, ServerConnection communication) {
        if (!communication.hasClient(clazz)) {
            throw new RuntimeException("No plug-in available for " + clazz);
        } else {
            return Single.just(communication.getClient(clazz));
        }
    }

    private void releaseServiceFor(Class clazz, ServerConnection communication) {
        Logger2.debug2(TAG, "Releasing server communication" + clazz.getCanonicalName());
        serviceProvider.get().release(null);
    }

    /**
     * Loads a history page through the connection's HistoryManager on the io scheduler, with true
     * as the loading flag. It then emits the stored message whose remote id is toBeLoaded.
     */
    public final Single<ChatMessage> loadChatMessage(String toBeLoaded, String loadingMessage) {
        return useServer()
                .take(1)
                .flatMap((server) -> loadAsync(toBeLoaded, loadingMessage, true, server))
                .toSingle();
    }

    private static Observable<ChatMessage> loadAsync(String toBeLoaded, String loadingMessage, boolean loading, ServerConnection server) {
        return Observable.fromCallable(() -> loadMessage(server, toBeLoaded, loadingMessage, loading))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Passes the token and jid to serverClient.fetchHistory with a LifecycleCallback. onOpen
     * completes the emitter, and onClose fails it with "Send push token error".
     */
    private void pushTokenTo(ServerConnection communication, String token, String jid, Emitter<Void> emitter) {
        final LifecycleCallback callback = new LifecycleCallback() {

            @Override
            public void onOpen() {
                emitter.onCompleted();
            }

            @Override
            public void onClose() {
                emitter.onError(new Exception("Send push token error"));
            }
        };

        communication.serverClient.fetchHistory(token, jid, callback);
    }

    /**
     * Acquires a connection for the duration of the call and resets its retry counter.
     */
    public final Completable resetConnectionRetries() {
        return useServer()
            .take(1)
            .doOnNext(ServerConnection::resetRetryCount)
            .toCompletable();
    }

    /**
     * A null page yields null. Otherwise the messages are sorted by MESSAGE_ORDER and the chat is
     * opened once, using the chat type of the first sorted message. Every message is passed to
     * canAcceptItem as SENT, and the result is looked up by remote id. An empty page opens no chat
     * and goes straight to the lookup.
     */
    private static ChatMessage loadMessage(ServerConnection server, String toBeLoaded, String loadingMessage, boolean loading)
            throws Exception {
        HistoryManager loader = server.serverClient.getService(HistoryManager.class);

        HistoryPage page = loader.service.loadChatHistory(toBeLoaded, loadingMessage, loading);
        if (page == null) {
            return null;
        }

        Collections.sort(page.messages, HistoryManager.MESSAGE_ORDER);
        Chat chat = null;
        for (HistoryQueryResult message : page.messages) {
            if (chat == null) {
                chat = loader.chatProvider.openChat(loadingMessage, message.chatType.getString());
            }

            loader.service.canAcceptItem(message, ChatMessageEvent.Delivery.SENT);
        }
        return loader.messageStore.findByRemoteId(toBeLoaded);
    }

    /**
     * Both branches send an update with updateStatus set. An empty name becomes a null lastName:
     * "" gives null, and "abc" gives "abc".
     */
    private static Single updateProfileName(String displayName, String jid, ProfileManager communication) {
        if (displayName.isEmpty()) {
            ProfileUpdate.Builder builder = ProfileUpdate.Builder.create(jid);
            builder.profile.lastName = null;
            builder.profile.updateStatus = true;
            return communication.syncCurrentUser(Single.just(builder.build()));
        } else {
            ProfileUpdate.Builder builder = ProfileUpdate.Builder.create(jid);
            builder.profile.lastName = displayName;
            builder.profile.updateStatus = true;
            return communication.syncCurrentUser(Single.just(builder.build()));
        }
    }

    /**
     * Lifecycle states fed by connectionCallback. observeServer hands out a connection only in
     * LOGGED_IN and fails on PERMANENTLY_LOGGED_OUT.
     */
    enum ConnectionState {
        SERVICE_UNBOUND, SERVICE_BOUND, STARTED_LOGIN, LOGGED_IN, LOGGED_OUT, PERMANENTLY_LOGGED_OUT
    }
}
