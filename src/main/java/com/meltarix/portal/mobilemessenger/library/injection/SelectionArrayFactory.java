/*
 * Binds the module's selectedFlags SparseBooleanArray, a field separate from the expandedFlags
 * array bound by SecondarySelectionArrayFactory. The two arrays are injected independently, and
 * each is shared by every consumer of one module instance.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.util.SparseBooleanArray;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SelectionArrayFactory implements Factory {

    private ViewHolderModule module;

    public SelectionArrayFactory(ViewHolderModule module) {
        this.module = module;
    }

    public static SparseBooleanArray create(ViewHolderModule module) {
        return module.selectedFlags;
    }

    @Override
    public final Object get() {
        return (SparseBooleanArray) Preconditions.checkNotNull(module.selectedFlags, "Cannot return null from a non-@Nullable @Provides method");
    }
}
