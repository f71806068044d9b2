/*
 * Hands out the ogCache LongSparseArray owned by a ViewHolderModule. The field is returned
 * directly, so all callers for one module share and mutate the same long-keyed array.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.ogparser.metadata.OGParseResult;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class OgCacheFactory implements Factory<androidx.collection.LongSparseArray<OGParseResult>> {
  private ViewHolderModule holder;

  public OgCacheFactory(ViewHolderModule holder) {
    this.holder = holder;
  }

  @Override
  public final androidx.collection.LongSparseArray<OGParseResult> get() {
    return Preconditions.checkNotNull(
        holder.ogCache, "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * ViewHolderModule.provideOgCache uses this form, which unlike get skips the null check.
   */
  public static androidx.collection.LongSparseArray<OGParseResult> getOgCache(ViewHolderModule holder) {
    return holder.ogCache;
  }
}
