/*
 * Turns the typing state of an incoming XMPP message into a TypingIndication and pushes it to
 * every subscriber of typingSubject, a relay created once per instance.
 */
package com.meltarix.portal.mobilemessenger.xmpp;

import com.meltarix.portal.mobilemessenger.data.TypingIndication;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;
import com.jakewharton.rxrelay.PublishRelay;

import org.jivesoftware.smack.packet.Message;

public final class TypingNotifier extends AbstractXmppBackend {
  public PublishRelay<TypingIndication> typingSubject;

  public TypingNotifier(ChatService xmppConnectionManager) {
    super(xmppConnectionManager);
    typingSubject = PublishRelay.create();
  }

  public final void notifyTyping(Message message, TypingIndication.Indication indication) {
    String sender = message.getFrom().asBareJid().toString();
    // The bare sender JID fills both identity fields, so the resource part of the sender is
    // dropped.
    TypingIndication typingIndication = new TypingIndication(sender, sender, indication);
    typingSubject.call(typingIndication);
  }
}
