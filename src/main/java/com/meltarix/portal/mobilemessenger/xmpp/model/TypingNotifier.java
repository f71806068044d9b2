/*
 * Turns chat-state events into typing indications. accept takes only events whose stanza is a
 * Smack Message and whose type is one of five chat states, and forwards each one to the wrapped
 * xmpp TypingNotifier store, whose subject getTypingEvents exposes. Any other event returns false,
 * leaving it for other filters.
 */
package com.meltarix.portal.mobilemessenger.xmpp.model;

import com.meltarix.portal.mobilemessenger.data.TypingIndication;

import org.jivesoftware.smack.packet.Message;

import rx.Observable;

public class TypingNotifier implements StanzaFilter2 {
    public final com.meltarix.portal.mobilemessenger.xmpp.TypingNotifier store;

    public TypingNotifier(com.meltarix.portal.mobilemessenger.xmpp.TypingNotifier store) {
        this.store = store;
    }

    public Observable<TypingIndication> getTypingEvents() {
        return store.typingSubject;
    }

    @Override
    public final boolean accept(ChatMessageEvent messageEvent) {
        // This check comes first because notifyIndication casts the stanza to Message.
        if (!(messageEvent.stanza instanceof Message)) {
            return false;
        }
        // Each chat-state type maps to the Indication of the same name; every other MessageType
        // falls through to false.
        switch (messageEvent.messageType) {
            case COMPOSING:
                notifyIndication(messageEvent, TypingIndication.Indication.COMPOSING);
                return true;
            case PAUSED:
                notifyIndication(messageEvent, TypingIndication.Indication.PAUSED);
                return true;
            case ACTIVE:
                notifyIndication(messageEvent, TypingIndication.Indication.ACTIVE);
                return true;
            case INACTIVE:
                notifyIndication(messageEvent, TypingIndication.Indication.INACTIVE);
                return true;
            case GONE:
                notifyIndication(messageEvent, TypingIndication.Indication.GONE);
                return true;
        }
        return false;
    }

    private void notifyIndication(ChatMessageEvent messageEvent, TypingIndication.Indication indication) {
        store.notifyTyping((Message) messageEvent.stanza, indication);
    }

}
