package com.meltarix.portal.standin;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in messaging server: routes the stanzas of bound sessions. Chat messages with
 * a body and delivery receipts are archived; the sender of a chat message gets an ack (a message
 * with the same id carrying {@code <archived xmlns='jabber:client' id by/>} and a delay), and the
 * routed copy carries the same two elements. Chat states and other messages pass on unchanged.
 * Presence goes, without roster subscriptions, to every user who has the sender in the address
 * book or has chatted with the sender. IQs go to {@link Iqs}, {@link Archive} or {@link Rooms}.
 */
final class Router {
    static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final StandInServer server;
    private final Map<String, List<Session>> sessions = new HashMap<>();

    Router(StandInServer server) {
        this.server = server;
    }

    /** A refusal of a request, answered as a stanza error. */
    static final class Refusal extends RuntimeException {
        final String type;
        final String condition;
        final Xml extra;

        Refusal(String type, String condition) {
            this(type, condition, null);
        }

        Refusal(String type, String condition, Xml extra) {
            super(condition);
            this.type = type;
            this.condition = condition;
            this.extra = extra;
        }
    }

    /** Binds the session; an older session bound to the same full JID is closed. */
    void online(Session session) {
        synchronized (server) {
            for (Session old : sessions(session.bareJid)) {
                if (old.fullJid.equals(session.fullJid)) {
                    old.close();
                }
            }
            sessions.computeIfAbsent(session.bareJid, k -> new ArrayList<>()).add(session);
        }
    }

    void offline(Session session) {
        synchronized (server) {
            List<Session> list = sessions.get(session.bareJid);
            if (list == null || !list.remove(session)) {
                return;
            }
            Account me = server.account(session.bareJid);
            if (me != null) {
                me.lastSeen = System.currentTimeMillis();
                if (session.presence != null && session.presence.attr("type") == null) {
                    broadcast(me, new Xml("presence", "jabber:client").attr("type", "unavailable")
                            .attr("from", session.fullJid));
                }
            }
        }
    }

    void closeAll() {
        List<Session> all = new ArrayList<>();
        synchronized (server) {
            sessions.values().forEach(all::addAll);
        }
        all.forEach(Session::close);
    }

    List<Session> sessions(String bareJid) {
        List<Session> list = sessions.get(bareJid);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    boolean isOnline(String bareJid) {
        for (Session s : sessions(bareJid)) {
            Xml p = s.presence;
            if (p != null && p.attr("type") == null && !"-1".equals(p.childText("priority"))) {
                return true;
            }
        }
        return false;
    }

    void handle(Session session, Xml stanza) {
        synchronized (server) {
            stanza.attrs.put("from", session.fullJid);
            switch (stanza.name) {
                case "message":
                    message(session, stanza);
                    break;
                case "presence":
                    presence(session, stanza);
                    break;
                case "iq":
                    iq(session, stanza);
                    break;
                default:
                    break;
            }
        }
    }

    /** Sends to the full JID's session if it is bound, else to every session of the bare JID. */
    void deliver(String to, Xml stanza) {
        String bare = server.bare(to);
        for (Session s : sessions(bare)) {
            if (to.equals(s.fullJid)) {
                s.send(stanza);
                return;
            }
        }
        for (Session s : sessions(bare)) {
            s.send(stanza);
        }
    }

    private void message(Session session, Xml message) {
        String to = message.attr("to");
        if (to == null) {
            return;
        }
        if (server.rooms.isRoom(to)) {
            server.rooms.message(session, message);
            return;
        }
        Account peer = server.account(to);
        Account me = server.account(session.bareJid);
        if (peer == null || !to.contains("@" + server.domain)) {
            session.send(bounce(message, new Refusal("cancel", "item-not-found")));
            return;
        }
        boolean chat = "chat".equals(message.attr("type")) && message.child("body") != null;
        if (!chat && message.child("received", "urn:xmpp:receipts") == null) {
            deliver(to, message);
            return;
        }
        me.chatPartners.add(peer.jid);
        peer.chatPartners.add(me.jid);
        Map<String, String> owners = new HashMap<>();
        owners.put(me.jid, peer.jid);
        owners.put(peer.jid, me.jid);
        Archive.Entry entry = server.archive.add(message, owners);
        if (chat) {
            session.send(ack(message, entry, me.jid, session));
        }
        deliver(to, archived(message, entry, peer.jid));
    }

    /** The server's ack of an archived message, back to the session that sent it. */
    static Xml ack(Xml message, Archive.Entry entry, String from, Session session) {
        return new Xml("message", "jabber:client").attr("type", message.attr("type")).attr("id", message.attr("id"))
                .attr("from", from).attr("to", session.fullJid)
                .add(archivedElement(entry, session.bareJid)).add(delay(entry.stamp));
    }

    /** A copy of the message with its archive id and archive time added. */
    static Xml archived(Xml message, Archive.Entry entry, String owner) {
        return message.copy().add(archivedElement(entry, owner)).add(delay(entry.stamp));
    }

    private static Xml archivedElement(Archive.Entry entry, String owner) {
        return new Xml("archived", "jabber:client").attr("id", entry.id).attr("by", owner);
    }

    static Xml delay(long stamp) {
        return new Xml("delay", "urn:xmpp:delay").attr("stamp", stamp(stamp));
    }

    static String stamp(long millis) {
        return STAMP.format(Instant.ofEpochMilli(millis));
    }

    private void presence(Session session, Xml presence) {
        String to = presence.attr("to");
        if (to != null) {
            if (!server.rooms.isRoom(to) && server.account(to) != null) {
                deliver(to, presence);
            }
            return;
        }
        String type = presence.attr("type");
        if (type != null && !"unavailable".equals(type)) {
            return; // no rosters here, so subscriptions change nothing
        }
        boolean first = session.presence == null;
        session.presence = presence;
        Account me = server.account(session.bareJid);
        me.lastSeen = System.currentTimeMillis();
        broadcast(me, presence);
        if (first) {
            for (Account other : server.accounts.values()) {
                if (follows(me, other)) {
                    for (Session s : sessions(other.jid)) {
                        if (s.presence != null) {
                            session.send(s.presence.copy().attr("to", session.fullJid));
                        }
                    }
                }
            }
        }
    }

    private void broadcast(Account from, Xml presence) {
        for (Account other : server.accounts.values()) {
            if (other != from && follows(other, from)) {
                for (Session s : sessions(other.jid)) {
                    s.send(presence.copy().attr("to", s.fullJid));
                }
            }
        }
    }

    /** Whether the reader sees the presence of the user: a buddy, or someone chatted with. */
    static boolean follows(Account reader, Account user) {
        return reader.chatPartners.contains(user.jid) || (user.phone != null && reader.addressBook.contains(user.phone));
    }

    private void iq(Session session, Xml iq) {
        String type = iq.attr("type");
        String to = iq.attr("to");
        if ("result".equals(type) || "error".equals(type)) {
            if (to != null && server.account(to) != null) {
                deliver(to, iq);
            }
            return;
        }
        Xml payload = iq.first();
        Xml reply;
        try {
            if (to != null && server.rooms.isRoom(to)) {
                reply = server.rooms.iq(session, iq, payload);
            } else if (payload != null && Archive.NAMESPACES.contains(payload.ns)) {
                reply = server.archive.iq(session, iq, payload);
            } else {
                reply = server.iqs.handle(session, iq, payload);
            }
            if (reply == null && to != null && to.contains("/") && !sessions(server.bare(to)).isEmpty()) {
                deliver(to, iq);
                return;
            }
            if (reply == null) {
                throw new Refusal("cancel", "service-unavailable");
            }
        } catch (Refusal refusal) {
            reply = bounce(iq, refusal);
        } catch (RuntimeException malformed) { // e.g. a number that isn't one
            reply = bounce(iq, new Refusal("modify", "bad-request"));
        }
        session.send(reply);
    }

    /** An empty result to the request, from where it was sent to. */
    static Xml result(Xml iq) {
        return new Xml("iq", "jabber:client").attr("type", "result").attr("id", iq.attr("id"))
                .attr("from", iq.attr("to")).attr("to", iq.attr("from"));
    }

    /**
     * An error stanza for the request, to its sender. An IQ error carries only the error, not the
     * request's payload: the client's IQ providers read that payload as a result (the last-activity
     * one wants its seconds) and drop the whole error when they can't.
     */
    static Xml bounce(Xml stanza, Refusal refusal) {
        Xml reply = new Xml(stanza.name, "jabber:client").attr("type", "error").attr("id", stanza.attr("id"))
                .attr("from", stanza.attr("to")).attr("to", stanza.attr("from"));
        Xml error = error(refusal.type, refusal.condition);
        if (refusal.extra != null) {
            error.add(refusal.extra);
        }
        return reply.add(error);
    }

    static Xml error(String type, String condition) {
        return new Xml("error", "jabber:client").attr("type", type).add(new Xml(condition, STANZAS));
    }
}
