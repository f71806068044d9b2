/*
 * Turns log calls into crash-reporting input. Each log entry is translated into BreadcrumbLevel
 * and BreadcrumbType codes, packed into a CacheMetadata and passed to the lazily resolved
 * ResultHandler's onResult, while logged errors go to its onError or onErrorWithMessage. When that
 * handler is a GuardedCrashReporter, nothing reaches the crash backend unless crash tracking is
 * enabled.
 */
package com.meltarix.portal.mobilemessenger.library.crash.sentry;

import com.meltarix.portal.android.lib.cache.ResultHandler;
import com.meltarix.portal.android.lib.tracking.crash.breadcrumb.BreadcrumbLevel;
import com.meltarix.portal.android.lib.tracking.crash.breadcrumb.BreadcrumbType;
import com.meltarix.portal.android.lib.cache.entry.CacheMetadata;
import com.meltarix.portal.mobilemessenger.gateway.log.LogListener;

import java.sql.Date;
import java.util.Map;

public final class SentryLogAdapter implements LogListener {
    /**
     * Resolved on each call; dagger.Lazy returns the same instance every time, so the repeated get
     * calls see one handler.
     */
    private final dagger.Lazy<ResultHandler> resultHandlerProvider;

    public SentryLogAdapter(dagger.Lazy<ResultHandler> resultHandlerProvider) {
        this.resultHandlerProvider = resultHandlerProvider;
    }

    @Override // com.meltarix.portal.mobilemessenger.gateway.log.LogListener
    public final void onLog(LogListener.LogLevel logLevel, Date date, LogListener.LogType logType, String message, String category, Map<String, String> data) {
        int type;
        // Log calls are dropped when no provider was given or when it yields null.
        if (this.resultHandlerProvider != null && this.resultHandlerProvider.get() != null) {
            ResultHandler resultHandler = this.resultHandlerProvider.get();
            int level = BreadcrumbLevel.DEBUG;
            // Any level outside the five cases keeps DEBUG.
            switch (logLevel) {
                case DEBUG:
                    level = BreadcrumbLevel.DEBUG;
                    break;
                case INFO:
                    level = BreadcrumbLevel.INFO;
                    break;
                case WARNING:
                    level = BreadcrumbLevel.WARNING;
                    break;
                case ERROR:
                    level = BreadcrumbLevel.ERROR;
                    break;
                case CRITICAL:
                    level = BreadcrumbLevel.CRITICAL;
                    break;
            }
            int defaultType = BreadcrumbType.DEFAULT;
            switch (logType) {
                case DEFAULT:
                    type = BreadcrumbType.DEFAULT;
                    break;
                case HTTP:
                    type = BreadcrumbType.HTTP;
                    break;
                case NAVIGATION:
                    type = BreadcrumbType.NAVIGATION;
                    break;
                case USER:
                    type = BreadcrumbType.USER;
                    break;
                default:
                    type = defaultType;
                    break;
            }
            // SentryCrashManager.report later reads version, expiryDate and size as level,
            // timestamp and type, and date must be non-null for that read.
            resultHandler.onResult(new CacheMetadata(level, date, type, message, category, data));
        }
    }

    @Override // com.meltarix.portal.mobilemessenger.gateway.log.LogListener
    public final void onError(Throwable throwable, String message) {
        if (this.resultHandlerProvider != null && this.resultHandlerProvider.get() != null) {
            // A null message takes the plain onError path, where GuardedCrashReporter substitutes
            // an empty description.
            if (message == null) {
                this.resultHandlerProvider.get().onError(throwable);
            } else {
                this.resultHandlerProvider.get().onErrorWithMessage(throwable, message);
            }
        }
    }
}
