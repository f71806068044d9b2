/*
 * Callback contract that hands one non-null ChatMessage to acknowledge.
 */
package com.meltarix.portal.mobilemessenger.gateway.sending;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

import javax.annotation.Nonnull;

public interface MessageDeliveryListener {
    void acknowledge(@Nonnull ChatMessage message);
}
