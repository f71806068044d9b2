/*
 * Job task that tests whether the app can reach the server and picks the job result from that.
 * runJob connects through ServiceConnection and waits up to 3 seconds for readiness. If the
 * connection is not ready, it watches the connection states for up to 3 more seconds for
 * CONNECTED. Both waits block the job thread, and their timeouts run on the given scheduler. The
 * connection is closed after a normal run and after a caught exception.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import android.content.Context;

import com.evernote.android.job.Job;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.Scheduler;
import rx.Single;
import rx.schedulers.Schedulers;

public class ContactService implements JobTask {

    public static final String TAG = "l";
    private final ServiceConnection serviceConnection;
    private final Context context;
    private final Scheduler scheduler;

    @Inject
    public ContactService(ServiceConnection serviceConnection, Context context) {
        // The public constructor uses the computation scheduler for the timeouts; the private one
        // accepts any scheduler.
        this(serviceConnection, context, Schedulers.computation());
    }

    private ContactService(ServiceConnection serviceConnection, Context context, Scheduler scheduler) {
        this.serviceConnection = serviceConnection;
        this.context = context;
        this.scheduler = scheduler;
    }

    @Override
    public final Job.Result runJob(Job.Params params) {
        Logger2.debug2(TAG, "Running");
        Job.Result result;
        try {
            // Both a timeout and an error yield true, so a slow or failing readiness check counts
            // as online and ends in RESCHEDULE. Only an explicit false leads on to the state
            // watch.
            Boolean connected = serviceConnection.connect(context)
                    .isReady().timeout(3, TimeUnit.SECONDS, Single.just(true), scheduler)
                    .onErrorReturn(ContactService::treatErrorAsOnline)
                    .doOnError(Throwable::printStackTrace)
                    .toBlocking()
                    .value();
            // Already online means this job had nothing to bring up, yet it still asks to run
            // again.
            if (connected) {
                Logger2.debug2(TAG, "App was already online");
                result = Job.Result.RESCHEDULE;
            } else {
                // Waits for the first CONNECTED state. If none arrives within 3 seconds, or an
                // error occurs, OFFLINE is returned instead, and OFFLINE maps to RESCHEDULE.
                ServerConnection.ConnectionState connectionState = serviceConnection.observeStates()
                        .filter(it -> isConnected(it))
                        .timeout(3, TimeUnit.SECONDS, Observable.just(ServerConnection.ConnectionState.OFFLINE), scheduler)
                        .onErrorReturn(ContactService::treatErrorAsOffline)
                        .toBlocking().first();
                Logger2.debug2(TAG, "Tried to connect, result: " + connectionState);
                result = connectionState == ServerConnection.ConnectionState.CONNECTED ? Job.Result.SUCCESS : Job.Result.RESCHEDULE;
            }
        } catch (Exception e) {
            // Any exception from the blocking calls reschedules the job instead of failing it.
            Logger2.error(TAG, "Something went wrong reschedule", e);
            result = Job.Result.RESCHEDULE;
        }
        // Reached both after a normal run and after a caught exception, so the connection opened
        // above is released in both cases.
        serviceConnection.disconnect();
        return result;
    }

    private static Boolean treatErrorAsOnline(Throwable e) {
        return true;
    }

    private static Boolean isConnected(ServerConnection.ConnectionState it) {
        return it == ServerConnection.ConnectionState.CONNECTED;
    }

    private static ServerConnection.ConnectionState treatErrorAsOffline(Throwable e) {
        return ServerConnection.ConnectionState.OFFLINE;
    }


}
