/*
 * Supplies a ContainerScrollingManager, which has no dependencies; create and get each construct a
 * new one with the no-argument constructor.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.ui.misc.ContainerScrollingManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MiscFactory implements Factory<ContainerScrollingManager> {

    private static final MiscFactory INSTANCE = new MiscFactory();

    public static ContainerScrollingManager create() {
        return new ContainerScrollingManager();
    }

    @Override
    public final ContainerScrollingManager get() {
        // A new expression cannot yield null, so this check never throws.
        return Preconditions.checkNotNull(new ContainerScrollingManager(),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
