package com.meltarix.portal.mobilemessenger.util;

import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.Jid;

/**
 * Reads who sent a message stanza. In a group the stanza comes from the room, with the sender's
 * bare JID as resource: then {@link #groupJid} is the room and {@link #from} the sender (the room
 * itself for its own notices, which have no resource).
 */
public final class MessageTextExtractor {
    /** The sender's bare JID. */
    public String from;
    /** The room's bare JID for a groupchat stanza, else null. */
    public String groupJid;
    /** The sender as text: {@link #from}, or the given own JID for a stanza without sender. */
    public String text;

    public static MessageTextExtractor create() {
        return new MessageTextExtractor();
    }

    /** A fresh extractor: its fields hold the last parse, so it is not shared. */
    public static MessageTextExtractor getInstance() {
        return create();
    }

    public void parse(Message message, String myJid) {
        Jid sender = message.getFrom();
        groupJid = null;
        from = null;
        if (sender != null) {
            if (message.getType() == Message.Type.groupchat) {
                groupJid = sender.asBareJid().toString();
                // the room's own notices (members, name) come from its bare JID: the room is their sender
                from = sender.getResourceOrNull() != null ? sender.getResourceOrNull().toString() : groupJid;
            } else {
                from = sender.asBareJid().toString();
            }
        }
        text = from != null ? from : myJid;
    }

    public void extract(Message message, String myJid) {
        parse(message, myJid);
    }
}
