/*
 * Unit of outbox work: process runs one pass, and hasPending says whether work is left.
 */
package com.meltarix.portal.mobilemessenger.gateway.outbox.component;

public interface OutboxComponent {

    void process();

    boolean hasPending();
}
