/*
 * Broadcasts changes to chat messages through a public PublishRelay that callers subscribe to
 * directly. The two notify methods wrap the message with its change kind in an immutable event and
 * push it at once. A PublishRelay keeps no history, so a subscriber sees only events pushed after
 * it subscribed.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

public final class MessageChangeNotifier {
   /**
    * Subscribers read this relay; it never completes or errors, since a relay only forwards
    * values.
    */
   public final com.jakewharton.rxrelay.PublishRelay<MessageChangeNotifier.MessageChangedEvent> changes = com.jakewharton.rxrelay.PublishRelay.create();

   public final void notifyUpdated(ChatMessage message) {
      this.changes.call(new MessageChangeNotifier.MessageChangedEvent(message, MessageChange.MESSAGE_UPDATED));
   }

   public final void notifyDeleted(ChatMessage message) {
      this.changes.call(new MessageChangeNotifier.MessageChangedEvent(message, MessageChange.MESSAGE_DELETED));
   }

   public static enum MessageChange {
      MESSAGE_INSERTED,
      MESSAGE_UPDATED,
      MESSAGE_DELETED;

   }

   /**
    * Value object pairing a message with the kind of change applied to it.
    */
   public static final class MessageChangedEvent {
      public final ChatMessage message;
      public final MessageChange change;

      public MessageChangedEvent(ChatMessage message, MessageChange change) {
         this.message = message;
         this.change = change;
      }

      @Override
      public final boolean equals(Object other) {
         if(this == other) {
            return true;
         } else if(other != null && this.getClass() == other.getClass()) {
            MessageChangeNotifier.MessageChangedEvent event = (MessageChangeNotifier.MessageChangedEvent)other;
            // Two events are equal only when their messages are equal by equals and the change
            // constants are identical.
            return this.message.equals(event.message)?this.change == event.change:false;
         } else {
            return false;
         }
      }

      @Override
      public final int hashCode() {
         // Combines both fields, matching equals: equal events always give equal hash codes.
         return 31 * this.message.hashCode() + this.change.hashCode();
      }

      @Override
      public final String toString() {
         return "MessageChangedEvent{message=" + this.message + ", messageChange=" + this.change + '}';
      }
   }
}
