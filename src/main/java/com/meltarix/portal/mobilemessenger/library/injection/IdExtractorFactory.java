/*
 * Supplies a SortedIndexList of ChatMessageItem keyed by each item's message id, by delegating to
 * ServiceProviders.createIdExtractor. Both create and get build a new list on every call; only get
 * adds the null check.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.data.ChatMessageItem;
import com.meltarix.portal.mobilemessenger.library.ui.misc.SortedIndexList;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class IdExtractorFactory implements Factory<SortedIndexList<ChatMessageItem>> {

    private static final IdExtractorFactory INSTANCE = new IdExtractorFactory();

    public static SortedIndexList<ChatMessageItem> create() {
        return ServiceProviders.createIdExtractor();
    }

    @Override
    public final SortedIndexList<ChatMessageItem> get() {
        return Preconditions.checkNotNull(ServiceProviders.createIdExtractor(),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
