/*
 * Outbox component tagged with the item type it handles; it adds no methods.
 */
package com.meltarix.portal.mobilemessenger.gateway.outbox.component;

public interface MessageOutboxComponent<T> extends OutboxComponent {

}
