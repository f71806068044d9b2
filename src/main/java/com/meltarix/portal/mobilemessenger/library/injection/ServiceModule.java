/*
 * Provides the presenter and localizer bindings for the service layer. The presenter binding
 * reuses whatever ProfilePresenter the registry returns and only constructs one when the lookup
 * yields null. The Localizer binding wraps a PhoneNumberFormatter in a new LocalizerImpl on every
 * call.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.Module;
import dagger.Provides;

import android.content.Context;
import com.meltarix.portal.mobilemessenger.gateway.net.PhoneNumberFormatter;
import com.meltarix.portal.mobilemessenger.library.avatar.DateFormatter;
import com.meltarix.portal.mobilemessenger.library.notify.UserProfile;
import com.meltarix.portal.mobilemessenger.library.sync.Localizer;
import com.meltarix.portal.mobilemessenger.library.sync.LocalizerImpl;
import com.meltarix.portal.mobilemessenger.library.presenter.ComponentRegistry;
import com.meltarix.portal.mobilemessenger.library.presenter.ProfilePresenter;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;

@Module
public final class ServiceModule {

    @Provides
    static ProfilePresenter provideEventManager(
            final ComponentRegistry registry,
            final UserProfile notify,
            final Localizer service,
            final ServiceConnection sync,
            final Context context,
            final DateFormatter view) {

        // Reuse the instance already held by the registry, create and register it otherwise
        ProfilePresenter manager = registry.get(ProfilePresenter.class);
        if (manager == null) {
            manager = new ProfilePresenter(notify, service, sync, context, view);
            // Registering before returning lets the next call find this instance through
            // registry.get instead of building another one.
            registry.register(manager);
        }
        return manager;
    }

    @Provides
    static Localizer provideServiceWrapper(final PhoneNumberFormatter gateway) {
        // A new wrapper is made per call; nothing is cached here.
        return new LocalizerImpl(gateway);
    }
}
