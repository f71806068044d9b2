/*
 * Tracks and drives the link to the chat server held by serverClient. It registers itself with
 * serverClient as a MessageTransport, and the three callbacks disconnect(), close() and
 * addListener(LoginErrorType) move the state to CONNECTING, CONNECTED and OFFLINE. Each change is
 * published through stateSubject. connect2 queues reconnectTask on the executor, which opens the
 * socket and logs in through connectBlocking, waiting up to 5 seconds for the outcome. A failure
 * schedules a retry with growing backoff, or renews the token first when a connect attempt was
 * refused for an invalid token. A successful login after connect2 starts contact, history and
 * online-status syncing. start must run before connect2 does anything, because it sets
 * reconnectTask, and stop clears it again.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import static com.meltarix.portal.mobilemessenger.library.service.ServerConnection.ConnectionState.CONNECTED;
import static com.meltarix.portal.mobilemessenger.library.service.ServerConnection.ConnectionState.CONNECTING;
import static com.meltarix.portal.mobilemessenger.library.service.ServerConnection.ConnectionState.DISCONNECTING;
import static com.meltarix.portal.mobilemessenger.library.service.ServerConnection.ConnectionState.OFFLINE;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.meltarix.portal.mobilemessenger.LoginErrorType;
import com.meltarix.portal.mobilemessenger.MessageTransport;
import com.meltarix.portal.mobilemessenger.SuccessErrorCallback;
import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.PublicKey;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.ChatRepository;
import com.meltarix.portal.mobilemessenger.gateway.MailAccountLookup;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.outbox.manager.OutboxManager;
import com.meltarix.portal.mobilemessenger.gateway.token.RenewRequest;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenError;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenProvider;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenResult;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.preferences.AppInfo;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.model.BooleanHolder;
import com.meltarix.portal.mobilemessenger.library.model.BooleanPair;
import com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationManager;
import com.meltarix.portal.mobilemessenger.library.prefs.CacheCleanupTask;
import com.meltarix.portal.mobilemessenger.library.storage.ForegroundActivityTracker;
import com.meltarix.portal.mobilemessenger.library.sync2.OnlineStatusSync;
import com.meltarix.portal.mobilemessenger.library.tracking.TrackingInfo;
import com.meltarix.portal.mobilemessenger.util.RetryBackoff;
import com.meltarix.portal.mobilemessenger.util.StringUtils;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Named;

import org.greenrobot.eventbus.EventBus;

import rx.Completable;
import rx.Observable;
import rx.Scheduler;
import rx.Single;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.SerializedSubject;

/**
 * This class is the main part of the connectivity logic.
 * It opens the server connection and reconnects after failures.
 */
public class ServerConnection implements MessageTransport {
    static final String TAG = "v";
    final EventBus eventBus;
    private final TokenProvider tokenProvider;
    @Named("BasicThreadExecutor")
    private final ScheduledExecutorService executor;
    private final AppInfo appConfig;
    /**
     * Copy-on-write so callbacks can iterate while release or addListener change the list from
     * other threads.
     */
    List<ConnectionListener2> listeners;
    /**
     * Gates scheduleReconnect. connect2 sets it and stop clears it, so no retries are queued after
     * shutdown.
     */
    protected boolean autoReconnect = true;
    /**
     * Null before start and after stop. In those cases isConnected is false and connectBlocking
     * returns false.
     */
    protected ConnectionState state;
    final ChatRepository<androidx.loader.content.CursorLoader, Cursor> cursorMapper;
    final Context context;
    final UserDataStore publicKeyStore;
    final ChatGateway dataStore;
    final SyncManager syncManager;

    final UserPreferences credentialStore;
    final MailAccountLookup chatGateway;

    final ConnectionHelper connectionHelper;

    final ChatNotificationManager accountStore;

    final TrackingInfo analytics;
    final JobManagerProvider messageQueue;
    private final CacheCleanupTask logoutHandler;
    final ChatService serverClient;
    final Map<Class<?>, OnlineStatusSync> synchronizers;
    /**
     * Consecutive failed attempts, from 0 to 7. It feeds the backoff delay and goes back to 0 on
     * each successful login.
     */
    protected int retryCount;
    /**
     * Volatile so the started check in isStarted sees writes made by start and stop on other
     * threads.
     */
    private volatile boolean started = false;
    private Runnable reconnectTask;
    /**
     * Replays the latest state to new subscribers. The serialized wrapper lets the callbacks
     * publish from different threads.
     */
    private SerializedSubject<ConnectionState, ConnectionState> stateSubject;
    /**
     * Set by connect2 and consumed once in close(), so each connect2 call leads to at most one
     * post-login sync.
     */
    private final AtomicBoolean syncOnLogin;
    /**
     * True while a connectBlocking attempt is running. A second caller does not wait; it just
     * reports whether the state is CONNECTED.
     */
    private final AtomicBoolean syncLock;
    private Subscription syncSubscription;
    private Subscription tokenRenewSubscription;
    private Scheduler scheduler;

    @Inject
    public ServerConnection(ChatRepository<androidx.loader.content.CursorLoader, Cursor> cursorMapper,
                            Context context,
                            UserDataStore publicKeyStore,
                            ChatGateway dataStore,
                            SyncManager syncManager,
                            AppInfo appConfig,
                            UserPreferences credentialStore,
                            MailAccountLookup chatGateway,
                            ConnectionHelper connectionHelper,
                            TokenProvider tokenProvider,
                            EventBus eventBus,
                            ChatNotificationManager accountStore,
                            TrackingInfo analytics,
                            JobManagerProvider messageQueue,
                            CacheCleanupTask logoutHandler,
                            ForegroundActivityTracker foregroundActivityTracker,
                            ChatService serverClient,
                            @Named("BasicThreadExecutor") ScheduledExecutorService executor,
                            Map<Class<?>, OnlineStatusSync> synchronizers) {

        this.cursorMapper = cursorMapper;
        // Holds the application context so the connection does not keep an activity alive.
        this.context = context.getApplicationContext();
        this.publicKeyStore = publicKeyStore;
        this.dataStore = dataStore;
        this.syncManager = syncManager;
        this.appConfig = appConfig;
        this.credentialStore = credentialStore;
        this.chatGateway = chatGateway;
        this.connectionHelper = connectionHelper;
        this.tokenProvider = tokenProvider;
        this.eventBus = eventBus;
        this.accountStore = accountStore;
        this.analytics = analytics;
        this.messageQueue = messageQueue;
        this.logoutHandler = logoutHandler;
        this.serverClient = serverClient;
        this.executor = executor;
        this.synchronizers = synchronizers;

        listeners = new CopyOnWriteArrayList<>();
        stateSubject = BehaviorSubject.<ConnectionState>create().toSerialized();
        syncOnLogin = new AtomicBoolean(false);
        syncLock = new AtomicBoolean(false);

        // The foreground tracker is the first listener and receives every connection callback from
        // construction on.
        listeners.add(foregroundActivityTracker);
    }

    /**
     * Registers with the server client and initializes the connection state.
     */
    public final synchronized void start() {
        // Repeated calls do nothing until stop resets the flag.
        if (started) {
            return;
        }

        serverClient.addAddress(this);

        // The initial state mirrors whatever serverClient already reports, so an existing online
        // session starts as CONNECTED without a new login.
        if (serverClient.getRepository() == com.meltarix.portal.mobilemessenger.xmpp.ConnectionState.ONLINE) {
            state = CONNECTED;
            stateSubject.onNext(CONNECTED);
        } else {
            state = OFFLINE;
            stateSubject.onNext(OFFLINE);
        }
        reconnectTask = this::connectQuietly;
        autoReconnect = true;
        started = true;
    }

    public final synchronized void stop() {
        Analytics.flush();

        // Gives pending outbox messages a chance to go out before the connection is dropped.
        if (credentialStore.isLoggedIn() && serverClient.getService(OutboxManager.class).hasPending()) {
            // trigger send of last messages before closing connection
            connectionHelper.markConnected();
        }

        if (tokenRenewSubscription != null) {
            tokenRenewSubscription.unsubscribe();
        }

        // With this cleared, later failures compute a delay but schedule nothing. Removing this
        // object from serverClient stops further state callbacks.
        autoReconnect = false;
        serverClient.removeAddress(this);
        state = null;
        reconnectTask = null;
        started = false;
        Logger2.info2(TAG, "Shutting down " + this);
    }

    private void connectQuietly() {
        try {
            // Runs on the executor, where a checked exception has no caller to go to, so it is
            // only logged.
            connectBlocking();
        } catch (IOException e) {
            Logger2.error(TAG, "Exception on processing…", e);
            Logger2.logThrowable(e, "Exception on processing…");
        }
    }

    public final void connect2() {
        Logger2.debug2(TAG, "Called connect with history sync");
        // Set even when nothing gets submitted, so the next successful login still triggers the
        // sync.
        syncOnLogin.set(true); // trigger history sync
        if (!executor.isShutdown()) {
            autoReconnect = true;
            synchronized (this) {
                // reconnectTask is null before start and after stop, so the call then only sets
                // flags.
                if (reconnectTask != null) {
                    executor.submit(reconnectTask);
                }
            }
        }
    }

    final synchronized boolean isStarted() {
        return started;
    }

    public final void onInternetConnected() {
        Logger2.logWithCategory("Internet connected, internal state:" + state, "connection");
        Logger2.debug2(TAG, "Internet connected, internal state: " + state);
        this.connect2();
    }

    public final boolean connectBlocking() throws IOException {
        // The lock is taken only when not connected. A call that finds the lock held returns at
        // once with the current connected state instead of waiting.
        if (state != CONNECTED && syncLock.compareAndSet(false, true)) {
            Logger2.logWithCategory("connectSynchronously() called and locked connect synchronously", "connection");
            Logger2.debug2(TAG, "Called and locked connect synchronously");

            boolean success = true;
            final String username = credentialStore.getLabel();
            final String password = credentialStore.getToken();
            final String brand = credentialStore.getClientInfo();

            try {
                // Each state takes a different path. OFFLINE opens a new connection and logs in.
                // CONNECTING only waits for the login already in flight. DISCONNECTING, or null
                // after stop, returns false.
                if (state == OFFLINE) {
                    // notify listeners
                    for (ConnectionListener2 listener : listeners) {
                        listener.onConnectingStarted();
                    }

                    success = connectAndLogin(username, password, brand);

                } else if (state != CONNECTED) {
                    if (state == CONNECTING) {
                        success = loginAndWait(username, password, brand, false);
                    } else {
                        success = false;
                    }
                }
            } finally {
                Logger2.logWithCategory("connectSynchronously() called and unlocked connect synchronously", "connection");
                // Released in finally so an IOException from the connect path does not leave
                // future attempts locked out.
                syncLock.getAndSet(false);
            }

            return success;
        } else {
            return state == CONNECTED;
        }
    }

    private boolean connectAndLogin(String username, String token, String brand) throws IOException {
        try {
            // The host comes from the xmpp.host system property when it is set, otherwise from the
            // app resources. The port always comes from resources.
            serverClient.sendReceipt(appConfig.getServerDomain(),
                    System.getProperty("xmpp.host", appConfig.context.getString(R.string.server_url)),
                    appConfig.context.getResources().getInteger(R.integer.server_port));
        } catch (IOException exception) {
            // Socket failure goes through the same handler as a server-reported error. It sets
            // OFFLINE, and normally schedules a retry.
            addListener(LoginErrorType.UNKNOWN);

            return false;
        }

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(token)) {
            return loginAndWait(username, token, brand, true);
        } else {
            // Empty label or token is handled as an invalid token, which can lead to a token
            // renewal if the former state was CONNECTING.
            addListener(LoginErrorType.LOGIN_ERROR_INVALID_TOKEN);

            return false;
        }
    }

    private boolean loginAndWait(String username, String password, String brand, boolean shouldLogin) throws IOException {
        // Single-element array so the anonymous callbacks can write the outcome. The latch lets
        // the calling thread wait for the first of them.
        final boolean[] result = {false};
        final CountDownLatch latch = new CountDownLatch(1);

        // Temporary second transport registered with serverClient. Only close() (success) and
        // addListener (failure) matter here; the other callbacks are ignored.
        final MessageTransport listener = new MessageTransport() {
            @Override
            public void disconnect() {
            }

            @Override
            public void close() {
                Logger2.logWithCategory("Logged In, internal connection state:" + ServerConnection.this.state, "connection");
                result[0] = true;
                latch.countDown();
            }

            @Override
            public void addListener(LoginErrorType error) {
                Logger2.logWithCategory("Disconnected, Reason: " + (error == null ? "unknown" : error.toString()), "connection");
                result[0] = false;
                latch.countDown();
            }

            @Override
            public void sendMessage(ChatMessage message) {
            }

            @Override
            public void connect() {
            }
        };

        serverClient.addAddress(listener);

        try {
            // With shouldLogin false, the thread only waits for a login that was already started
            // elsewhere.
            if (shouldLogin) {
                serverClient.sendInvitation(username, password, brand);
            }
        } catch (IOException e) {
            // The temporary listener is removed before rethrowing so it does not stay registered.
            serverClient.removeAddress(listener);
            throw e;
        }

        // block thread
        try {
            // The boolean returned by await is ignored. After 5 seconds with no callback,
            // result[0] is still false, so a timeout counts as failure.
            latch.await(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            Logger2.error(TAG, "Exception on authentication: " + e.getLocalizedMessage());
            result[0] = false;
        }
        serverClient.removeAddress(listener);

        if (!result[0]) {
            Logger2.warn(TAG, "Error while logging in to server");
        }
        return result[0];
    }

    @Override
    public final void sendMessage(final ChatMessage message) {
        // 'Fetch unknown data' interceptor
        //noinspection Convert2Lambda
        executor.submit(new Runnable() {
            @Override
            public void run() {
                fetchKeyIfUnknown(message);
            }
        });
        connectionHelper.markConnected();
    }

    private void fetchKeyIfUnknown(ChatMessage message) {
        final String from = message.getFrom();
        // A known sender does nothing here. For an unknown one, a contact sync runs first, and the
        // key is fetched only after the sync completes.
        if (publicKeyStore.findUserDetails(from) == null) {
            Observable.just(new Object())
                    .flatMap(triggered -> triggerSync(triggered).andThen(keyForSender(message, from, triggered)))
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            key -> onPublicKeyFetched(from, key),
                            e -> onPublicKeyError(from, e)
                    );
        }
    }

    /**
     * Trigger contact sync with server.
     */
    private Completable triggerSync(Object ignored) {
        return syncManager.sync(false, true);
    }

    /**
     * Retrieve public key for sender of the message.
     *
     * @param message only user chat messages trigger a key fetch
     * @param from    sender whose key is fetched
     * @param ignored unused
     */
    private Observable<PublicKey> keyForSender(ChatMessage message, String from, Object ignored) {
        // Only USER chats with a non-empty sender fetch a key. Anything else completes empty, so
        // onPublicKeyFetched is not called.
        boolean messageFromUser = message.getChatType() == ChatMessage.ChatType.USER;

        if (messageFromUser && !StringUtils.isEmpty(from)) {
            Logger2.debug2(TAG, "Got a message from an unknown user, will fetch PK for " + from);
            return fetchPublicKey(from).toObservable();
        } else {
            return Observable.empty();
        }
    }

    private static void onPublicKeyFetched(String from, PublicKey key) {
        Logger2.debug2(TAG, "Fetched public key for " + from);
    }

    private static void onPublicKeyError(String from, Throwable e) {
        Logger2.error(TAG, "Failed to fetch public key for " + from, e);
    }

    @Override
    public final void disconnect() {
        // This callback marks a connection in progress. The previous state is not checked.
        state = CONNECTING;
        stateSubject.onNext(CONNECTING);
        connectionHelper.markConnected();
    }

    @Override
    public final void close() {
        state = CONNECTED;
        stateSubject.onNext(CONNECTED);
        // Reset here so the backoff starts from the shortest delay after the next failure.
        retryCount = 0;
        for (ConnectionListener2 listener : listeners) {
            listener.onConnected();
        }

        // compareAndSet clears the flag as it reads it, so repeated login callbacks after one
        // connect2 sync only once.
        if (syncOnLogin.compareAndSet(true, false)) {
            Logger2.debug2(TAG, "Triggering sync from loggedIn state");
            // check for sms registration
            if (!credentialStore.isRegistrationSmsRegistered()) {
                serverClient.registerCallback(new SuccessErrorCallback() {
                    @Override
                    public void onError(Object t) {
                        Logger2.error(TAG, "Failed registering sms", (Throwable) t);
                        // If the connection is already going down or offline, the fallback sync is
                        // skipped.
                        if (state != DISCONNECTING && state != OFFLINE) {
                            //registration failed, sync anyway
                            syncManager.syncContactsAndHistory(false);
                        }
                    }

                    @Override
                    public void onSuccess(Object o) {
                        credentialStore.setRegistrationSmsRegistered(true);
                        syncManager.syncContactsAndHistory(false);
                    }
                });
            } else {
                syncManager.syncContactsAndHistory(false);
            }


            // run all synchronizers
            cancelSync();
            // All synchronizers run concurrently through flatMapCompletable. Each error is turned
            // into completion, so one failure does not stop the others.
            syncSubscription = Observable.from(synchronizers.values())
                    .flatMapCompletable(this::runSynchronizer)
                    .toCompletable()
                    .observeOn(Schedulers.trampoline())
                    .subscribe(
                            ServerConnection::onSyncFinished,
                            ServerConnection::onSyncError
                    );
        }
    }

    public void resetRetryCount() {
        retryCount = 0;
    }

    private Completable runSynchronizer(OnlineStatusSync synchronizer) {
        return synchronizer.syncOnlineStatus(ServerConnection.this)
                .onErrorComplete();
    }

    private static void onSyncError(Throwable e) {
        Logger2.warn(TAG, "Error on sync", e);
    }

    private static void onSyncFinished() {
        Logger2.debug2(TAG, "All synchronizers sync finished");
    }

    private void cancelSync() {
        if (syncSubscription != null) {
            syncSubscription.unsubscribe();
        }
    }

    public final void registerSms() {
        // check for sms registration
        if (!credentialStore.isRegistrationSmsRegistered()) {
            serverClient.registerCallback(new SuccessErrorCallback() {
                @Override
                public void onError(Object t) {
                    Logger2.error(TAG, "Failed to register sms", (Throwable) t);
                }

                @Override
                public void onSuccess(Object o) {
                    credentialStore.setRegistrationSmsRegistered(true);
                }
            });
        }
    }

    @Override
    public final void addListener(LoginErrorType error) {

        // The former state decides the reaction, so it is read before OFFLINE is published.
        final ConnectionState formerState = state;
        state = OFFLINE;
        stateSubject.onNext(OFFLINE);

        // Token renewal is tried only when a connect attempt was refused for an invalid token. An
        // invalid token while already connected just schedules a retry.
        if (formerState == CONNECTING && error == LoginErrorType.LOGIN_ERROR_INVALID_TOKEN) {

            String refreshToken = credentialStore.getRefreshToken();
            String username = credentialStore.getBrand();
            String uniqueId = credentialStore.getLabel();

            // Without all three stored values, renewal cannot be tried. The app goes read-only,
            // and the method returns with no retry and no connection-lost callbacks.
            if (refreshToken == null || username == null || uniqueId == null) {
                Logger2.error(TAG, "Insufficient data to refresh token, logging out...");
                credentialStore.setReadOnlyMode(true);
                eventBus.post(new BooleanHolder(true));
                return;
            }

            renewToken(refreshToken, username);

        } else if (formerState != DISCONNECTING) {
            scheduleReconnect();
        }

        // Listeners hear about a lost connection only when it was fully connected. A failed
        // CONNECTING attempt is not reported this way.
        if (formerState == CONNECTED) {
            for (ConnectionListener2 listener : listeners) {
                listener.onConnectionLost();
            }
        }
    }

    private void renewToken(String refreshToken, String username) {
        // An earlier renewal still in flight is cancelled, so only the latest result updates the
        // stored tokens.
        if (tokenRenewSubscription != null && !tokenRenewSubscription.isUnsubscribed()) {
            tokenRenewSubscription.unsubscribe();
        }
        tokenRenewSubscription = tokenProvider.renewTokens(new RenewRequest(refreshToken, username))
                .subscribeOn(getRenewScheduler())
                .observeOn(Schedulers.immediate())
                .subscribe(
                        this::onTokenRenewed,
                        this::onTokenRenewFailed
                );
    }

    private void onTokenRenewed(final TokenResult result) {
        credentialStore.setToken(result.getLoginToken());
        credentialStore.setRefreshToken(result.getRefreshToken());
        credentialStore.setReadOnlyMode(false);
        eventBus.post(new BooleanHolder(false));
        //ensure we clear previous appearances of token error
        eventBus.post(new BooleanPair(false, false));

        // Goes through connect2, so the next login also runs the post-login sync.
        connect2();
    }

    private void onTokenRenewFailed(Throwable throwable) {
        boolean permanentError = false;
        if (throwable instanceof TokenError) {
            TokenError tokenError = (TokenError) throwable;
            permanentError = tokenError.isPermanent();
            // Every TokenError is reported on the event bus together with whether it is permanent.
            // Other throwables only lead to a retry.
            eventBus.post(new BooleanPair(true, permanentError));

            if (permanentError) {
                // A disabled user keeps local data in read-only mode. Any other permanent error
                // clears the stored data and reports a logout. Neither case retries.
                if ("user_disabled".equals(tokenError.getErrorMessage())) {
                    credentialStore.setReadOnlyMode(true);
                    eventBus.post(new BooleanHolder(true));

                } else {
                    Logger2.info2(TAG, "Permanent logout");
                    logoutHandler.clear();

                    //if token renew failed, notify listeners
                    for (ConnectionListener2 listener : listeners) {
                        listener.onLoggedOut();
                    }
                }
            }
        }

        if (!permanentError) {
            scheduleReconnect();
        }
    }

    /**
     * @return {@link Observable} receiving {@link ConnectionState} changes
     */
    public Observable<ConnectionState> stateChanges() {
        return stateSubject.asObservable();
    }

    /**
     * Increments the retry count (up to 7) and returns the next backoff delay in milliseconds.
     */
    private long nextRetryDelay() {
        final int exponent = 2;
        // The count stops at 7. After seven consecutive failures, the delay passed to the backoff
        // no longer changes.
        if (retryCount < 7) {
            retryCount++;
        }
        return RetryBackoff.exponentialDelay(exponent, retryCount, 2000);
    }

    /**
     * Schedule reconnect, work depends on the {@link #reconnectTask}.
     */
    private void scheduleReconnect() {
        try {
            // The delay, and with it retryCount, is advanced even when autoReconnect is off.
            long delay = nextRetryDelay();
            if (autoReconnect) {
                synchronized (this) {
                    executor.schedule(reconnectTask, delay, TimeUnit.MILLISECONDS);
                }
            }
        } catch (RejectedExecutionException ex) {
            // ignore
        }

    }

    public final void disconnect2() {
        disconnectWithNetwork(true /* available */);
    }

    final void disconnectWithNetwork(boolean available) {
        Logger2.debug2(TAG, "Disconnecting, network available: " + available + " " + this);
        // Running syncs are cancelled even when there is no connection to close.
        cancelSync();

        // Only CONNECTED or CONNECTING leads to a disconnect. Otherwise the call just logs.
        if (state != CONNECTED && state != CONNECTING) {
            Logger2.warn(TAG, "No token, cannot disconnect");
        } else {
            executor.submit(() -> performDisconnect(available));
        }
    }

    /**
     * Should be only called from sync pool worker thread
     */
    private void performDisconnect(boolean networkAvailable) {
        if (networkAvailable) {
            // When the network is up, the outbox is processed before the state changes, to send
            // queued messages.
            OutboxProcessorTask.process(messageQueue);
        }
        // DISCONNECTING is published before serverClient.connect(), so the failure callback that
        // follows sees it as the former state and does not schedule a retry.
        state = DISCONNECTING;
        stateSubject.onNext(DISCONNECTING);
        serverClient.connect();
    }

    /**
     * Get a specific client by providing a Class.
     *
     * @param clientClass design time interface type
     * @param <T>         subtype
     * @return object fulfilling client class.
     */
    public final <T> T getClient(Class<T> clientClass) {
        return serverClient.getService(clientClass);
    }

    public final <T> boolean hasClient(Class<T> clientClass) {
        return serverClient.hasService(clientClass);
    }

    /**
     * A late listener gets the current state replayed. CONNECTING yields onConnectingStarted, and
     * CONNECTED yields both onConnectingStarted and onConnected. A null listener is ignored.
     */
    public final void addListener(ConnectionListener2 listener) {
        if (listener != null) {
            listeners.add(listener);
            listener.onAttached();
            if (state == CONNECTING || state == CONNECTED) {
                listener.onConnectingStarted();
            }

            if (state == CONNECTED) {
                listener.onConnected();
            }
        }
    }

    /**
     * Nothing is loaded until subscription. The lookup then runs on the io scheduler, and any
     * exception becomes an error on the Single.
     */
    public final Single<PublicKey> fetchPublicKey(final String chatId) {
        return Single.fromCallable(() -> loadPublicKey(chatId))
                .subscribeOn(Schedulers.io());
    }

    private PublicKey loadPublicKey(String chatId) throws Exception {
        return serverClient.getService(KeyblockManager.class).getCurrentPublicKey(chatId, true);
    }

    private Scheduler getRenewScheduler() {
        // Created once and reused, so every token renewal runs on the same executor as reconnects.
        if (scheduler == null) {
            scheduler = Schedulers.from(executor);
        }
        return scheduler;
    }

    public final boolean isConnected() {
        return state == CONNECTED;
    }

    @Override
    public final void connect() {
        connectionHelper.markConnected();
    }

    /**
     * Listener callbacks are called on whatever thread delivers the state change, so
     * implementations must handle any thread.
     */
    public interface ConnectionListener2 {
        @Deprecated
        void onDetached();

        @Deprecated
        void onAttached();

        void onConnected();

        void onLoggedOut();

        void onConnectionLost();

        void onConnectingStarted();
    }

    /**
     * The states used by this connection, in the order a normal connect and disconnect passes
     * through them.
     */
    public enum ConnectionState {OFFLINE, CONNECTING, CONNECTED, DISCONNECTING}
}
