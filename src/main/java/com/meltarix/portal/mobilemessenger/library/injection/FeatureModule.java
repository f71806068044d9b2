/*
 * Provides ContextInitializer by building a ConstantFactory around this module and calling its
 * get() at once.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.startup.ContextInitializer;

import dagger.Module;
import dagger.Provides;

@Module
public final class FeatureModule {
    @Provides
    ContextInitializer provideContextInitializer() {
        return ConstantFactory.create(this).get();
    }
}
