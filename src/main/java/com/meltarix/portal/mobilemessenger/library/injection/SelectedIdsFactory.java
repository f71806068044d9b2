/*
 * Binds the Set of Long ids held in the module's pendingIds field, so all injections from one
 * module share that one set object. A null field fails at get time with a NullPointerException,
 * while create returns it unchecked.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import java.util.Set;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SelectedIdsFactory implements Factory {

    private ViewHolderModule module;

    public SelectedIdsFactory(ViewHolderModule module) {
        this.module = module;
    }

    public static Set<Long> create(ViewHolderModule module) {
        return module.pendingIds;
    }

    @Override
    public final Object get() {
        return (Set<Long>) Preconditions.checkNotNull(module.pendingIds, "Cannot return null from a non-@Nullable @Provides method");
    }
}
