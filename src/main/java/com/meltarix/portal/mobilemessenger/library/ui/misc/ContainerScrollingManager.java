/*
 * Keeps every registered scroll control in a set and gives each new one the manager's current
 * containerScrolling flag at registration, so it starts in step with the others.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import java.util.Collection;
import java.util.HashSet;

import com.meltarix.portal.mobilemessenger.library.ui.adapter.ScrollControl;

public final class ContainerScrollingManager {

    final Collection<ScrollControl> containerViews = new HashSet<>();

    boolean containerScrolling;

    public final void register(final ScrollControl containerView) {
        containerViews.add(containerView);
        containerView.setContainerScrolling(containerScrolling);
    }

}
