package com.meltarix.portal.mobilemessenger.library.injection;

import androidx.appcompat.app.b_2;

import com.meltarix.portal.mobilemessenger.library.ui.activities.LibRegistrationActivity;

/**
 * Supplies an activity class, not an instance.
 */
public final class LoginActivityClassFactory implements a.a.d_2 {
    private final ActivityModule module;

    private LoginActivityClassFactory(ActivityModule module) {
        this.module = module;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final Object get() {
        // Always yields the same class literal, LibRegistrationActivity.class. No activity is
        // instantiated here and no provider is involved.
        return (Class<LibRegistrationActivity>) a.a.h.a(
                LibRegistrationActivity.class,
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    public static a.a.d_2<Class<? extends b_2>> create(ActivityModule module) {
        return new LoginActivityClassFactory(module);
    }
}
