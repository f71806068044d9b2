/*
 * Builds a PinLockManager for injection: get() resolves the CacheController provider, reads its
 * state flags and wraps them in a new DefaultPinLockManager, then passes the result through
 * Dagger's null check. The constructor is private, so create() is the only way to obtain a
 * factory.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.android.lib.cache.CacheController;
import com.meltarix.portal.mobilemessenger.library.pinlock.DefaultPinLockManager;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;

import javax.inject.Provider;

public final class AccountManagerFactory implements dagger.internal.Factory {
    private final AccountModule module;

    /**
     * Resolved inside get(), so no CacheController is held between calls.
     */
    private final Provider<CacheController> provider;

    private AccountManagerFactory(AccountModule module,
                                  Provider<CacheController> provider) {
        this.module = module;
        this.provider = provider;
    }

    @Override
    public final Object get() {
        // getStateFlags() is called on each get(), and only its result reaches the new manager, not
        // the CacheController itself.
        return (PinLockManager) dagger.internal.Preconditions.checkNotNull(
                new DefaultPinLockManager(provider.get().getStateFlags()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    /**
     * Returns a new factory on every call; AccountModule calls it and then get() at once.
     */
    public static dagger.internal.Factory<PinLockManager> create(AccountModule module,
                                                 Provider<CacheController> provider) {
        return new AccountManagerFactory(module, provider);
    }
}
