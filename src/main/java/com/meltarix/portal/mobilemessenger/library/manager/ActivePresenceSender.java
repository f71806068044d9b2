/*
 * Sends an active presence through ServiceConnection, but only when start() is called for a
 * logged-in session. start() builds two RxJava streams that subscribe on the io scheduler and are
 * observed on computation. One stream resets connection retries, sends presence once and then
 * schedules PresenceOfflineJob. The other maps every CONNECTED connection state to a presence
 * send. Both streams share retryPresence, which allows up to two delayed retries for gateway,
 * messenger and IO failures and fails at once for anything else. The resulting Subscriptions are
 * collected in the public subscriptions field.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import androidx.core.util.Pair;

import com.meltarix.portal.mobilemessenger.MessengerException;
import com.meltarix.portal.mobilemessenger.gateway.GatewayException;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.service.ServerConnection;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.service.PresenceOfflineJob;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Completable;
import rx.Observable;
import rx.Subscription;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Sends an active presence for a logged in user, after connecting and whenever the connection is established.
 */
@Singleton
public class ActivePresenceSender {

    static final String TAG = "e";

    /**
     * Holds both streams from start(). Calling start() again adds two more subscriptions rather
     * than replacing the existing ones.
     */
    public CompositeSubscription subscriptions = new CompositeSubscription();

    private final UserPreferences session;

    public final ServiceConnection presenceService;

    @Inject
    ActivePresenceSender(UserPreferences session,
            ServiceConnection presenceService) {
        this.session = session;
        this.presenceService = presenceService;
    }

    /**
     * Does nothing unless logged in. One stream connects, sends presence once and then schedules
     * PresenceOfflineJob. The other reacts to every CONNECTED state.
     */
    public final void start() {
        if (session.isLoggedIn()) {
            // The andThen order matters: sendActivePresence runs only after resetConnectionRetries
            // completes, and scheduleService runs only when the send completes without error.
            Subscription schedulePull = presenceService.resetConnectionRetries()
                    .andThen(presenceService.sendActivePresence())
                    .retryWhen(this::retryPresence)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .subscribe(this::scheduleService, ActivePresenceSender::logError);
            subscriptions.add(schedulePull);

            // The filter drops every state other than CONNECTED. An error that survives
            // retryPresence ends this stream, so later CONNECTED states are no longer observed.
            Subscription sendPresence = presenceService.observeStates()
                    .filter(ActivePresenceSender::isConnected)
                    .map(this::sendPresence)
                    .retryWhen(this::retryPresence)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .subscribe(ActivePresenceSender::ignoreCompletable, ActivePresenceSender::logPresenceError);
            subscriptions.add(sendPresence);
        }
    }

    private static void logError(Throwable e) {
        Logger2.warn(TAG, "Failed to send active presence", e);
    }

    private static Boolean isConnected(ServerConnection.ConnectionState connectionState) {
        return connectionState == ServerConnection.ConnectionState.CONNECTED;
    }

    private Completable sendPresence(ServerConnection.ConnectionState connectionState) {
        return presenceService.sendActivePresence();
    }

    private static void logPresenceError(Throwable e) {
        Logger2.warn(TAG, "Failed to send active presence", e);
    }

    /**
     * Pairs each upstream error with an attempt number of 1, 2 or 3 via zipWith, logs it and lets
     * retryDelay decide. When the returned Observable emits, the source is resubscribed; when it
     * errors, the source ends with that error.
     */
    private Observable<?> retryPresence(Observable<? extends Throwable> errorObservable) {
        return errorObservable
                .zipWith(Observable.range(1, 3), (Func2<Throwable, Integer, Pair>) Pair::create)
                .doOnNext(ActivePresenceSender::logRetry)
                .flatMap(this::retryDelay);
    }

    private static void logRetry(Pair pair) {
        Logger2.warn(TAG, "Failed to send active presence: " + pair.second);
    }

    /**
     * Example: the first IOException gives the pair (e, 1) and a 1000 ms timer, and the second
     * gives 2000 ms. The third error is passed on without a retry, so the source is attempted at
     * most three times.
     */
    private Observable<?> retryDelay(Pair pair) {
        if ((Integer) pair.second == 3) {
            return Observable.error((Throwable) pair.first);
        } else {
            Throwable throwable = (Throwable) pair.first;
            long delay = TimeUnit.SECONDS.toMillis((Integer) pair.second);
            // A RuntimeException is judged by its cause, so a RuntimeException wrapping an
            // IOException is retried, while one with no cause yields null here and is not retried.
            // The original throwable, not its cause, is the one re-emitted.
            Throwable t = throwable instanceof RuntimeException ? throwable.getCause() : throwable;
            if (t instanceof GatewayException || t instanceof MessengerException || t instanceof IOException) {
                Logger2.warn(TAG, "Retrying connection, delayed by: " + delay);
                return Observable.timer(delay, TimeUnit.MILLISECONDS, Schedulers.computation());
            } else {
                return Observable.error(throwable);
            }
        }
    }

    /**
     * Called on the computation scheduler each time the one-shot send stream in start() completes.
     */
    void scheduleService() {
        Logger2.debug2(TAG, "Scheduling " + PresenceOfflineJob.class.getSimpleName());
        PresenceOfflineJob.schedule();
    }

    private static void ignoreCompletable(Completable r) {}
}
