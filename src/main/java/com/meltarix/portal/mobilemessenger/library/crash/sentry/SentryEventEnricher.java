/*
 * Adds fixed release, environment, tag and extra values to every Sentry event, along with a user
 * entry holding the Firebase instance id. Tags are computed once in the constructor, including the
 * WebView version and a network type read from the active connection at that moment, so later
 * network changes are not reflected. When an event has FATAL level, the listener set by
 * SentryCrashManager is invoked while that event is being built.
 */
package com.meltarix.portal.mobilemessenger.library.crash.sentry;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.helper.EventBuilderHelper;
import io.sentry.event.interfaces.UserInterface;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public final class SentryEventEnricher implements EventBuilderHelper {
    /**
     * Package-private and assigned after construction; may be null.
     */
    FatalCrashListener fatalCrashListener;
    private final Map<String, String> tags = new HashMap();
    private final Map<String, String> extras = new HashMap();
    private final Context context;
    /**
     * Only the id is set; the other user fields stay null.
     */
    private final UserInterface deviceContext;

    public interface FatalCrashListener {
        void fatalCrashOccured();
    }

    SentryEventEnricher(Context context) {
        this.context = context;
        this.deviceContext = new UserInterface(getInstanceId(), null, null, null);
        this.tags.put("app_brand", "msngr");
        this.tags.put("apk_source", "liveStandalone");
        this.tags.put("webview_version", getWebViewVersion());
        Map<String, String> map = this.tags;
        String networkType = "unknown";
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) this.context.getSystemService("connectivity")).getActiveNetworkInfo();
        // A missing or disconnected network is tagged no_connection; a connected network whose
        // type is neither 1 nor 0 keeps unknown.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            if (activeNetworkInfo.getType() == 1) {
                networkType = "WIFI";
            } else if (activeNetworkInfo.getType() == 0) {
                int subtype = activeNetworkInfo.getSubtype();
                // Subtypes are matched against the listed groups; for example type 0 with subtype
                // 13 gives 4G, while a subtype in no group, such as 7, stays unknown.
                boolean is2g = subtype == 1 || subtype == 2 || subtype == 4;
                if (is2g) {
                    networkType = "2G";
                } else {
                    boolean is3g = subtype == 3 || subtype == 8 || subtype == 9 || subtype == 10 || subtype == 15;
                    if (is3g) {
                        networkType = "3G";
                    } else if (subtype == 13) {
                        networkType = "4G";
                    }
                }
            }
        } else {
            networkType = "no_connection";
        }
        map.put("network_type", networkType);
        this.extras.put("build_type", "release");
    }

    private static String getInstanceId() {
        String instanceId = "unknown";
        try {
            // The id is only requested when Firebase Messaging auto-init is on; otherwise the user
            // id stays unknown.
            if (FirebaseMessaging.getInstance().isAutoInitEnabled()) {
                instanceId = FirebaseInstanceId.getInstance().getId();
            }
        } catch (RuntimeException e) {
            Timber.w(e, "can not get instance id maybe we are in the wrong process");
        }
        return instanceId;
    }

    @Override // io.sentry.event.helper.EventBuilderHelper
    public final void helpBuildingEvent(EventBuilder builder) {
        builder.withRelease("2.2.0");
        builder.withEnvironment("live");
        builder.withLogger("");
        builder.withSentryInterface(this.deviceContext, true);
        for (Map.Entry<String, String> entry : this.tags.entrySet()) {
            builder.withTag(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry2 : this.extras.entrySet()) {
            builder.withExtra(entry2.getKey(), (Object) entry2.getValue());
        }
        // Runs inside event building, so the listener's work happens before the fatal event is
        // sent.
        if (this.fatalCrashListener != null && builder.getEvent().getLevel() == Event.Level.FATAL) {
            this.fatalCrashListener.fatalCrashOccured();
        }
    }

    private String getWebViewVersion() {
        try {
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo("com.google.android.webview", 0);
            // getPackageInfo throws NameNotFoundException when the package is absent, and the
            // catch turns that into not available.
            if (packageInfo != null) {
                return packageInfo.versionName;
            }
            return "not available";
        } catch (Exception e) {
            Timber.w(e, "Cannot get version of Android System WebView");
            return "not available";
        }
    }
}
