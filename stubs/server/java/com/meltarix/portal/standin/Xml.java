/*
 * Builds stanza trees for replies and parses the client's stream. next() reads one top-level tag,
 * then readContent and readTag recurse through its content. Each tag copies its parent's prefix
 * map and adds its own xmlns declarations, so names resolve against their ancestors. The stream
 * header's map becomes the base for every later stanza, and peek and read share one pushed-back
 * character.
 */
package com.meltarix.portal.standin;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in messaging server (stubs/server, not the real service): a small XML element
 * tree and an incremental reader for an XMPP stream. The reader hands out the stream header as an
 * element without children, then each top-level stanza as a whole tree, and null at the stream's
 * end. Namespaces are resolved from xmlns and xmlns:prefix declarations; CDATA and comments, which
 * Smack never sends inside stanzas, are not read.
 */
final class Xml {

    final String name;
    final String ns;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<Xml> children = new ArrayList<>();
    final StringBuilder text = new StringBuilder();

    Xml(String name, String ns) {
        this.name = name;
        this.ns = ns;
    }

    Xml attr(String key, Object value) {
        if (value != null) {
            attrs.put(key, value.toString());
        }
        return this;
    }

    String attr(String key) {
        return attrs.get(key);
    }

    /** Adds the child and returns this element. */
    Xml add(Xml child) {
        children.add(child);
        return this;
    }

    /** Adds a child element with the parent's namespace and the given text; returns this. */
    Xml add(String childName, Object childText) {
        if (childText != null) {
            children.add(new Xml(childName, ns).text(childText.toString()));
        }
        return this;
    }

    Xml text(String value) {
        text.append(value);
        return this;
    }

    String text() {
        return text.toString();
    }

    Xml child(String childName) {
        for (Xml c : children) {
            if (c.name.equals(childName)) {
                return c;
            }
        }
        return null;
    }

    Xml child(String childName, String childNs) {
        for (Xml c : children) {
            if (c.name.equals(childName) && childNs.equals(c.ns)) {
                return c;
            }
        }
        return null;
    }

    List<Xml> children(String childName) {
        List<Xml> found = new ArrayList<>();
        for (Xml c : children) {
            if (c.name.equals(childName)) {
                found.add(c);
            }
        }
        return found;
    }

    String childText(String childName) {
        Xml c = child(childName);
        return c == null ? null : c.text();
    }

    /** The first child element, e.g. the payload of an IQ. */
    Xml first() {
        return children.isEmpty() ? null : children.get(0);
    }

    Xml copy() {
        Xml copy = new Xml(name, ns);
        copy.attrs.putAll(attrs);
        copy.text.append(text);
        for (Xml c : children) {
            copy.children.add(c.copy());
        }
        return copy;
    }

    @Override
    public String toString() {
        return toXml("jabber:client");
    }

    /** Serialises the element; xmlns is written where it differs from the enclosing one. */
    String toXml(String enclosingNs) {
        StringBuilder out = new StringBuilder();
        write(out, enclosingNs);
        return out.toString();
    }

    private void write(StringBuilder out, String enclosingNs) {
        out.append('<').append(name);
        if (ns != null && !ns.equals(enclosingNs)) {
            out.append(" xmlns='").append(escape(ns)).append('\'');
        }
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            out.append(' ').append(a.getKey()).append("='").append(escape(a.getValue())).append('\'');
        }
        if (children.isEmpty() && text.length() == 0) {
            out.append("/>");
            return;
        }
        // Each element keeps all its text in one buffer, written before all its children, so text
        // mixed between child elements comes back in a different order, unlike XML, where mixed
        // content keeps its order.
        out.append('>').append(escape(text.toString()));
        for (Xml c : children) {
            c.write(out, ns);
        }
        out.append("</").append(name).append('>');
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    /** Reads an XMPP stream element by element. */
    static final class StreamReader {
        static final String STREAMS = "http://etherx.jabber.org/streams";
        private final Reader in;
        private int peeked = -2;
        private Map<String, String> streamPrefixes = new HashMap<>();

        StreamReader(Reader in) {
            this.in = in;
        }

        /** The stream header (children empty), a stanza, or null when the stream or socket ends. */
        Xml next() throws IOException {
            while (true) {
                int c = read();
                if (c < 0) {
                    return null;
                }
                if (c != '<') {
                    continue; // whitespace between stanzas
                }
                int d = peek();
                if (d == '?' || d == '!') {
                    skipUntil(d == '?' ? "?>" : ">");
                    continue;
                }
                if (d == '/') {
                    return null; // </stream:stream>
                }
                Tag tag = readTag(streamPrefixes);
                if ("stream".equals(local(tag.element.name)) && STREAMS.equals(tag.element.ns)) {
                    streamPrefixes = tag.prefixes;
                    return tag.element;
                }
                if (!tag.empty) {
                    readContent(tag.element, tag.prefixes);
                }
                return tag.element;
            }
        }

        private void readContent(Xml element, Map<String, String> prefixes) throws IOException {
            while (true) {
                int c = readIn();
                if (c != '<') {
                    element.text.append(c == '&' ? entity() : String.valueOf((char) c));
                    continue;
                }
                int d = peek();
                if (d == '/') {
                    skipUntil(">");
                    return;
                }
                Tag tag = readTag(prefixes);
                element.children.add(tag.element);
                if (!tag.empty) {
                    readContent(tag.element, tag.prefixes);
                }
            }
        }

        private static final class Tag {
            Xml element;
            boolean empty;
            Map<String, String> prefixes;
        }

        private Tag readTag(Map<String, String> inherited) throws IOException {
            StringBuilder name = new StringBuilder();
            int c;
            while (!isSpace(c = readIn()) && c != '>' && c != '/') {
                name.append((char) c);
            }
            Map<String, String> raw = new LinkedHashMap<>();
            while (c != '>' && c != '/') {
                if (isSpace(c)) {
                    c = readIn();
                    continue;
                }
                StringBuilder key = new StringBuilder();
                while (c != '=' && !isSpace(c)) {
                    key.append((char) c);
                    c = readIn();
                }
                while (c != '\'' && c != '"') {
                    c = readIn();
                }
                int quote = c;
                StringBuilder value = new StringBuilder();
                while ((c = readIn()) != quote) {
                    value.append(c == '&' ? entity() : String.valueOf((char) c));
                }
                raw.put(key.toString(), value.toString());
                c = readIn();
            }
            Tag tag = new Tag();
            tag.empty = c == '/';
            if (tag.empty) {
                skipUntil(">");
            }
            tag.prefixes = new HashMap<>(inherited);
            for (Map.Entry<String, String> a : raw.entrySet()) {
                if (a.getKey().equals("xmlns")) {
                    tag.prefixes.put("", a.getValue());
                } else if (a.getKey().startsWith("xmlns:")) {
                    tag.prefixes.put(a.getKey().substring(6), a.getValue());
                }
            }
            String n = name.toString();
            int colon = n.indexOf(':');
            String ns = tag.prefixes.get(colon < 0 ? "" : n.substring(0, colon));
            tag.element = new Xml(n, ns);
            // Attribute names keep their prefix as written, such as xml:lang, and are not resolved
            // to a namespace as a namespace-aware XML parser would resolve them.
            for (Map.Entry<String, String> a : raw.entrySet()) {
                if (!a.getKey().equals("xmlns") && !a.getKey().startsWith("xmlns:")) {
                    tag.element.attrs.put(a.getKey(), a.getValue());
                }
            }
            return tag;
        }

        private String entity() throws IOException {
            StringBuilder e = new StringBuilder();
            int c;
            while ((c = readIn()) != ';') {
                e.append((char) c);
            }
            String s = e.toString();
            switch (s) {
                case "lt": return "<";
                case "gt": return ">";
                case "amp": return "&";
                case "apos": return "'";
                case "quot": return "\"";
                default:
                    int code = s.startsWith("#x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s.substring(1));
                    return new String(Character.toChars(code));
            }
        }

        private void skipUntil(String end) throws IOException {
            StringBuilder s = new StringBuilder();
            while (!(s.length() >= end.length() && s.substring(s.length() - end.length()).equals(end))) {
                s.append((char) readIn());
            }
        }

        private static boolean isSpace(int c) {
            return c == ' ' || c == '\n' || c == '\r' || c == '\t';
        }

        private static String local(String name) {
            return name.substring(name.indexOf(':') + 1);
        }

        private int peek() throws IOException {
            if (peeked == -2) {
                peeked = in.read();
            }
            return peeked;
        }

        /** The next character inside an element: the stream may not end there. */
        private int readIn() throws IOException {
            int c = read();
            if (c < 0) {
                throw new IOException("stream ended inside an element");
            }
            return c;
        }

        private int read() throws IOException {
            if (peeked != -2) {
                int c = peeked;
                peeked = -2;
                return c;
            }
            return in.read();
        }
    }
}
