/*
 * Creates the NotificationPreferences that Dagger injects, backed by the shared preferences file
 * named after the package plus "_preferences" and opened in mode 0, which is Context.MODE_PRIVATE.
 */
package com.meltarix.portal.mobilemessenger.library.notification;

import android.content.Context;

import javax.inject.Provider;

public final class PreferencesStoreFactory implements dagger.internal.Factory {
    private final Provider<Context> contextProvider;

    private PreferencesStoreFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static dagger.internal.Factory<NotificationPreferences> create(Provider<Context> contextProvider) {
        return new PreferencesStoreFactory(contextProvider);
    }

    @Override
    public final Object get() {
        // One Context serves both to open the preference file and as NotificationPreferences' own
        // context, which that class uses to resolve its string-resource keys.
        Context context = this.contextProvider.get();
        return (NotificationPreferences) dagger.internal.Preconditions.checkNotNull(new NotificationPreferences(context, context.getSharedPreferences(context.getPackageName() + "_preferences", 0)), "Cannot return null from a non-@Nullable @Provides method");
    }
}
