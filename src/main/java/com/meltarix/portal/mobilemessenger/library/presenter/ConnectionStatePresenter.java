/*
 * Shows the server connection state as an online or offline indicator. onResume connects the
 * ServiceConnection and subscribes to its state stream after a 3 second delay. Each CONNECTED or
 * OFFLINE state is compared with the previous one in connectionState to choose the view call and
 * whether to animate; other states are ignored. onPause and detach unsubscribe and disconnect,
 * while the cached state outlives the view so attachView can show it at once.
 */
package com.meltarix.portal.mobilemessenger.library.presenter;

import android.content.Context;

import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.service.ServerConnection;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.view.ConnectionListener2;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Presenter responsible for showing the connection state.
 */
public class ConnectionStatePresenter extends MvpBasePresenter<ConnectionListener2> implements Detachable {

    static final String logTag = "c";

    /**
     * getApplicationContext keeps the presenter from holding an Activity context; it is passed to
     * connect on each resume.
     */
    private final Context appContext;
    private final ServiceConnection connectionService;
    /**
     * autoRefresh and delaySeconds are fixed in the constructor to true and 3, so onResume
     * subscribes every time, after a 3 second delay.
     */
    private final boolean autoRefresh;
    private final long delaySeconds;

    /**
     * Last CONNECTED or OFFLINE state seen; null until the first one arrives, and only these two
     * values are ever stored.
     */
    private ServerConnection.ConnectionState connectionState;
    /**
     * Replaced on each onResume; null before the first.
     */
    private Subscription connectionSubscription;

    /**
     * Create a new connection state presenter.
     *
     * @param connectionService reference to manager handling current connection state
     * @param context           app context
     */
    @Inject
    public ConnectionStatePresenter(final ServiceConnection connectionService,
                                    final Context context) {
        this.connectionService = connectionService;
        this.appContext = context.getApplicationContext();
        this.autoRefresh = true;
        this.delaySeconds = 3L;
    }

    @Override
    public void attachView(final ConnectionListener2 view) {
        super.attachView(view);

        // if we have a cached state, immediately deliver that to the view
        if (connectionState != null) {
            // The cached state is shown with animation off; with no cached state the view is left
            // unchanged until the first update.
            if (connectionState == ServerConnection.ConnectionState.CONNECTED) {
                view.showOnline(false);
            } else if (connectionState == ServerConnection.ConnectionState.OFFLINE) {
                view.showOffline(false);
            }
        }

    }

    @Override
    public void detach() {
        stopConnectionUpdates();
    }

    /**
     * Connect to service and start observing changes in connection state.
     */
    public void onResume() {
        Logger2.debug2(logTag, "OnResume()");

        // Connects on every resume; stopConnectionUpdates calls disconnect to match.
        connectionService.connect(appContext);

        if (autoRefresh) {
            // The stream is subscribed 3 seconds after connect; onBackpressureLatest keeps only
            // the newest pending state if the main thread falls behind.
            connectionSubscription = connectionService.observeStates()
                    .delaySubscription(delaySeconds, TimeUnit.SECONDS)
                    .onBackpressureLatest()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<ServerConnection.ConnectionState>() {
                        @Override
                        public void call(final ServerConnection.ConnectionState connectionState) {
                            onConnectionStateChanged(connectionState);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(final Throwable throwable) {
                            onConnectionError(throwable);
                        }
                    });
        }
    }

    /**
     * Stop service connection and stop observing changes in connection state.
     */
    public void onPause() {
        Logger2.debug2(logTag, "OnPause()");
        stopConnectionUpdates();
    }

    /**
     * Stop service connection and stop observing changes in connection state.
     */
    private void stopConnectionUpdates() {
        // Null until onResume has run; disconnect is called regardless of whether a subscription
        // exists.
        if (connectionSubscription != null) {
            connectionSubscription.unsubscribe();
        }

        connectionService.disconnect();
    }

    /**
     * Check new connection state and show/hide connection warning displayed optionally including an animation.
     */
    private void onConnectionStateChanged(final ServerConnection.ConnectionState connectionState) {
        Logger2.debug2(logTag, "New connection state: " + String.valueOf(connectionState));

        // Transitions: a first OFFLINE shows offline animated and a first CONNECTED shows nothing;
        // OFFLINE to CONNECTED shows online animated; CONNECTED to OFFLINE shows offline animated;
        // OFFLINE to OFFLINE shows offline without animation; CONNECTED to CONNECTED shows
        // nothing. For example OFFLINE, OFFLINE, CONNECTED give showOffline(true),
        // showOffline(false), showOnline(true).
        if (connectionState == ServerConnection.ConnectionState.CONNECTED
                || connectionState == ServerConnection.ConnectionState.OFFLINE) {
            final ConnectionListener2 view = getView();
            if (view != null) {
                if (this.connectionState == null) {
                    if (connectionState == ServerConnection.ConnectionState.OFFLINE) {
                        Logger2.debug2(logTag, "Showing connection offline with animation");
                        view.showOffline(true);
                    }
                } else if (connectionState == ServerConnection.ConnectionState.CONNECTED
                        && this.connectionState == ServerConnection.ConnectionState.OFFLINE) {
                    Logger2.debug2(logTag, "Showing connection online with animation");
                    view.showOnline(true);
                } else if (connectionState == ServerConnection.ConnectionState.OFFLINE) {
                    Logger2.debug2(logTag, "Showing connection with animation: " + (this.connectionState == ServerConnection.ConnectionState.CONNECTED));
                    // show only with animation if we've previously been online
                    view.showOffline(this.connectionState == ServerConnection.ConnectionState.CONNECTED);
                }
            }

            // Stored even with no view attached, so attachView can show it later.
            this.connectionState = connectionState;
        }
    }

    /**
     * An error ends the subscription, so no further states arrive until the next onResume
     * subscribes again.
     */
    private static void onConnectionError(final Throwable throwable) {
        Logger2.error(logTag, "Failed to get connection state update", throwable);
    }

}
