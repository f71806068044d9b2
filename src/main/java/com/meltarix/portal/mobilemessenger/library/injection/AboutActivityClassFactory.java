/*
 * Supplies the LibAboutActivity class object to the Dagger graph as a Class of AppCompatActivity,
 * through a static create method and get().
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.ui.activities.LibAboutActivity;

public final class AboutActivityClassFactory implements dagger.internal.Factory {
    private final ProvidersHolder module;

    private AboutActivityClassFactory(ProvidersHolder module) {
        this.module = module;
    }

    public static dagger.internal.Factory<Class<? extends androidx.appcompat.app.AppCompatActivity>> create(ProvidersHolder module) {
        return new AboutActivityClassFactory( module);
    }

    @Override
    public final Object get() {
		// A class literal is never null, so this check always passes and every get() returns the
		// same Class object.
		Class ca = (Class<LibAboutActivity>) dagger.internal.Preconditions.checkNotNull(LibAboutActivity.class, "Cannot return null from a non-@Nullable @Provides method");

        return ca;
    }
}
