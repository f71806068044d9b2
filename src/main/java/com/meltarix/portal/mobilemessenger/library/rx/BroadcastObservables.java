/*
 * Turns Android broadcasts that match an intent filter into an RxJava Observable of intents. Each
 * subscription registers its own receiver, which emits every intent it receives, and cancelling
 * the subscription unregisters that receiver. The stream never completes on its own.
 */
package com.meltarix.portal.mobilemessenger.library.rx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import rx.Emitter;
import rx.Observable;

public final class BroadcastObservables {
    public static Observable<Intent> fromBroadcast(Context context, IntentFilter intentFilter) {
        // There is no backpressure handling, so intents are pushed as they arrive whatever the
        // subscriber's demand.
        return Observable.create(
            emitter -> registerReceiver(context, intentFilter, emitter),
            Emitter.BackpressureMode.NONE
        );
    }

    private static void registerReceiver(Context context, IntentFilter intentFilter, Emitter<Intent> emitter) {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                emitter.onNext(intent);
            }
        };

        // The cancellation is set before registering, which ties unregistering this receiver to
        // this subscriber's unsubscribe.
        emitter.setCancellation(() -> unregisterReceiver(context, broadcastReceiver));
        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    private static void unregisterReceiver(Context context, BroadcastReceiver broadcastReceiver) throws Exception {
        context.unregisterReceiver(broadcastReceiver);
    }
}
