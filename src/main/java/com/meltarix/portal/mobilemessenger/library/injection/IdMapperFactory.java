/*
 * Stateless factory over ActivityModule.provideIdMapper; get and createIdMapper both return a new
 * list keyed by chat id on each call, and only get checks the result for null.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.data.ChatListItem;
import com.meltarix.portal.mobilemessenger.library.ui.misc.SortedIndexList;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class IdMapperFactory implements Factory<SortedIndexList<ChatListItem>> {
  @Override
  public final SortedIndexList<ChatListItem> get() {
    return Preconditions.checkNotNull(
        ActivityModule.provideIdMapper(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static SortedIndexList<ChatListItem> createIdMapper() {
    return ActivityModule.provideIdMapper();
  }
}
