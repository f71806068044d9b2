/*
 * Publishes the device's network state as a stream of ConnectionChangedEvent values holding 1, 2
 * or 3. The first observer of observeState builds one shared stream that starts with the active
 * network's state and then emits a state for each connectivity broadcast. Every value also goes
 * into a BehaviorRelay, which replays the latest one to each new observer. Each observer holds one
 * subscription to the refCount stream and each unsubscribe releases one, so the broadcast source
 * stays registered while any are held.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import com.jakewharton.rxrelay.BehaviorRelay;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import rx.Observable;
import rx.Subscription;
import rx.observables.ConnectableObservable;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.rx.BroadcastObservables;

public final class ConnectionManager {


    public final UserPreferences preferences;

    /**
     * Receives every state the shared stream emits; observers subscribe to this relay, not to the
     * stream itself.
     */
    final BehaviorRelay<ConnectionChangedEvent> stateSubject;
    /**
     * One entry per active observer; when it is empty, connect knows no one holds the shared
     * stream.
     */
    final Queue<Subscription> subscriptions;
    final Object lock = new Object();

    ConnectableObservable<ConnectionChangedEvent> connectedObservable;
    Observable<ConnectionChangedEvent> sharedState;

    public ConnectionManager(UserPreferences preferences) {
        this.preferences = preferences;
        this.stateSubject = BehaviorRelay.create();
        this.subscriptions = new ConcurrentLinkedQueue<>();
    }

    public final Observable<ConnectionChangedEvent> observeState(final Context context) {
        // Each subscriber triggers connect and each unsubscribe drops one held subscription. Only
        // the context given when the shared stream is built is used; later calls reuse that stream
        // and ignore theirs.
        return stateSubject.doOnSubscribe(() -> connect(context)).doOnUnsubscribe(this::disconnect);
    }


    private void connect(final Context context) {
        synchronized (lock) {
            // A stream is built on first use and again after every observer has left.
            if (connectedObservable == null || subscriptions.size() == 0) {
                final Context applicationContext = context.getApplicationContext();
                // The using source emits the ConnectivityManager once, so combineLatest pairs
                // every broadcast intent with that same manager; defer waits to register the
                // receiver until the stream connects.
                Observable<ConnectionChangedEvent> stateUpdates = Observable.combineLatest(Observable.using(() -> connectivityManager(applicationContext), Observable::just, ConnectionManager::releaseConnectivityManager), Observable.defer(() -> observeConnectivityChanges(applicationContext)), ConnectionManager::stateFromIntent);
                // startWith gives observers a state before any broadcast arrives, and publish lets
                // all holders share one upstream.
                connectedObservable = stateUpdates.startWith(Observable.fromCallable(() -> fetchNetworkState(applicationContext))).doOnNext(stateSubject).publish();
                sharedState = connectedObservable.refCount();
            }
            // refCount connects the upstream on the first subscription and drops it when the count
            // returns to zero. This runs inside the lock.
            subscriptions.add(sharedState.subscribe());
        }
    }

    private ConnectionChangedEvent fetchNetworkState(final Context context) throws Exception {
        int networkState = currentNetworkState(context);
        return new ConnectionChangedEvent(networkState);
    }

    private void disconnect() {
        // Takes whichever held subscription is at the head; all of them subscribe to the same
        // sharedState, so any one will do.
        Subscription removed = subscriptions.poll();
        if (removed != null) {
            removed.unsubscribe();
        }
    }

    private static Observable observeConnectivityChanges(final Context applicationContext) {
        return BroadcastObservables.fromBroadcast(applicationContext, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static ConnectivityManager connectivityManager(Context applicationContext) {
        return (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static void releaseConnectivityManager(final ConnectivityManager connectivityManager) {
        Logger2.debug2("ConnectionManager", "Releasing connectivity manager");
    }

    private static ConnectionChangedEvent stateFromIntent(final ConnectivityManager cm, final Intent intent) {
        //noinspection deprecation
        NetworkInfo info = intent.getParcelableExtra("networkInfo");
        // The extra only supplies the network type; the manager is then asked for that type's
        // current info. A missing extra leads to null and so state 3.
        NetworkInfo details = info != null ? cm.getNetworkInfo(info.getType()) : null;
        int newState = typeToNetworkState(details);
        return new ConnectionChangedEvent(newState);
    }

    public static int currentNetworkState(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            return typeToNetworkState(connectivityManager.getActiveNetworkInfo());
        } else {
            return 3;
        }
    }

    // 1: other connection, 2: wifi or ethernet, 3: not connected
    private static int typeToNetworkState(final NetworkInfo networkInfo) {
        // Being connected without being available, or the reverse, still gives 3; a connected and
        // available mobile network gives 1.
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET:
                    return 2;
                default:
                    return 1;
            }
        }
        return 3;
    }

    public static final class ConnectionChangedEvent {
        public final int networkState;

        public ConnectionChangedEvent(final int currentState) {
            this.networkState = currentState;
        }

        /**
         * Events are equal when their states match, and hashCode is the state itself.
         */
        @Override
        public final boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ConnectionChangedEvent that = (ConnectionChangedEvent) o;

            return networkState == that.networkState;

        }

        @Override
        public final int hashCode() {
            return networkState;
        }

        @Override
        public final String toString() {
            return "ConnectionChangedEvent{" + "currentNetworkState=" + networkState +
                    '}';
        }
    }
}
