/*
 * Ties Firebase Cloud Messaging to the CacheController lifecycle. clear turns off auto-init and
 * default data collection, then on an IO thread deletes the instance id, clears the stored push
 * registration and cancels token renewal. release turns both settings back on, requests a token
 * and schedules renewal. getResultHandler builds a crash-reporting handler from the app's
 * dependency component, or a handler that ignores every call while that component is null. The
 * Application passed in must implement AppComponentHolder, since every component lookup casts to
 * it; getFileStorage returns a new AppDirectories on each call.
 */
package com.meltarix.portal.mobilemessenger.host;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.meltarix.portal.android.lib.cache.CacheController;
import com.meltarix.portal.android.lib.cache.FileStorage;
import com.meltarix.portal.android.lib.cache.ResultHandler;
import com.meltarix.portal.android.lib.cache.StateFlags;
import com.meltarix.portal.android.lib.cache.entry.CacheMetadata;
import com.meltarix.portal.mobilemessenger.di.component.AppComponent;
import com.meltarix.portal.mobilemessenger.di.component.AppComponentHolder;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.crash.GuardedCrashReporter;
import com.meltarix.portal.mobilemessenger.library.crash.sentry.SentryCrashManager;
import com.meltarix.portal.mobilemessenger.pushservice.PushTokenRenewerJob;

import java.io.IOException;

import rx.Completable;
import rx.schedulers.Schedulers;

public final class FcmHostApi implements CacheController {
    private static String tag = "StubHostApi";

    private final Application application;

    public FcmHostApi(Application application) {
        this.application = application;
    }

    @Override
    public ResultHandler getResultHandler() {
        AppComponent component = ((AppComponentHolder) application).getAppComponent();
        if (component != null) {
            // Both the crash manager and the reporter are created anew on every call.
            SentryCrashManager crashManager = new SentryCrashManager(application);
            return new GuardedCrashReporter(component.userPreferences(), crashManager);
        }

        Logger2.debug2(tag, "Module is not initialized! Crash report");
        // This fallback turns every callback into a no-op and reports isLoading as false, so
        // callers can use it like a real handler.
        return new ResultHandler() {
            @Override
            public void onResult(CacheMetadata metadata) {
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onErrorWithMessage(Throwable throwable, String message) {
            }

            @Override
            public void setLoading(boolean loading) {
            }

            @Override
            public boolean isLoading() {
                return false;
            }
        };
    }

    @Override
    public void clear() {
        // These two settings change on the calling thread before the deletion is queued, so no new
        // auto-initialisation starts while the delete is pending.
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);

        FirebaseApp firebaseApp = FirebaseApp.getInstance();
        if (firebaseApp != null) {
            firebaseApp.setDataCollectionDefaultEnabled(false);
        }

        // deleteInstanceId blocks on network I/O, so it runs on the io scheduler; clear returns
        // before it finishes, and its outcome shows up only in the logs.
        Completable.fromAction(this::deleteInstanceId)
                .subscribeOn(Schedulers.io())
                .subscribe(FcmHostApi::logInstanceIdDeleted, FcmHostApi::logDeleteFailure);
    }

    /**
     * Steps run in this order: the Firebase call, registration reset, then the renewal cancel. An
     * IOException does not skip the later steps and then reaches logDeleteFailure, as do
     * unchecked exceptions.
     */
    private void deleteInstanceId() {
        AppComponent component = ((AppComponentHolder) application).getAppComponent();
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            Logger2.error(tag, "Couldn't delete FCM instance id", e);
            throw new RuntimeException(e);
        } finally {
            component.getDatabaseHelper().clearPushRegistration();
            PushTokenRenewerJob.cancelTokenRenewal(component.getAccountService());
        }
    }

    private static void logInstanceIdDeleted() {
        Logger2.debug2(tag, "InstanceId successfully deleted");
    }

    private static void logDeleteFailure(Throwable e) {
        Logger2.debug(tag, "Couldn't delete FCM instance id", e);
    }

    @Override
    public void release() {
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        FirebaseApp firebaseApp = FirebaseApp.getInstance();
        if (firebaseApp != null) {
            firebaseApp.setDataCollectionDefaultEnabled(true);
        }

        // The returned token is discarded; the call is made so that token retrieval starts.
        FirebaseInstanceId.getInstance().getToken();
        // Renewal is scheduled again here because clear cancels it.
        PushTokenRenewerJob.scheduleTokenRenewal();
        Logger2.debug2(tag, "FCM InstanceId successfully initialized");
    }

    @Override
    public StateFlags getStateFlags() {
        // This controller offers no state flags, so any caller of this method gets an exception.
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public FileStorage getFileStorage() {
        return new AppDirectories(application.getApplicationContext());
    }
}
