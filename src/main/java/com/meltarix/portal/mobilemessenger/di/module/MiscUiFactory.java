/*
 * Supplies a new ShareIntentParser as the IntentUriResolver for the sharing graph. MiscUiModule
 * creates this factory and calls get on each request.
 */
package com.meltarix.portal.mobilemessenger.di.module;

import com.meltarix.portal.mobilemessenger.library.ui.misc.IntentUriResolver;
import com.meltarix.portal.mobilemessenger.ui.fingerprint.ShareIntentParser;

public final class MiscUiFactory implements dagger.internal.Factory<IntentUriResolver> {
    private final MiscUiModule module;

    private MiscUiFactory(MiscUiModule module) {
        this.module = module;
    }

    @Override
    public IntentUriResolver get() {
        // The parser needs no dependencies, so every call simply constructs a new one.
        return dagger.internal.Preconditions.checkNotNull(new ShareIntentParser(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static dagger.internal.Factory<IntentUriResolver> create(MiscUiModule module) {
        return new MiscUiFactory(module);
    }
}
