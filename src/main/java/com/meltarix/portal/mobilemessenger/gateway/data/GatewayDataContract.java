/*
 * Marker interface shared by the gateway's data stores.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

public interface GatewayDataContract {
}
