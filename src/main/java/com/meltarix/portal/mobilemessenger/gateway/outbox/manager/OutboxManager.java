/*
 * Outbox component that also takes further components through addComponents.
 */
package com.meltarix.portal.mobilemessenger.gateway.outbox.manager;

import com.meltarix.portal.mobilemessenger.gateway.outbox.component.OutboxComponent;

public interface OutboxManager extends OutboxComponent {

    void addComponents(OutboxComponent... msgOutbox);
}
