/*
 * Marker subtype of MessageDeliveryListener that adds no methods of its own.
 */
package com.meltarix.portal.mobilemessenger.gateway.sending;

public interface MessageDeliveredAcknowledger extends MessageDeliveryListener {
}
