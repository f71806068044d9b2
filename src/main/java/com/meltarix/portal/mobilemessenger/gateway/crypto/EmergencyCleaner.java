/*
 * Contract for wiping local data and for reacting to a corrupted key.
 */
package com.meltarix.portal.mobilemessenger.gateway.crypto;

public interface EmergencyCleaner {

    void clearAll();

    void handleCorruptedKey();
}
