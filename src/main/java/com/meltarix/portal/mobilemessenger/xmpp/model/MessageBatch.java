/*
 * Groups archived message items under one archive id. The list starts empty and grows through add,
 * and title stays null until it is assigned. Item is a plain mutable holder for the addressing,
 * thread, subject, body and stanza id of one message.
 */
package com.meltarix.portal.mobilemessenger.xmpp.model;

import java.util.ArrayList;
import java.util.List;

public final class MessageBatch {
    public static final class Item {
        public String from;
        public String threadId;
        public String subject;
        public String body;
        public String stanzaId;
        public String to;
    }

    public final String archiveId;
    public final List<Item> entries;
    public String title;

    public MessageBatch(String archiveId) {
        this.archiveId = archiveId;
        this.entries = new ArrayList<>();
    }

    public void add(Item item) {
        entries.add(item);
    }
}
