package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.ui.activities.LibAboutActivity;

public final class AboutActivityClassFactory implements a.a.d_2 {
    private final ProvidersHolder module;

    private AboutActivityClassFactory(ProvidersHolder module) {
        this.module = module;
    }

    public static a.a.d_2<Class<? extends androidx.appcompat.app.b_2>> create(ProvidersHolder module) {
        return new AboutActivityClassFactory( module);
    }

    @Override
    public final Object get() {
		// Returns the LibAboutActivity class itself, never an instance; starting the activity is
		// left to the caller.
		Class ca = (Class<LibAboutActivity>) a.a.h.a(LibAboutActivity.class, "Cannot return null from a non-@Nullable @Provides method");

        return ca;
    }
}
