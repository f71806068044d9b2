/*
 * Streams a buddy's presence from the XMPP presence service, combining a one-off query with live
 * updates and reconnecting after connection-type errors. Each subscription gets its own retry
 * delay counter. The stream starts with a delayed queried presence, followed by live presences
 * filtered to the buddy. The combined stream is deduplicated by status and throttled to one value
 * per window on one scheduler.
 */
package com.meltarix.portal.mobilemessenger.library.chat;

import android.text.format.DateUtils;

import com.meltarix.portal.mobilemessenger.MessengerException;
import com.meltarix.portal.mobilemessenger.data.BuddyPresence;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.gateway.GatewayException;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.avatar.RetryDelayCounter;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.xmpp.model.PresenceManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;

public class XmppBuddyPresenceSource implements BuddyPresenceSource {

    static final String TAG = "l";

    private ServiceConnection serviceClient;

    /**
     * Half a second, 500 ms, is the throttle window; half of it, 250 ms, delays the initial query.
     */
    final long throttleMillis;

    /**
     * Runs the retry delays, the initial query delay and the throttling; the public constructor
     * supplies the computation scheduler.
     */
    private final Scheduler scheduler;

    @Inject
    public XmppBuddyPresenceSource(final ServiceConnection serviceClient) {
        this(serviceClient, Schedulers.computation());
    }

    private XmppBuddyPresenceSource(final ServiceConnection serviceClient, final Scheduler scheduler) {
        this.serviceClient = serviceClient;
        this.scheduler = scheduler;
        throttleMillis = DateUtils.SECOND_IN_MILLIS / 2;
    }

    /**
     * Strings that are not JIDs get an empty stream that completes at once. defer gives each
     * subscriber a fresh RetryDelayCounter. Because doOnSubscribe sits after retryWhen, reset runs
     * once per outside subscription and not on retries, so delays keep growing across retries.
     */
    @Override
    public Observable<BuddyPresence> observeBuddyPresence(final String jid) {
        if (!Chat.isJid(jid)) {
            return Observable.empty();
        }

        return Observable.defer(() -> {
            final RetryDelayCounter policy = new RetryDelayCounter();
            return serviceClient.getService(PresenceManager.class).flatMapObservable(it -> presenceStream(jid, it))
                    .doOnError(XmppBuddyPresenceSource::logError).retryWhen(errors -> errors.flatMap(ex -> retryAfterDelay(ex, policy)))
                    .doOnNext(XmppBuddyPresenceSource::logEmitted).doOnSubscribe(policy::reset);
        });
    }

    private static void logError(final Throwable e) {
        Logger2.error(TAG, "Error requesting buddy presence", e);
    }

    private static void logEmitted(final BuddyPresence presence) {
        Logger2.debug(TAG, "Emit buddy presence: " + presence);
    }

    /**
     * A RuntimeException is unwrapped to its cause before the check, so an IOException propagated
     * as a RuntimeException still retries. Only gateway, messenger and IO causes resubscribe after
     * the delay; anything else ends the stream with the original error. The delay is taken from
     * the counter and logged in both cases.
     */
    private Observable<?> retryAfterDelay(final Throwable ex, final RetryDelayCounter policy) {
        final Throwable cause = ex instanceof RuntimeException ? ex.getCause() : ex;
        final long delay = policy.nextDelay();
        Logger2.warn(TAG, "Retrying connection, delayed by: " + delay);
        if (cause instanceof GatewayException || cause instanceof MessengerException || cause instanceof IOException) {
            return Observable.just(new Object()).delay(delay, TimeUnit.MILLISECONDS, scheduler);
        } else {
            return Observable.error(ex);
        }
    }

    /**
     * Compares by status alone, so consecutive presences that differ only in other fields are
     * dropped.
     */
    private static Boolean isSameStatus(final BuddyPresence prev, final BuddyPresence next) {
        return prev.getStatus() == next.getStatus();
    }

    private static Boolean matchesJuid(final String jid, final BuddyPresence buddyPresence) {
        return buddyPresence.getJuid().equals(jid);
    }

    /**
     * concatEager subscribes to both sources at once, so live presences arriving during the 250 ms
     * query delay are buffered and emitted after the queried one. throttleLast then emits only the
     * last value in each 500 ms window.
     */
    private Observable<BuddyPresence> presenceStream(final String jid, final PresenceManager mgr) {
        // the fetched presence followed by live updates for this buddy, deduplicated by status and throttled
        return Observable.concatEager(
                Observable.fromCallable(() -> fetchPresence(mgr, jid)).delaySubscription(throttleMillis / 2, TimeUnit.MILLISECONDS, scheduler).doOnNext(
                        presence -> logInitialPresence(presence)),
                mgr.service.presences.filter(it -> matchesJuid(jid, it)).doOnSubscribe(XmppBuddyPresenceSource::logSubscribed).doOnNext(
                        XmppBuddyPresenceSource::logReceived)).distinctUntilChanged(XmppBuddyPresenceSource::isSameStatus).throttleLast(throttleMillis,
                TimeUnit.MILLISECONDS, scheduler);
    }

    private static void logSubscribed() {
        Logger2.debug(TAG, "Subscribed to presence updates");
    }

    private static void logInitialPresence(final BuddyPresence presence) {
        Logger2.debug(TAG, "Buddy presence on subscription: " + presence);
    }

    private static void logReceived(final BuddyPresence presence) {
        Logger2.debug(TAG, "Received buddy presence: " + presence);
    }

    /**
     * A blocking query; fromCallable passes its exception on to the retry logic.
     */
    private static BuddyPresence fetchPresence(final PresenceManager mgr, final String jid) throws Exception {
        return mgr.service.queryPresence(jid);
    }
}
