/*
 * Supplies StandaloneRegistrationActivity for the "registrationActivityClass" key. ActivityModule
 * creates a new factory on each provision.
 */
package com.meltarix.portal.mobilemessenger.di.module;

import androidx.appcompat.app.AppCompatActivity;

import com.meltarix.portal.mobilemessenger.ui.activities.StandaloneRegistrationActivity;

public final class StandaloneRegistrationActivityClassFactory implements dagger.internal.Factory<Class<? extends AppCompatActivity>> {
    private final ActivityModule module;

    private StandaloneRegistrationActivityClassFactory(ActivityModule module) {
        this.module = module;
    }

    @Override
    public Class<? extends AppCompatActivity> get() {
        // A class literal is never null, so the check cannot throw; every call returns the same
        // Class object.
        return dagger.internal.Preconditions.checkNotNull(StandaloneRegistrationActivity.class, "Cannot return null from a non-@Nullable @Provides method");
    }

    public static dagger.internal.Factory<Class<? extends AppCompatActivity>> create(ActivityModule module) {
        return new StandaloneRegistrationActivityClassFactory(module);
    }
}
