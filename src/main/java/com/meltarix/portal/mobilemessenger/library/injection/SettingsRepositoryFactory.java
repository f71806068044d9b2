/*
 * Supplies the PushRegistrationStore through the static
 * LibraryModule2.providePushRegistrationStore. Each get() resolves the SharedPreferences and then
 * the AppInfo, in argument order, and hands both to that method. The result passes Dagger's null
 * check, which throws NullPointerException with the given message if the method returned null.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.library.preferences.AppInfo;
import com.meltarix.portal.mobilemessenger.library.preferences.PushRegistrationStore;

import javax.inject.Provider;

public final class SettingsRepositoryFactory implements dagger.internal.Factory {
    private final LibraryModule2 module;

    private final Provider<SharedPreferences> preferences;

    /**
     * Supplies the AppInfo, passed as the second argument after the SharedPreferences.
     */
    private final Provider<AppInfo> holder;

    private SettingsRepositoryFactory(LibraryModule2 module,
                                      Provider<SharedPreferences> preferences,
                                      Provider<AppInfo> holder) {
        this.module = module;
        this.preferences = preferences;
        this.holder = holder;
    }

    @Override
    public final Object get() {
        return (PushRegistrationStore) dagger.internal.Preconditions.checkNotNull(
                LibraryModule2.providePushRegistrationStore(preferences.get(), holder.get()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    /**
     * Returns a new factory on each call.
     */
    public static dagger.internal.Factory<PushRegistrationStore> create(LibraryModule2 module,
                                                        Provider<SharedPreferences> preferences,
                                                        Provider<AppInfo> holder) {
        return new SettingsRepositoryFactory(module, preferences, holder);
    }
}
