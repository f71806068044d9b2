/*
 * Runs each registered component in the order it was added, and reports pending work if any one of
 * them has some.
 */
package com.meltarix.portal.mobilemessenger.gateway.outbox.manager;

import static com.meltarix.portal.mobilemessenger.gateway.log.Logger2.debug2;

import com.meltarix.portal.mobilemessenger.gateway.outbox.component.OutboxComponent;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class DefaultOutboxManager implements OutboxManager {

    private static final String TAG = "DefaultOutboxManager";
    /**
     * No duplicate check: a component added twice is processed twice in each pass.
     */
    private final List<OutboxComponent> components = new LinkedList<>();

    @Override
    public final void addComponents(OutboxComponent... msgOutbox) {
        Collections.addAll(components, msgOutbox);
    }

    @Override
    public final void process() {
        debug2(TAG, "Starting to process outbox");
        for (OutboxComponent component : components) {
            debug2(TAG, "Processing " + component);
            // An exception thrown here leaves process and skips the remaining components.
            component.process();
            debug2(TAG, "Finished processing " + component);
        }
        debug2(TAG, "Finished processing outbox");
    }

    @Override
    public final boolean hasPending() {
        for (OutboxComponent component : components) {
            // Stops at the first component with pending work, so later ones are not asked.
            if (component.hasPending()) {
                return true;
            }
        }
        return false;
    }
}
