/*
 * Keeps MUC-light rooms only in memory, keyed by bare room JID, each holding an insertion-ordered
 * map of member affiliations. iq and message both resolve the room through memberRoom, which
 * refuses unknown rooms and non-members. Membership and name changes are archived and sent to
 * members through notify.
 */
package com.meltarix.portal.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in messaging server: MUC-light rooms {@code <id>@muc_light.<domain>}, driven
 * with the XEP-0045 operations Smack's MultiUserChat sends. Submitting the muc#owner config form
 * to an unknown room creates it with the sender as owner; muc#owner get/set read and rename it;
 * muc#admin get lists owners or members, muc#admin set grants (member) or revokes (none)
 * membership. Members are told of changes by groupchat messages from the room carrying
 * {@code <x xmlns='mongooseim:muc:light'><item affiliation jid/></x>} or
 * {@code <x xmlns='mongooseim:muc:light:config_change'>}. Groupchat messages go to every member
 * from {@code room/sender-bare-jid}; the sender gets the archived ack from that address too.
 * Requests of non-members are refused with forbidden.
 */
final class Rooms {
    private static final String OWNER = "http://jabber.org/protocol/muc#owner";
    private static final String ADMIN = "http://jabber.org/protocol/muc#admin";
    private static final String DATA = "jabber:x:data";
    private static final String LIGHT = "mongooseim:muc:light";

    private static final class Room {
        final String jid;
        String name = "";
        /** Member bare JID to "owner" or "member", in the order they joined. */
        final Map<String, String> affiliations = new LinkedHashMap<>();

        Room(String jid) {
            this.jid = jid;
        }
    }

    private final StandInServer server;
    private final Map<String, Room> rooms = new HashMap<>();

    Rooms(StandInServer server) {
        this.server = server;
    }

    boolean isRoom(String jid) {
        return server.bare(jid).endsWith("@muc_light." + server.domain);
    }

    private Room memberRoom(String jid, String member) {
        Room room = rooms.get(server.bare(jid));
        if (room == null) {
            throw new Router.Refusal("cancel", "item-not-found");
        }
        if (!room.affiliations.containsKey(member)) {
            throw new Router.Refusal("auth", "forbidden");
        }
        return room;
    }

    Xml iq(Session session, Xml iq, Xml query) {
        String me = session.bareJid;
        boolean set = "set".equals(iq.attr("type"));
        if (query == null) {
            throw new Router.Refusal("modify", "bad-request");
        }
        if (OWNER.equals(query.ns)) {
            String roomJid = server.bare(iq.attr("to"));
            if (set && !rooms.containsKey(roomJid)) {
                Room room = new Room(roomJid);
                room.name = roomName(query);
                room.affiliations.put(me, "owner");
                rooms.put(roomJid, room);
                return Router.result(iq);
            }
            Room room = memberRoom(roomJid, me);
            if (!set) {
                return Router.result(iq).add(new Xml("query", OWNER).add(form(room.name)));
            }
            room.name = roomName(query);
            notify(room, room.affiliations.keySet(), new Xml("x", LIGHT + ":config_change").add("jid", room.jid)
                    .add(new Xml("query", OWNER).add(form(room.name))));
            return Router.result(iq);
        }
        if (!ADMIN.equals(query.ns)) {
            return null;
        }
        Room room = memberRoom(iq.attr("to"), me);
        Xml reply = new Xml("query", ADMIN);
        if (!set) {
            String wanted = query.child("item") == null ? null : query.child("item").attr("affiliation");
            room.affiliations.forEach((jid, affiliation) -> {
                if (affiliation.equals(wanted)) {
                    reply.add(new Xml("item", ADMIN).attr("affiliation", affiliation).attr("jid", jid));
                }
            });
            return Router.result(iq).add(reply);
        }
        changeMembers(room, me, query.children("item"));
        return Router.result(iq);
    }

    private void changeMembers(Room room, String me, List<Xml> items) {
        Set<String> told = new LinkedHashSet<>(room.affiliations.keySet());
        Map<String, String> changes = new LinkedHashMap<>();
        for (Xml item : items) {
            String jid = server.bare(String.valueOf(item.attr("jid")));
            String affiliation = item.attr("affiliation");
            if ("member".equals(affiliation) && !room.affiliations.containsKey(jid)) {
                if (server.account(jid) == null) {
                    throw new Router.Refusal("cancel", "item-not-found");
                }
                room.affiliations.put(jid, "member");
                changes.put(jid, "member");
            } else if ("none".equals(affiliation) && room.affiliations.containsKey(jid)) {
                if (!jid.equals(me) && !"owner".equals(room.affiliations.get(me))) {
                    throw new Router.Refusal("auth", "forbidden");
                }
                room.affiliations.remove(jid);
                changes.put(jid, "none");
            }
        }
        if (!room.affiliations.isEmpty() && !room.affiliations.containsValue("owner")) {
            String heir = room.affiliations.keySet().iterator().next();
            room.affiliations.put(heir, "owner");
            changes.put(heir, "owner");
        }
        if (changes.isEmpty()) {
            return;
        }
        told.addAll(room.affiliations.keySet());
        Xml x = new Xml("x", LIGHT);
        changes.forEach((jid, affiliation) -> x.add(new Xml("item", LIGHT).attr("affiliation", affiliation).attr("jid", jid)));
        notify(room, told, x);
        if (room.affiliations.isEmpty()) {
            rooms.remove(room.jid);
        }
    }

    /** Archives a notice from the room for the given users and sends it to them. */
    private void notify(Room room, Set<String> users, Xml notice) {
        Xml message = new Xml("message", "jabber:client").attr("type", "groupchat").attr("id", StandInServer.randomId(8))
                .attr("from", room.jid).attr("to", room.jid).add(notice);
        Map<String, String> owners = new HashMap<>();
        users.forEach(user -> owners.put(user, room.jid));
        Archive.Entry entry = server.archive.add(message, owners);
        for (String user : users) {
            server.router.deliver(user, Router.archived(message, entry, user).attr("to", user));
        }
    }

    void message(Session session, Xml message) {
        Room room;
        try {
            room = memberRoom(message.attr("to"), session.bareJid);
        } catch (Router.Refusal refusal) {
            session.send(Router.bounce(message, refusal));
            return;
        }
        String from = room.jid + "/" + session.bareJid;
        Xml routed = message.copy().attr("from", from).attr("to", room.jid);
        List<String> others = new ArrayList<>(room.affiliations.keySet());
        others.remove(session.bareJid);
        if (message.child("body") == null) {
            others.forEach(member -> server.router.deliver(member, routed.copy().attr("to", member)));
            return;
        }
        Map<String, String> owners = new HashMap<>();
        room.affiliations.keySet().forEach(member -> owners.put(member, room.jid));
        Archive.Entry entry = server.archive.add(routed, owners);
        session.send(Router.ack(message, entry, from, session));
        others.forEach(member -> server.router.deliver(member, Router.archived(routed, entry, member).attr("to", member)));
    }

    private static String roomName(Xml query) {
        Xml form = query.child("x", DATA);
        if (form != null) {
            for (Xml field : form.children("field")) {
                if ("roomname".equals(field.attr("var"))) {
                    return field.childText("value") == null ? "" : field.childText("value");
                }
            }
        }
        return "";
    }

    private static Xml form(String name) {
        return new Xml("x", DATA).attr("type", "form")
                .add(new Xml("field", DATA).attr("var", "FORM_TYPE").attr("type", "hidden")
                        .add("value", "http://jabber.org/protocol/muc#roomconfig"))
                .add(new Xml("field", DATA).attr("var", "roomname").attr("type", "text-single").add("value", name));
    }
}
