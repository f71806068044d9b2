package com.meltarix.portal.standin;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Part of the stand-in messaging server: the IQs of the client's own namespaces and the few
 * standard ones Smack sends (session, roster, disco#info, ping).
 * <p>Where the client's repository holds no wire layout, the stand-in uses these, the plainest the
 * client's IQ classes can agree with:
 * <ul>
 * <li>public keys: set {@code <key xmlns='urn:1and1:xmpp:publickey'><publickey>B64</publickey></key>};
 * get {@code <key><juid>JID</juid>[<id>B64</id>]</key>}, answered with
 * {@code <key><juid>JID</juid><id>B64</id><publickey>B64</publickey></key>}, the id being the first
 * 16 bytes of the key's SHA-256 as the client derives it;</li>
 * <li>buddies: get {@code <query xmlns='urn:1and1:xmpp:buddies' [version-only='true']/>}; set
 * {@code <query><phone>+49…</phone>…<email>…</email></query>} replaces the address book (e-mail
 * entries match no one: the stand-in knows no mail addresses); both are
 * answered with {@code <query version='V'><buddy jid='JID' phone='+49…'/>…</query>} (no buddy
 * elements for version-only), the buddies being the users whose phone is in the address book.</li>
 * </ul>
 */
final class Iqs {
    static final String LAST = "urn:1and1:xmpp:last";
    static final String SMS = "urn:1and1:xmpp:sms";
    static final String KEY = "urn:1and1:xmpp:publickey";
    static final String BUDDIES = "urn:1and1:xmpp:buddies";
    static final String PROFILE = "urn:1and1:xmpp:profile";

    private final StandInServer server;
    /** SMS invitations not yet answered: phone number to invitation messages. */
    private final Map<String, List<Xml>> invitations = new HashMap<>();

    Iqs(StandInServer server) {
        this.server = server;
    }

    Xml handle(Session session, Xml iq, Xml payload) {
        if (payload == null || payload.ns == null) {
            return null;
        }
        Account me = server.account(session.bareJid);
        boolean set = "set".equals(iq.attr("type"));
        switch (payload.ns) {
            case Session.SESSION:
            case "urn:xmpp:ping":
                return Router.result(iq);
            case "http://jabber.org/protocol/disco#info":
                return Router.result(iq).add(new Xml("query", payload.ns)
                        .add(new Xml("identity", payload.ns).attr("category", "server").attr("type", "im"))
                        .add(new Xml("feature", payload.ns).attr("var", "urn:xmpp:ping"))
                        .add(new Xml("feature", payload.ns).attr("var", Archive.MAM2)));
            case "jabber:iq:roster":
                return set ? Router.result(iq) : Router.result(iq).add(new Xml("query", "jabber:iq:roster"));
            case LAST:
                if (set && "enabled".equals(payload.name)) {
                    me.lastActivityVisible = Boolean.parseBoolean(payload.text().trim());
                    return Router.result(iq);
                }
                return lastActivity(iq, iq.attr("to") == null ? me : known(iq.attr("to")));
            case "urn:1and1:xmpp:push":
                String token = payload.childText("token");
                if (token == null || token.isEmpty()) {
                    throw new Router.Refusal("modify", "bad-request");
                }
                me.pushToken = token;
                return Router.result(iq);
            case SMS:
                if ("invite".equals(payload.name)) {
                    invite(me, payload.childText("phone"), payload.childText("body"), iq.attr("id"));
                } else {
                    me.smsRegistered = true;
                }
                return Router.result(iq);
            case KEY:
                return set ? publishKey(me, iq, payload) : fetchKey(iq, payload);
            case BUDDIES:
                if (set) {
                    me.addressBook.clear();
                    for (Xml phone : payload.children("phone")) {
                        me.addressBook.add(StandInServer.normalizePhone(phone.text()));
                    }
                }
                return Router.result(iq).add(buddies(me, !set && Boolean.parseBoolean(payload.attr("version-only"))));
            case PROFILE:
                return Router.result(iq).add(set ? updateProfile(me, payload) : profile(payload));
            case PROFILE + "#sync":
                Xml changed = new Xml("query", PROFILE + "#sync");
                for (Xml juid : payload.children("juid")) {
                    Account a = server.account(juid.text());
                    String version = juid.attr("version");
                    if (a != null && (version == null || Long.parseLong(version) != a.profileVersion)) {
                        changed.add(new Xml("juid", changed.ns).attr("version", a.profileVersion).text(juid.text()));
                    }
                }
                return Router.result(iq).add(changed);
            case Files.NS:
                return server.files.iq(session, iq, payload);
            default:
                return null;
        }
    }

    private Account known(String jid) {
        Account account = server.account(jid);
        if (account == null) {
            throw new Router.Refusal("cancel", "item-not-found");
        }
        return account;
    }

    /** Seconds since the user was last in the foreground, or forbidden when the user hides it. */
    private Xml lastActivity(Xml iq, Account user) {
        if (!user.lastActivityVisible) {
            throw new Router.Refusal("auth", "forbidden");
        }
        long seconds = server.router.isOnline(user.jid) ? 0 : (System.currentTimeMillis() - user.lastSeen) / 1000;
        return Router.result(iq).add(new Xml("query", LAST).attr("seconds", seconds));
    }

    /**
     * A number that already belongs to a user is refused with that user's JID; other valid E.164
     * numbers are kept, and the text reaches the number's owner as an SMS chat message once the
     * number registers.
     */
    private void invite(Account me, String phone, String body, String id) {
        String number = StandInServer.normalizePhone(phone);
        if (number == null || !number.matches("\\+[1-9][0-9]{6,14}")) {
            throw new Router.Refusal("modify", "bad-request");
        }
        Account user = server.accountByPhone(number);
        if (user != null) {
            throw new Router.Refusal("cancel", "not-allowed", new Xml("user-jid", SMS).attr("value", user.jid));
        }
        invitations.computeIfAbsent(number, k -> new ArrayList<>()).add(new Xml("message", "jabber:client")
                .attr("type", "chat").attr("id", id).attr("from", me.jid).add("body", body)
                .add(new Xml("sms", SMS)));
    }

    /** Delivers the SMS invitations sent to the phone of a new account, through the archive. */
    void joined(Account account) {
        List<Xml> pending = invitations.remove(account.phone);
        if (pending == null) {
            return;
        }
        for (Xml invitation : pending) {
            String inviter = invitation.attr("from");
            invitation.attr("to", account.jid);
            Map<String, String> owners = new HashMap<>();
            owners.put(inviter, account.jid);
            owners.put(account.jid, inviter);
            server.account(inviter).chatPartners.add(account.jid);
            account.chatPartners.add(inviter);
            Archive.Entry entry = server.archive.add(invitation, owners);
            server.router.deliver(account.jid, Router.archived(invitation, entry, account.jid));
        }
    }

    private Xml publishKey(Account me, Xml iq, Xml key) {
        byte[] publicKey;
        try {
            publicKey = Base64.getDecoder().decode(String.valueOf(key.childText("publickey")).trim());
        } catch (IllegalArgumentException e) {
            publicKey = new byte[0];
        }
        if (publicKey.length != 32) {
            throw new Router.Refusal("modify", "bad-request");
        }
        me.addPublicKey(publicKey);
        return Router.result(iq);
    }

    private Xml fetchKey(Xml iq, Xml query) {
        String juid = query.childText("juid") != null ? query.childText("juid") : iq.attr("to");
        Account user = known(juid == null ? iq.attr("from") : juid);
        String id = query.childText("id");
        byte[] key = user.publicKey(id == null ? null : Base64.getDecoder().decode(id.trim()));
        if (key == null) {
            throw new Router.Refusal("cancel", "item-not-found");
        }
        Base64.Encoder b64 = Base64.getEncoder();
        return Router.result(iq).add(new Xml("key", KEY).add("juid", user.jid)
                .add("id", b64.encodeToString(Account.keyId(key))).add("publickey", b64.encodeToString(key)));
    }

    private Xml buddies(Account me, boolean versionOnly) {
        TreeMap<String, String> buddies = new TreeMap<>();
        for (Account a : server.accounts.values()) {
            if (a != me && a.phone != null && me.addressBook.contains(a.phone)) {
                buddies.put(a.jid, a.phone);
            }
        }
        Xml query = new Xml("query", BUDDIES).attr("version", Integer.toHexString(buddies.hashCode()));
        if (!versionOnly) {
            buddies.forEach((jid, phone) -> query.add(new Xml("buddy", BUDDIES).attr("jid", jid).attr("phone", phone)));
        }
        return query;
    }

    /** Sets the given fields; " " (and an empty picture) clears one. Each change is a new version. */
    private Xml updateProfile(Account me, Xml query) {
        for (Xml field : query.children) {
            String value = field.text().trim().isEmpty() ? null : field.text();
            switch (field.name) {
                case "nickname": me.nickname = value; break;
                case "status": me.status = value; break;
                case "time_zone": me.timeZone = value; break;
                case "picture": me.picture = value; break;
                default: break;
            }
        }
        me.profileVersion++;
        return profileOf(me, null);
    }

    /** A user's profile; only juid and vsn when the asker already has this version. */
    private Xml profile(Xml query) {
        Account user = known(String.valueOf(query.childText("juid")).trim());
        String vsn = query.childText("vsn");
        if (vsn != null && Long.parseLong(vsn.trim()) == user.profileVersion) {
            return new Xml("query", PROFILE).add("juid", user.jid).add("vsn", user.profileVersion);
        }
        Set<String> keys = null;
        if (query.child("keys") != null) {
            keys = new HashSet<>();
            for (Xml key : query.child("keys").children) {
                keys.add(key.name);
            }
        }
        return profileOf(user, keys);
    }

    private Xml profileOf(Account user, Set<String> keys) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("nickname", user.nickname);
        fields.put("picture", user.picture);
        fields.put("status", user.status);
        fields.put("time_zone", user.timeZone);
        fields.put("phone", user.phone);
        fields.put("enabled", true);
        if (user.lastActivityVisible) {
            fields.put("last_online", Router.stamp(server.router.isOnline(user.jid) ? System.currentTimeMillis() : user.lastSeen));
        }
        Xml query = new Xml("query", PROFILE).add("juid", user.jid).add("vsn", user.profileVersion);
        for (String key : new String[] {"nickname", "picture", "last_online", "status", "time_zone", "enabled", "phone"}) {
            if (keys == null || keys.contains(key)) {
                query.add(key, fields.get(key));
            }
        }
        return query;
    }
}
