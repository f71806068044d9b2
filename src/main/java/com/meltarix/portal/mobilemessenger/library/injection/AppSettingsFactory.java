package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.data.MessageChangeNotifier;

public final class AppSettingsFactory implements a.a.d_2 {
    /**
     * Holds no state, so one shared instance serves every caller. Each get() still builds a new
     * notifier.
     */
    private static final AppSettingsFactory INSTANCE = new AppSettingsFactory();

    public static a.a.d_2<MessageChangeNotifier> create() {
        return INSTANCE;
    }

    @Override
    public final Object get() {
        return (MessageChangeNotifier) a.a.h.a(DataModule.provideAppSettings(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
