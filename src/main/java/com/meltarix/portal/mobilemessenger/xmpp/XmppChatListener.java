/*
 * Receives chat messages over two Smack paths: as a raw stanza listener, and as a per-chat message
 * listener that it attaches to every new chat. Both paths feed one dispatch method. That method
 * parses each message into a ChatMessageEvent marked READ and offers it to the manager's plugins.
 * An event that no plugin claims is logged at info level. A RuntimeException from a plugin is
 * logged and swallowed, so the listener keeps receiving messages.
 */
package com.meltarix.portal.mobilemessenger.xmpp;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatMessageEvent;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Listens to incoming chat messages.
 */
public final class XmppChatListener implements StanzaListener, ChatManagerListener, ChatMessageListener {

    private static String TAG = "XMPPChatListener";

    private final XmppConnectionManager2 consumer;

    public XmppChatListener(final XmppConnectionManager2 xmppConnectionManager2) {
        consumer = xmppConnectionManager2;
    }

    @Override
    public final void chatCreated(final Chat chat, final boolean createdLocally) {
        // Attached whether or not the chat was created locally, so chats we start are dispatched
        // too.
        chat.addMessageListener(this);
    }

    @Override
    public final void processStanza(final Stanza msg) {
        // Presence, IQ and other non-Message stanzas are ignored.
        if (msg instanceof Message) {
            dispatchMessage((Message) msg);
        }
    }

    @Override
    public final void processMessage(final Chat chat, final Message message) {
        dispatchMessage(message);
    }

    private void dispatchMessage(final Message message) {
        final ChatMessageEvent event = MessageParser.createParsedMessage(message, ChatMessageEvent.Delivery.READ);
        Logger2.debug2(TAG, "Received " + event + ": " + message);
        try {
            boolean success = consumer.offerMessageToPlugins(event);
            if (!success) {
                Logger2.info2(TAG, "No consumer for " + event);
            }
        } catch (RuntimeException e) {
            Logger2.warn(TAG, "Could not process message " + event, e);
        }
    }
}
