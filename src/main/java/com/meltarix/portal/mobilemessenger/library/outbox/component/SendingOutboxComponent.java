/*
 * Base for outbox components that send while holding a ServiceBinder binding: process binds, runs
 * the subclass's sendPending, then unbinds, in that order.
 */
package com.meltarix.portal.mobilemessenger.library.outbox.component;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.outbox.component.MessageOutboxComponent;
import com.meltarix.portal.mobilemessenger.library.service.ServiceBinder;

public abstract class SendingOutboxComponent implements MessageOutboxComponent<ChatMessage> {
    @Override
    public void process() {
        // The first argument is null and the second is the concrete subclass's simple name, such
        // as FileMessageSendingOutboxComponent.
        ServiceBinder binder = ServiceBinder.create(null, getClass().getSimpleName());
        binder.bind();
        sendPending();
        binder.unbind();
    }

    protected abstract void sendPending();
}
