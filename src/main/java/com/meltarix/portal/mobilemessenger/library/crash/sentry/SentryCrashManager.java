package com.meltarix.portal.mobilemessenger.library.crash.sentry;

import android.content.Context;

import com.meltarix.portal.android.lib.tracking.crash.breadcrumb.BreadcrumbLevel;
import com.meltarix.portal.android.lib.tracking.crash.breadcrumb.BreadcrumbType;
import com.meltarix.portal.android.lib.cache.entry.CacheMetadata;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.crash.CrashReporter;
import com.meltarix.portal.mobilemessenger.library.crash.CrashTrackingPreferences;

import io.sentry.event.Event;

import java.util.Date;

/**
 * Sentry-backed CrashReporter. Handled errors become events, and CacheMetadata records become
 * breadcrumbs.
 */
public final class SentryCrashManager implements CrashReporter {
    private final Context context;

    @Override // com.meltarix.portal.mobilemessenger.library.crash.CrashReporter
    public final void deregister() {
        Logger2.info2("SentryCrashManager", "Deregister SentryCrashManager");
        io.sentry.b_2.c();
    }

    public SentryCrashManager(Context context) {
        this.context = context;
    }

    @Override // com.meltarix.portal.mobilemessenger.library.crash.CrashReporter
    public final void register() {
        Logger2.info2("SentryCrashManager", "Registering Sentry");
        io.sentry.b_2.a(this.context.getString(R.string.sentry_url), new io.sentry.a.a_2(this.context));
        SentryEventEnricher enricher = new SentryEventEnricher(this.context);
        io.sentry.b_2.a().a(enricher);
        enricher.fatalCrashListener = () -> recordCrashTime();
    }

    /**
     * Builds a new CrashTrackingPreferences on each call. The write uses commit, so the time is
     * stored before a fatal crash finishes.
     */
    private void recordCrashTime() {
        new CrashTrackingPreferences(this.context).setAppLastCrashTime(System.currentTimeMillis());
    }

    /**
     * Sent at WARNING level with the throwable's message. The description goes in the extra
     * "handled_crash_description" and the exception is attached.
     */
    @Override // com.meltarix.portal.mobilemessenger.library.crash.CrashReporter
    public final void report(Throwable throwable, String description) {
        io.sentry.event.c_2 eventBuilder = new io.sentry.event.c_2();
        eventBuilder.a(throwable.getMessage());
        eventBuilder.a(Event.a_2.WARNING);
        eventBuilder.a("handled_crash_description", (Object) description);
        eventBuilder.a(new io.sentry.event.b.b_2(throwable), true);
        io.sentry.b_2.a(eventBuilder);
    }

    /**
     * Rebuilds a breadcrumb from the CacheMetadata filled by SentryLogAdapter. version holds the
     * level, size the type, expiryDate the time, etag the message, contentType the category and
     * headers the data.
     */
    @Override // com.meltarix.portal.mobilemessenger.library.crash.CrashReporter
    public final void report(CacheMetadata cacheMetadata) {
        io.sentry.event.b_2 breadcrumbBuilder = new io.sentry.event.b_2();
        Date date = cacheMetadata.expiryDate;
        // Copies the Date, so later changes to the metadata's date leave the breadcrumb unchanged.
        breadcrumbBuilder.b = new Date(date.getTime());
        int version = cacheMetadata.version;
        io.sentry.event.a_2.a_3 level = io.sentry.event.a_2.a_3.DEBUG;
        // Level values not listed here stay DEBUG.
        switch (version) {
            case BreadcrumbLevel.DEBUG:
                level = io.sentry.event.a_2.a_3.DEBUG;
                break;
            case BreadcrumbLevel.INFO:
                level = io.sentry.event.a_2.a_3.INFO;
                break;
            case BreadcrumbLevel.WARNING:
                level = io.sentry.event.a_2.a_3.WARNING;
                break;
            case BreadcrumbLevel.ERROR:
                level = io.sentry.event.a_2.a_3.ERROR;
                break;
            case BreadcrumbLevel.CRITICAL:
                level = io.sentry.event.a_2.a_3.CRITICAL;
                break;
        }
        breadcrumbBuilder.c = level;
        int size = cacheMetadata.size;
        io.sentry.event.a_2.b_2 breadcrumbType = io.sentry.event.a_2.b_2.DEFAULT;
        // Type values not listed here stay DEFAULT.
        switch (size) {
            case BreadcrumbType.DEFAULT:
                breadcrumbType = io.sentry.event.a_2.b_2.DEFAULT;
                break;
            case BreadcrumbType.HTTP:
                breadcrumbType = io.sentry.event.a_2.b_2.HTTP;
                break;
            case BreadcrumbType.NAVIGATION:
                breadcrumbType = io.sentry.event.a_2.b_2.NAVIGATION;
                break;
            case BreadcrumbType.USER:
                breadcrumbType = io.sentry.event.a_2.b_2.USER;
                break;
        }
        breadcrumbBuilder.a = breadcrumbType;
        breadcrumbBuilder.d = cacheMetadata.etag;
        breadcrumbBuilder.e = cacheMetadata.contentType;
        breadcrumbBuilder.f = cacheMetadata.headers;
        io.sentry.b_2.b().a(new io.sentry.event.a_2(breadcrumbBuilder.a, breadcrumbBuilder.b, breadcrumbBuilder.c, breadcrumbBuilder.d, breadcrumbBuilder.e, breadcrumbBuilder.f));
    }
}
