/*
 * Single test on a message event; TypingNotifier returns true when it has handled the event.
 */
package com.meltarix.portal.mobilemessenger.xmpp.model;

public interface StanzaFilter2 {
    boolean accept(ChatMessageEvent event);
}
