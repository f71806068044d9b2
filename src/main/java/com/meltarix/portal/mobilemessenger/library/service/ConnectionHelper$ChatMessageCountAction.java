/*
 * Runs once for each connection signal that passes ConnectionHelper's throttle. It counts the
 * stored messages for the conversation named by the user preferences label, and when any exist it
 * schedules the network-bound outbox job.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import rx.functions.Action1;

final class ConnectionHelper$ChatMessageCountAction<T> implements Action1 {
    @Override
    public final void call(Object value) {
        // The count is taken on the io scheduler set up in ConnectionHelper, so this blocking
        // store query stays off the caller's thread.
        if (this.helper.messageStore.countByConversation(this.helper.userPreferences.getLabel()) > 0L) {
            OutboxProcessorTask.scheduleOnNetwork();
            // 39 marks the arguments left to their defaults
            Logger2.logEvent(null, null, null, "OutboxProcessorJob scheduled", "send message", null, 39);
        }

    }

    ConnectionHelper$ChatMessageCountAction(ConnectionHelper helper) {
        this.helper = helper;
    }

    final ConnectionHelper helper;
}
