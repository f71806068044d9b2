/*
 * Produces a ContactStore for injection: each get() resolves a Context and a TimeSource from their
 * providers and passes both to a new ContactStore. The result goes through Dagger's null check,
 * which throws NullPointerException with the given message if it is null.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.push.ContactStore;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;

import javax.inject.Provider;

public final class ContactStoreFactory implements dagger.internal.Factory {
    private final Provider<Context> context;

    /**
     * Supplies the TimeSource that ContactStore takes as its second constructor argument.
     */
    private final Provider<TimeSource> provider;

    private ContactStoreFactory(Provider<Context> context,
                                  Provider<TimeSource> provider) {
        this.context = context;
        this.provider = provider;
    }

    @Override
    public final Object get() {
        return (ContactStore) dagger.internal.Preconditions.checkNotNull(
                new ContactStore(context.get(), provider.get()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    public static dagger.internal.Factory<ContactStore> create(Provider<Context> context,
                                                 Provider<TimeSource> provider) {
        return new ContactStoreFactory(context, provider);
    }
}
