package com.meltarix.portal.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in messaging server: the message archive and its queries. Each entry is
 * visible to its owners, each of whom sees it in one chat (the peer's bare JID, or the room JID).
 * Archive ids are the entries' sequence numbers, so RSM after/before keep working for ids that
 * were purged meanwhile. Answers MAM ({@code urn:xmpp:mam:2}: RSM paging, or {@code <id>} with
 * {@code <withKeyblock>} for one message), the legacy {@code urn:1and1:xmpp:mam} query (a chat
 * named by {@code <with>}, one message by {@code <id>}, or RSM in its own namespace answered with
 * {@code <set xmlns='http://jabber.org/protocol/rsm1and1'><last/><last_page/></set>}) and purge.
 */
final class Archive {
    static final String MAM2 = "urn:xmpp:mam:2";
    static final String LEGACY = "urn:1and1:xmpp:mam";
    static final List<String> NAMESPACES = Arrays.asList(MAM2, LEGACY);
    private static final String RSM = "http://jabber.org/protocol/rsm";
    private static final String ENCRYPTED = "urn:1and1:xmpp:encrypted";

    static final class Entry {
        final long seq;
        final String id;
        final long stamp = System.currentTimeMillis();
        final Xml stanza;
        /** Owner bare JID to the chat the owner sees the entry in. */
        final Map<String, String> owners;

        Entry(long seq, Xml stanza, Map<String, String> owners) {
            this.seq = seq;
            this.id = Long.toString(seq);
            this.stanza = stanza;
            this.owners = owners;
        }
    }

    private final StandInServer server;
    private final List<Entry> entries = new ArrayList<>();
    private long nextSeq = 1;

    Archive(StandInServer server) {
        this.server = server;
    }

    Entry add(Xml stanza, Map<String, String> owners) {
        Entry entry = new Entry(nextSeq++, stanza.copy(), new HashMap<>(owners));
        entries.add(entry);
        return entry;
    }

    Xml iq(Session session, Xml iq, Xml query) {
        if ("purge".equals(query.name) && LEGACY.equals(query.ns) && "set".equals(iq.attr("type"))) {
            return purge(session, iq, query);
        }
        if (!"query".equals(query.name)) {
            return null;
        }
        boolean legacy = LEGACY.equals(query.ns);
        String with = query.childText("with");
        if (legacy && with == null) {
            throw new Router.Refusal("cancel", "feature-not-implemented"); // last_per_jid: no caller
        }
        String user = session.bareJid;
        List<Entry> visible = visible(user, with == null ? null : server.bare(with));
        List<Entry> page = new ArrayList<>();
        boolean complete = true;
        String id = query.childText("id");
        if (id != null) {
            // a message no longer archived (purged) gives an empty page, which the client reads as none
            Entry entry = find(visible, seq(id));
            if (entry != null && Boolean.parseBoolean(query.childText("withKeyblock"))) {
                Entry keyblock = keyblockOf(visible(user, null), entry);
                if (keyblock != null) {
                    page.add(keyblock);
                }
            }
            if (entry != null) {
                page.add(entry);
            }
        } else {
            Xml set = query.child("set", legacy ? LEGACY : RSM);
            String after = set == null ? null : set.childText("after");
            String before = set == null ? null : set.childText("before");
            String max = set == null ? null : set.childText("max");
            int limit = max == null ? server.mamPageSize : Integer.parseInt(max);
            List<Entry> range = new ArrayList<>();
            for (Entry e : visible) {
                if ((after == null || e.seq > seq(after)) && (before == null || e.seq < seq(before))) {
                    range.add(e);
                }
            }
            boolean backwards = before != null;
            int from = backwards ? Math.max(0, range.size() - limit) : 0;
            page.addAll(range.subList(from, Math.min(range.size(), from + limit)));
            complete = page.size() == range.size();
        }
        String ns = legacy ? LEGACY : MAM2;
        for (Entry e : page) {
            session.send(new Xml("message", "jabber:client").attr("from", user).attr("to", session.fullJid)
                    .attr("id", StandInServer.randomId(8))
                    .add(new Xml("result", ns).attr("queryid", query.attr("queryid")).attr("id", e.id)
                            .add(new Xml("forwarded", "urn:xmpp:forward:0").add(Router.delay(e.stamp))
                                    .add(e.stanza.copy()))));
        }
        String first = page.isEmpty() ? null : page.get(0).id;
        String last = page.isEmpty() ? null : page.get(page.size() - 1).id;
        Xml reply = Router.result(iq);
        if (!legacy) {
            Xml set = new Xml("set", RSM);
            if (first != null) {
                set.add(new Xml("first", RSM).attr("index", "0").text(first)).add("last", last);
            }
            // first and last only: the client's fin parser steps with nextTag, which other text would break
            reply.add(new Xml("fin", MAM2).attr("complete", complete).add(set));
        } else if (id == null) {
            reply.add(new Xml("set", "http://jabber.org/protocol/rsm1and1").add("last", last).add("last_page", complete));
        }
        return reply;
    }

    private List<Entry> visible(String user, String chat) {
        List<Entry> visible = new ArrayList<>();
        for (Entry e : entries) {
            if (e.owners.containsKey(user) && (chat == null || chat.equals(e.owners.get(user)))) {
                visible.add(e);
            }
        }
        return visible;
    }

    private static long seq(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            throw new Router.Refusal("cancel", "item-not-found");
        }
    }

    private static Entry find(List<Entry> entries, long seq) {
        for (Entry e : entries) {
            if (e.seq == seq) {
                return e;
            }
        }
        return null;
    }

    /** The keyblock message whose id the entry's encrypted payload names, if archived before it. */
    private static Entry keyblockOf(List<Entry> entries, Entry entry) {
        String keyblockId = null;
        for (Xml payload : entry.stanza.children) {
            if (payload.attr("keyblock") != null) {
                keyblockId = payload.attr("keyblock");
            }
        }
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            if (e.seq < entry.seq && e.stanza.attr("id") != null && e.stanza.attr("id").equals(keyblockId)
                    && e.stanza.child("keyblock", ENCRYPTED) != null) {
                return e;
            }
        }
        return null;
    }

    /**
     * Takes the chat (or the one message whose archive id is given) out of the user's archive and
     * tells every session of the user, the requesting one included, with a purge notice, itself
     * archived for the user so that a client that is offline now learns of it on its next sync. The
     * notice comes from the user's own bare JID: the client's chat listener drops messages from a
     * JID without localpart.
     */
    private Xml purge(Session session, Xml iq, Xml purge) {
        String chat = purge.childText("jid");
        if (chat == null) {
            throw new Router.Refusal("modify", "bad-request");
        }
        chat = server.bare(chat);
        String user = session.bareJid;
        String id = purge.attr("id");
        boolean found = false;
        for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
            Entry e = it.next();
            if (chat.equals(e.owners.get(user)) && (id == null || id.equals(e.id))) {
                found = true;
                e.owners.remove(user);
                if (e.owners.isEmpty()) {
                    it.remove();
                }
            }
        }
        if (id != null && !found) {
            throw new Router.Refusal("cancel", "item-not-found");
        }
        Xml notice = new Xml("message", "jabber:client").attr("from", user).attr("to", user)
                .add(new Xml("purge", LEGACY).attr("id", id).add("jid", chat));
        Map<String, String> owner = new HashMap<>();
        owner.put(user, chat);
        Entry entry = add(notice, owner);
        for (Session each : server.router.sessions(user)) {
            each.send(Router.archived(notice, entry, user).attr("to", each.fullJid));
        }
        return Router.result(iq);
    }
}
