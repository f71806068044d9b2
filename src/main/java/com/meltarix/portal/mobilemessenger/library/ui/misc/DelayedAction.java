/*
 * Runs an action once on the Android main thread after a delay, and returns a handle that can
 * cancel it before it fires. The timer starts as soon as a DelayedAction is created. The
 * one-argument schedule uses 3000 ms and an error handler that discards errors.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

public final class DelayedAction {

    private static final Action1<Throwable> ERROR_HANDLER = DelayedAction::ignoreError;

    private final Subscription subscription;

    public static DelayedAction schedule(Action0 action) {
        return schedule(3000L, action, ERROR_HANDLER);
    }

    public static DelayedAction schedule(long delayMillis, Action0 action, Action1<Throwable> onError) {
        return new DelayedAction(delayMillis, action, onError);
    }

    private DelayedAction(long delayMillis, Action0 action, Action1<Throwable> onError) {
        this.subscription = Observable.timer(delayMillis, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> invokeAction(action, tick), onError);
    }

    private static void invokeAction(Action0 action, Long tick) {
        action.call();
    }

    /**
     * Calling this a second time, or after the action has already run, finds the subscription
     * unsubscribed and does nothing.
     */
    public final void cancel() {
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    private static void ignoreError(Throwable error) {
    }
}
