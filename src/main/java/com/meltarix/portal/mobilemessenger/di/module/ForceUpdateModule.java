package com.meltarix.portal.mobilemessenger.di.module;

import android.content.Context;

import com.meltarix.portal.android.lib.forceupdate.ForceUpdateChecker;
import com.meltarix.portal.android.lib.forceupdate.network.ForceUpdateBackend;

import d.x;

public final class ForceUpdateModule {

    /**
     * One address serves as the full check URL. Its parent path plus a trailing slash serves as
     * the backend base URL.
     */
    static ForceUpdateChecker provideForceUpdateManager(final Context context) {
        final String forceUpdateUrl = "https://downloads.example/Android_Messenger/standalone/forceupdate.json";
        String baseUrl = ForceUpdateChecker.parentPath(forceUpdateUrl) + "/";

        final ForceUpdateBackend backend = new f.n.a_2()
                .a(baseUrl)
                .a(new x())
                .a(f.b.a.a_2.a())
                .a()
                .a(ForceUpdateBackend.class);

        // The checker gets the full URL, not the base URL used for the backend.
        return new ForceUpdateChecker(context, forceUpdateUrl, backend);
    }
}
