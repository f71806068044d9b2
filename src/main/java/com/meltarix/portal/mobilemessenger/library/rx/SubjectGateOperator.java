/*
 * Wraps each subscriber so that its items pass through according to a gate observable's latest
 * boolean. The gate's subscription and the returned subscriber share a held list, an open flag and
 * a completed flag, all guarded by locking on the held list. A closed gate only flips the flag. An
 * open one copies and empties the list under the lock, then emits outside it, followed by a
 * deferred completion if one was recorded. Errors are never held.
 */
package com.meltarix.portal.mobilemessenger.library.rx;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * Lets items through while the gate's last value is true (or before it has any) and holds them
 * while it is false; the held items follow, in order, when it turns true again.
 */
public final class SubjectGateOperator<T> implements Observable.Operator<T, T> {

    private final Observable<Boolean> gate;

    public SubjectGateOperator(Observable<Boolean> gate) {
        this.gate = gate;
    }

    @Override
    public Subscriber<? super T> call(final Subscriber<? super T> child) {
        // Single-element arrays let the lambda and the anonymous subscriber share mutable flags;
        // each call creates its own set, so each subscriber has separate gate state.
        final List<T> held = new ArrayList<>();
        final boolean[] open = {true};
        final boolean[] completed = {false};
        // Added to the child so that unsubscribing the child also drops the gate subscription.
        child.add(gate.subscribe(isOpen -> {
            List<T> released;
            boolean done;
            synchronized (held) {
                open[0] = isOpen;
                if (!isOpen) {
                    return;
                }
                // Copied before clearing so the items can be emitted after the lock is released.
                released = new ArrayList<>(held);
                held.clear();
                done = completed[0];
                completed[0] = false;
            }
            for (T item : released) {
                child.onNext(item);
            }
            if (done) {
                child.onCompleted();
            }
        }));
        return new Subscriber<T>(child) {
            @Override
            public void onNext(T item) {
                synchronized (held) {
                    if (!open[0]) {
                        held.add(item);
                        return;
                    }
                }
                child.onNext(item);
            }

            @Override
            public void onError(Throwable e) {
                child.onError(e);
            }

            @Override
            public void onCompleted() {
                synchronized (held) {
                    // Completion waits only when items are held; with the gate closed but nothing
                    // held, the child completes at once.
                    if (!open[0] && !held.isEmpty()) {
                        completed[0] = true;
                        return;
                    }
                }
                child.onCompleted();
            }
        };
    }
}
