package com.meltarix.portal.mobilemessenger.di.module;

import dagger.Module;
import dagger.Provides;

import android.content.Context;

import com.meltarix.portal.android.lib.forceupdate.ForceUpdateChecker;
import com.meltarix.portal.android.lib.forceupdate.network.ForceUpdateBackend;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@Module
public final class ForceUpdateModule {

    /**
     * One address serves as the full check URL. Its parent path plus a trailing slash serves as
     * the backend base URL. The setting "forceupdate.url" points it elsewhere, e.g. at a local
     * server.
     */
    @Provides
    static ForceUpdateChecker provideForceUpdateManager(final Context context) {
        final String forceUpdateUrl = System.getProperty("forceupdate.url",
                "https://downloads.example/Android_Messenger/standalone/forceupdate.json");
        String baseUrl = ForceUpdateChecker.parentPath(forceUpdateUrl) + "/";

        final ForceUpdateBackend backend = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(new OkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ForceUpdateBackend.class);

        // The checker gets the full URL, not the base URL used for the backend.
        return new ForceUpdateChecker(context, forceUpdateUrl, backend);
    }
}
