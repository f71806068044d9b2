/*
 * Builds the RatingPrompt that serves as PlaybackListener. get resolves a context, a time source
 * and a crypto helper, opens the "feedback_tracking_info" preferences file and wraps it in
 * EncryptedSharedPreferences using that helper. It then passes the context, time source and
 * wrapped store to RatingPrompt. FeedbackModule creates a new factory and calls get once per
 * provision, so each listener is a new object.
 */
package com.meltarix.portal.mobilemessenger.di.module;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.rating.RatingPrompt;
import com.meltarix.portal.mobilemessenger.gateway.crypto.EncryptedSharedPreferences;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListener;

import javax.inject.Provider;

public final class FeedbackTrackerFactory implements dagger.internal.Factory<PlaybackListener> {
    private final FeedbackModule module;

    private final Provider<Context> contextProvider;

    /**
     * Holds the TimeSource that becomes RatingPrompt's second argument.
     */
    private final Provider<TimeSource> sessionProvider;

    private final Provider<CryptoHelper> cryptoProvider;

    private FeedbackTrackerFactory(FeedbackModule module, Provider<Context> contextProvider, Provider<TimeSource> sessionProvider, Provider<CryptoHelper> cryptoProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.sessionProvider = sessionProvider;
        this.cryptoProvider = cryptoProvider;
    }

    @Override
    public PlaybackListener get() {
        Context context = contextProvider.get();
        TimeSource session = sessionProvider.get();
        CryptoHelper cryptoHelper = cryptoProvider.get();
        // Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app. Android caches
        // SharedPreferences by name, so repeated calls reach the same underlying file.
        SharedPreferences preferences = context.getSharedPreferences("feedback_tracking_info", 0);
        // checkNotNull throws NullPointerException with this message on null, which a freshly
        // constructed object can never be, so it never fires here.
        return dagger.internal.Preconditions.checkNotNull(new RatingPrompt(context, session, new EncryptedSharedPreferences(cryptoHelper, preferences)), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * The constructor is private, so this is the only way to obtain the factory.
     */
    public static dagger.internal.Factory<PlaybackListener> create(FeedbackModule module, Provider<Context> contextProvider, Provider<TimeSource> sessionProvider, Provider<CryptoHelper> cryptoProvider) {
        return new FeedbackTrackerFactory(module, contextProvider, sessionProvider, cryptoProvider);
    }
}
