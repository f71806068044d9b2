/*
 * Sends crash data to Sentry through its static client. register initialises the client from the
 * sentry_url string resource, attaches a SentryEventEnricher and hooks the enricher's fatal-event
 * callback so the crash time is stored in CrashTrackingPreferences; deregister closes the client.
 * Handled errors become WARNING events, and CacheMetadata entries become breadcrumbs on the
 * current Sentry context.
 */
package com.meltarix.portal.mobilemessenger.library.crash.sentry;

import android.content.Context;

import com.meltarix.portal.android.lib.tracking.crash.breadcrumb.BreadcrumbLevel;
import com.meltarix.portal.android.lib.tracking.crash.breadcrumb.BreadcrumbType;
import com.meltarix.portal.android.lib.cache.entry.CacheMetadata;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.crash.CrashReporter;
import com.meltarix.portal.mobilemessenger.library.crash.CrashTrackingPreferences;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;
import io.sentry.event.Breadcrumb;
import io.sentry.event.BreadcrumbBuilder;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.ExceptionInterface;

import java.util.Date;

public final class SentryCrashManager implements CrashReporter {
    private final Context context;

    @Override // com.meltarix.portal.mobilemessenger.library.crash.CrashReporter
    public final void deregister() {
        Logger2.info2("SentryCrashManager", "Deregister SentryCrashManager");
        Sentry.close();
    }

    public SentryCrashManager(Context context) {
        this.context = context;
    }

    @Override // com.meltarix.portal.mobilemessenger.library.crash.CrashReporter
    public final void register() {
        Logger2.info2("SentryCrashManager", "Registering Sentry");
        Sentry.init(this.context.getString(R.string.sentry_url), new AndroidSentryClientFactory(this.context));
        SentryEventEnricher enricher = new SentryEventEnricher(this.context);
        Sentry.getStoredClient().addBuilderHelper(enricher);
        // The listener is assigned after the enricher is attached; helpBuildingEvent checks it for
        // null, so an event built in between skips the crash-time write.
        enricher.fatalCrashListener = () -> recordCrashTime();
    }

    private void recordCrashTime() {
        // A new CrashTrackingPreferences is built from the stored context on each call, and its
        // commit persists the timestamp before this returns.
        new CrashTrackingPreferences(this.context).setAppLastCrashTime(System.currentTimeMillis());
    }

    @Override // com.meltarix.portal.mobilemessenger.library.crash.CrashReporter
    public final void report(Throwable throwable, String description) {
        EventBuilder eventBuilder = new EventBuilder();
        // The event message is the throwable's own message and may be null; the caller's
        // description travels separately as the handled_crash_description extra.
        eventBuilder.withMessage(throwable.getMessage());
        eventBuilder.withLevel(Event.Level.WARNING);
        eventBuilder.withExtra("handled_crash_description", (Object) description);
        eventBuilder.withSentryInterface(new ExceptionInterface(throwable), true);
        Sentry.capture(eventBuilder);
    }

    @Override // com.meltarix.portal.mobilemessenger.library.crash.CrashReporter
    public final void report(CacheMetadata cacheMetadata) {
        BreadcrumbBuilder breadcrumbBuilder = new BreadcrumbBuilder();
        Date date = cacheMetadata.expiryDate;
        // expiryDate must not be null because getTime is called on it; the copy keeps later
        // changes to the original Date out of the breadcrumb.
        breadcrumbBuilder.setTimestamp(new Date(date.getTime()));
        int version = cacheMetadata.version;
        Breadcrumb.Level level = Breadcrumb.Level.DEBUG;
        // Unknown level codes keep the DEBUG default and unknown size codes below keep DEFAULT;
        // for example a version equal to BreadcrumbLevel.ERROR yields Breadcrumb.Level.ERROR.
        switch (version) {
            case BreadcrumbLevel.DEBUG:
                level = Breadcrumb.Level.DEBUG;
                break;
            case BreadcrumbLevel.INFO:
                level = Breadcrumb.Level.INFO;
                break;
            case BreadcrumbLevel.WARNING:
                level = Breadcrumb.Level.WARNING;
                break;
            case BreadcrumbLevel.ERROR:
                level = Breadcrumb.Level.ERROR;
                break;
            case BreadcrumbLevel.CRITICAL:
                level = Breadcrumb.Level.CRITICAL;
                break;
        }
        breadcrumbBuilder.setLevel(level);
        int size = cacheMetadata.size;
        Breadcrumb.Type breadcrumbType = Breadcrumb.Type.DEFAULT;
        switch (size) {
            case BreadcrumbType.DEFAULT:
                breadcrumbType = Breadcrumb.Type.DEFAULT;
                break;
            case BreadcrumbType.HTTP:
                breadcrumbType = Breadcrumb.Type.HTTP;
                break;
            case BreadcrumbType.NAVIGATION:
                breadcrumbType = Breadcrumb.Type.NAVIGATION;
                break;
            case BreadcrumbType.USER:
                breadcrumbType = Breadcrumb.Type.USER;
                break;
        }
        breadcrumbBuilder.setType(breadcrumbType);
        breadcrumbBuilder.setMessage(cacheMetadata.etag);
        breadcrumbBuilder.setCategory(cacheMetadata.contentType);
        breadcrumbBuilder.setData(cacheMetadata.headers);
        // Recorded on the current Sentry context, so it is attached to events captured there later
        // rather than sent on its own.
        Sentry.getContext().recordBreadcrumb(breadcrumbBuilder.build());
    }
}
