package com.meltarix.portal.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in messaging server: file exchange. The {@code urn:1and1:xmpp:fileexchange}
 * upload IQ hands out one upload slot per file ({@code <file id url chunked chunkSize/>}; files
 * larger than the server's chunk size are chunked). Over HTTP a slot takes either the whole file
 * in one POST (answered with JSON storeId/referenceId) or chunks by PUT with x_size and x_offset
 * followed by a POST of {"totalSize": N}, N being the bytes received (answered with the
 * X-UI-CDOS-RefId and X-UI-CDOS-StoreId headers). The size in the IQ only decides chunking: the
 * client asks with the size of its locally encrypted file and uploads a differently encrypted one.
 * The download IQ turns store and fileref into a URL that serves the stored bytes.
 */
final class Files {
    static final String NS = "urn:1and1:xmpp:fileexchange";
    private static final String STORE = "memory";

    /** An upload slot; the size asked for only decides whether it is chunked. */
    private static final class Slot {
        final boolean chunked;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Slot(boolean chunked) {
            this.chunked = chunked;
        }
    }

    private final StandInServer server;
    private final Map<String, Slot> slots = new HashMap<>();
    private final Map<String, byte[]> stored = new HashMap<>();

    Files(StandInServer server) {
        this.server = server;
    }

    Xml iq(Session session, Xml iq, Xml request) {
        Xml reply = new Xml(request.name, NS);
        for (Xml file : request.children("file")) {
            if ("upload".equals(request.name)) {
                long size = parse(file.attr("size"));
                if (size < 0) {
                    throw new Router.Refusal("modify", "bad-request");
                }
                boolean chunked = size > server.chunkSize;
                String slot = StandInServer.randomId(12);
                slots.put(slot, new Slot(chunked));
                reply.add(new Xml("file", NS).attr("id", file.attr("id"))
                        .attr("url", server.getHttpUrl() + "/files/upload?slot=" + slot)
                        .attr("chunked", chunked).attr("chunkSize", chunked ? server.chunkSize : 0));
            } else if ("download".equals(request.name)) {
                if (!STORE.equals(file.attr("store")) || !stored.containsKey(file.attr("fileref"))) {
                    throw new Router.Refusal("cancel", "item-not-found");
                }
                reply.add(new Xml("file", NS).attr("url", server.getHttpUrl() + "/files/" + STORE + "/" + file.attr("fileref")));
            } else {
                return null;
            }
        }
        return Router.result(iq).add(reply);
    }

    private static long parse(String number) {
        try {
            return Long.parseLong(number);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    void http(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = HttpApi.body(exchange);
        synchronized (server) {
            if (path.equals("/files/upload")) {
                Map<String, String> query = HttpApi.query(exchange);
                Slot slot = slots.get(query.get("slot"));
                if (slot == null) {
                    HttpApi.respond(exchange, 403, null);
                } else if (server.failingUploads > 0) {
                    server.failingUploads--;
                    HttpApi.respond(exchange, 503, null);
                } else if ("PUT".equals(method)) {
                    putChunk(exchange, slot, query, body);
                } else if ("POST".equals(method)) {
                    finish(exchange, query.get("slot"), slot, body);
                } else {
                    HttpApi.respond(exchange, 405, null);
                }
            } else if ("GET".equals(method) && path.startsWith("/files/" + STORE + "/")
                    && stored.containsKey(path.substring(path.lastIndexOf('/') + 1))) {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                HttpApi.respond(exchange, 200, stored.get(path.substring(path.lastIndexOf('/') + 1)));
            } else {
                HttpApi.respond(exchange, 404, null);
            }
        }
    }

    /** Chunks come in order: each starts where the bytes received so far end, or repeats one. */
    private void putChunk(HttpExchange exchange, Slot slot, Map<String, String> query, byte[] body) throws IOException {
        long size = parse(query.get("x_size"));
        long offset = parse(query.get("x_offset"));
        if (!slot.chunked || size != body.length || offset < 0 || offset + size > slot.data.size() && offset != slot.data.size()) {
            HttpApi.respond(exchange, 400, null);
            return;
        }
        if (offset == slot.data.size()) {
            slot.data.write(body);
        }
        HttpApi.respond(exchange, 200, null);
    }

    private void finish(HttpExchange exchange, String slotId, Slot slot, byte[] body) throws IOException {
        if (slot.chunked) {
            Matcher total = Pattern.compile("\"totalSize\"\\s*:\\s*(\\d+)").matcher(new String(body, StandardCharsets.UTF_8));
            if (!total.find() || Long.parseLong(total.group(1)) != slot.data.size()) {
                HttpApi.respond(exchange, 400, null);
                return;
            }
            body = slot.data.toByteArray();
        }
        slots.remove(slotId);
        String ref = StandInServer.randomId(12);
        stored.put(ref, body);
        exchange.getResponseHeaders().set("X-UI-CDOS-RefId", ref);
        exchange.getResponseHeaders().set("X-UI-CDOS-StoreId", STORE);
        HttpApi.json(exchange, 200, "{\"storeId\":\"" + STORE + "\",\"referenceId\":\"" + ref + "\"}");
    }
}
