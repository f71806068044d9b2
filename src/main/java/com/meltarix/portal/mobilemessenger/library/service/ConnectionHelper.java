/*
 * Turns "connected" signals into at most one outbox check per minute. markConnected lazily builds
 * one subscription on a BehaviorRelay and then pushes true into it. The chain buffers one value
 * and drops older ones on overflow. It then moves work to the io scheduler, lets only the first
 * signal of each minute through, and runs ChatMessageCountAction. Finally it logs success or the
 * error.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import com.jakewharton.rxrelay.BehaviorRelay;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.BackpressureOverflow;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

@Singleton
public final class ConnectionHelper {
    @Inject
    public ConnectionHelper(UserPreferences userIdSource, ChatMessageStore messageDataManager) {
        userPreferences = userIdSource;
        messageStore = messageDataManager;
        BehaviorRelay<Boolean> relay = BehaviorRelay.create();
        connectedRelay = relay;
    }

    public final void subscribe() {
        // The null check means repeated calls keep a single subscription, so each signal is
        // handled once rather than once per call.
        if (subscription == null) {
            // A buffer of size 1 with DROP_OLDEST, plus an observeOn prefetch of 1, keeps only the
            // newest pending signal. throttleFirst then passes one signal per minute. For example,
            // five markConnected calls within a minute lead to one store count.
            subscription = connectedRelay.onBackpressureBuffer(1, ConnectionHelper$NoOpAction.INSTANCE, BackpressureOverflow.ON_OVERFLOW_DROP_OLDEST).observeOn(Schedulers.io(), 1).throttleFirst(1, TimeUnit.MINUTES).doOnNext((Action1) (new ConnectionHelper$ChatMessageCountAction(this))).subscribe((Action1) ConnectionHelper$LogSuccess.INSTANCE, (Action1) ConnectionHelper$LogError.INSTANCE);
        }
    }

    public final void markConnected() {
        subscribe();
        // subscribe runs first so the chain exists when the value is pushed. BehaviorRelay would
        // also replay its latest value to a later subscriber.
        connectedRelay.call(true);
    }
    final UserPreferences userPreferences;
    final ChatMessageStore messageStore;
    private BehaviorRelay<Boolean> connectedRelay;
    Subscription subscription;
    public static final ConnectionHelper.Companion Companion = new ConnectionHelper.Companion((byte) 0);

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
