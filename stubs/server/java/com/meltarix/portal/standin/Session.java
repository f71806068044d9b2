/*
 * Serves one client connection on its own thread, routing each element it reads by namespace and
 * state: a stream header gets the features, SASL elements authenticate and set bareJid, an IQ
 * before binding sets fullJid, and only after that do stanzas reach the router, while other
 * elements are dropped.
 */
package com.meltarix.portal.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * Part of the stand-in messaging server: one client connection over plain TCP. It negotiates the
 * stream as Smack 4.2 expects it (features, SASL PLAIN checked against the stand-in's jabber
 * tokens, stream restart, resource binding, session) and hands every stanza after that to the
 * {@link Router}.
 */
final class Session implements Runnable {
    static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    static final String SESSION = "urn:ietf:params:xml:ns:xmpp-session";

    private final StandInServer server;
    private final Socket socket;
    private final Writer out;
    /** Bare JID once authenticated, full JID once bound. */
    String bareJid;
    String fullJid;
    /** The last presence this session broadcast, or null before its first one. */
    Xml presence;

    Session(StandInServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    @Override
    public void run() {
        try {
            Xml.StreamReader in = new Xml.StreamReader(new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)));
            Xml element;
            while ((element = in.next()) != null) {
                if (Xml.StreamReader.STREAMS.equals(element.ns) && element.name.endsWith("stream")) {
                    openStream();
                } else if (SASL.equals(element.ns)) {
                    authenticate(element);
                } else if (fullJid == null && "iq".equals(element.name)) {
                    bind(element);
                } else if (fullJid != null) {
                    server.router.handle(this, element);
                }
            }
        } catch (IOException | RuntimeException e) {
            if (!socket.isClosed()) {
                System.err.println("stand-in: session " + fullJid + " ended: " + e);
            }
        } finally {
            close();
        }
    }

    /**
     * Only PLAIN is advertised and STARTTLS never is, so a client must connect without TLS; once
     * bareJid is set, the features switch from mechanisms to bind and session.
     */
    private void openStream() throws IOException {
        StringBuilder features = new StringBuilder("<stream:features>");
        if (bareJid == null) {
            features.append("<mechanisms xmlns='").append(SASL).append("'><mechanism>PLAIN</mechanism></mechanisms>");
        } else {
            features.append("<bind xmlns='").append(BIND).append("'/>")
                    .append("<session xmlns='").append(SESSION).append("'><optional/></session>");
        }
        write("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='"
                + server.domain + "' id='" + UUID.randomUUID() + "' version='1.0' xml:lang='en'>"
                + features + "</stream:features>");
    }

    /** SASL PLAIN: authzid NUL authcid NUL password, the password being a jabber token. */
    private void authenticate(Xml auth) throws IOException {
        String user = null;
        if ("auth".equals(auth.name) && "PLAIN".equals(auth.attr("mechanism"))) {
            String[] parts = new String(Base64.getDecoder().decode(auth.text().trim()), StandardCharsets.UTF_8)
                    .split("\0", -1);
            if (parts.length == 3) {
                user = server.checkJabberToken(parts[1], parts[2]);
            }
        }
        if (user == null) {
            write("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
        } else {
            bareJid = user;
            write("<success xmlns='" + SASL + "'/>");
        }
    }

    private void bind(Xml iq) throws IOException {
        Xml reply = new Xml("iq", "jabber:client").attr("type", "result").attr("id", iq.attr("id"));
        Xml bind = iq.child("bind", BIND);
        if (bareJid == null || bind == null) {
            if (iq.child("session", SESSION) == null) {
                reply.attrs.put("type", "error");
                reply.add(Router.error("auth", "not-authorized"));
            }
        } else {
            String resource = bind.childText("resource");
            fullJid = bareJid + "/" + (resource == null || resource.isEmpty() ? UUID.randomUUID() : resource);
            reply.add(new Xml("bind", BIND).add(new Xml("jid", BIND).text(fullJid)));
            server.router.online(this);
        }
        send(reply);
    }

    void send(Xml stanza) {
        try {
            write(stanza.toXml("jabber:client"));
        } catch (IOException e) {
            close();
        }
    }

    private void write(String xml) throws IOException {
        synchronized (out) {
            out.write(xml);
            out.flush();
        }
    }

    void close() {
        try {
            if (!socket.isClosed()) {
                write("</stream:stream>");
            }
        } catch (IOException ignored) {
            // the peer is gone already
        }
        try {
            socket.close();
        } catch (IOException ignored) {
            // nothing left to close
        }
        if (fullJid != null) {
            server.router.offline(this);
            fullJid = null;
        }
    }
}
