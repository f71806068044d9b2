/*
 * Exposes a ViewHolderModule's loadedIds set, which that module binds as expandedMessageIds; the
 * field is returned directly, so every call for one module yields the same mutable set.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import java.util.Set;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LoadedIdsFactory implements Factory<Set<Long>> {
  private ViewHolderModule holder;

  public LoadedIdsFactory(ViewHolderModule holder) {
    this.holder = holder;
  }

  @Override
  public final Set<Long> get() {
    return Preconditions.checkNotNull(
        holder.loadedIds, "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Set<Long> getLoadedIds(ViewHolderModule holder) {
    return holder.loadedIds;
  }
}
