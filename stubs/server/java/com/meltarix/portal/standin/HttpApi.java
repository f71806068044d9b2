/*
 * Serves every HTTP request on one JDK HttpServer with daemon threads: handle passes /files/ paths
 * to Files, then lets Media claim the request, and otherwise reads the body and routes it while
 * holding the server's monitor, so the maps here and the server's accounts and tokens change under
 * one lock. A code request keys a Process by the client's processId and records its code per
 * number; verify checks code and number before changing the account and setting the status. Any
 * RuntimeException is answered with a bodiless 400, and each exchange is closed in the end.
 */
package com.meltarix.portal.standin;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in messaging server: its HTTP side (JDK HttpServer on loopback).
 * <ul>
 * <li>POST /tokens: phone credentials (content type …login-credentials-v2+json,
 * {"brand","phone","password"}) give {"jid","jabber_token","lts_token"}; an lts token
 * (…lts-token-v3+json, {"brand","lts_token"}) gives {"jid","phone","jabber_token"}. Wrong
 * credentials and unknown lts tokens get 401 with {"error":"invalid_credentials"} or
 * {"error":"invalid_token"}; the stand-in holds no mail accounts, so email credentials (v1) always
 * get the former.</li>
 * <li>Registration, under any base path: POST …/NumberVerificationCode {"mobileNumber","processId"}
 * sends a verification code to the number; GET …/Status/{processId} gives {"status"}; POST
 * …/MessengerAccountRegistration/{processId} {"mobileNumber","numberVerificationCode","publicKey",
 * "password"} checks the code and creates the account (or takes over the number's account) with
 * that password and public key. Statuses are the names of RegistrationFlowStatuses:
 * PHONE_NUMBER_VERIFICATION_CODE_REQUESTED, PHONE_NUMBER_VERIFICATION_FAILED_ATTEMPT,
 * SILENT_ACCOUNT_CREATION_SUCCEEDED, PHONE_FOR_EXISTING_CUSTOMER_UPDATED.</li>
 * <li>The codes "sent by SMS": POST /verification/rest/phoneverification (form phoneNumber) gives
 * 201 with a Location; GET on it gives {"code"}, null until a code was sent to the number.</li>
 * <li>Mail-account sign-in (a plain stand-in of UAS): POST /uas/tokenlogin, the token login beside
 * a login URL /uas/login (form serviceID, logintoken =
 * urn:password:mobiletoken:{lts token}) answers 302 to /uas/pacs/{key}; that JSON, also the 302's
 * body, names the account's HSP base /hsp/{key}/ (MobileMessengerRegistrationEntryService.baseURI)
 * and MobSI.UserData.accountId ({"details":{"hashedUasAccountId"}} as a string); there POST
 * MessengerAccount {"mobileNumber","processId"} and POST MessengerAccount/{processId} (the code)
 * move the account to a new number. An unknown lts token gets 401.</li>
 * <li>/files/… ({@link Files}); real emotions, GIF search and force update ({@link Media}).</li>
 * </ul>
 */
final class HttpApi {
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CODE_REQUESTED = "PHONE_NUMBER_VERIFICATION_CODE_REQUESTED";

    private static final class Process {
        final String phone;
        final String code = String.format("%06d", RANDOM.nextInt(1000000));
        /** The account whose number changes, or null for a new registration. */
        final Account account;
        String status = CODE_REQUESTED;

        Process(String phone, Account account) {
            this.phone = phone;
            this.account = account;
        }
    }

    private final StandInServer server;
    private final Media media;
    private final Map<String, Process> processes = new HashMap<>();
    /** The last code sent to each number, as its SMS shows it. */
    private final Map<String, String> sentCodes = new HashMap<>();
    private final Map<String, String> codeWatchers = new HashMap<>();
    /** UAS sign-in key to the account's bare JID. */
    private final Map<String, String> signIns = new HashMap<>();
    private HttpServer http;

    HttpApi(StandInServer server) {
        this.server = server;
        this.media = new Media(server);
    }

    void start(InetSocketAddress address) throws IOException {
        http = HttpServer.create(address, 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    void stop() {
        http.stop(0);
    }

    int port() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                server.files.http(exchange);
            } else if (!media.http(exchange)) {
                byte[] body = body(exchange);
                synchronized (server) {
                    route(exchange, path, exchange.getRequestMethod(), body);
                }
            }
        } catch (RuntimeException e) {
            respond(exchange, 400, null);
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String path, String method, byte[] body) throws IOException {
        Matcher m;
        if (path.equals("/tokens") && method.equals("POST")) {
            tokens(exchange, json(body));
        } else if (path.endsWith("/NumberVerificationCode") && method.equals("POST")) {
            Map<String, Object> request = json(body);
            requestCode(exchange, request, null);
        } else if ((m = match(path, "/MessengerAccountRegistration/([^/]+)")) != null && method.equals("POST")
                && !path.contains("/EmailAddress/")) {
            verify(exchange, m.group(1), json(body), "SILENT_ACCOUNT_CREATION_SUCCEEDED");
        } else if ((m = match(path, "/Status/([^/]+)")) != null && method.equals("GET")) {
            Process process = processes.get(m.group(1));
            status(exchange, process == null ? 404 : 200, process);
        } else if (path.equals("/verification/rest/phoneverification") && method.equals("POST")) {
            String phone = StandInServer.normalizePhone(form(body).get("phoneNumber"));
            String id = StandInServer.randomId(8);
            codeWatchers.put(id, phone);
            exchange.getResponseHeaders().set("Location", server.getHttpUrl() + path + "/" + id);
            respond(exchange, 201, null);
        } else if ((m = match(path, "^/verification/rest/phoneverification/([^/]+)")) != null && codeWatchers.containsKey(m.group(1))) {
            Map<String, Object> code = new HashMap<>();
            code.put("code", sentCodes.get(codeWatchers.get(m.group(1))));
            json(exchange, 200, GSON.toJson(code));
        } else if (path.equals("/uas/tokenlogin") && method.equals("POST")) {
            signIn(exchange, form(body));
        } else if ((m = match(path, "^/uas/pacs/([^/]+)")) != null && signIns.containsKey(m.group(1))) {
            json(exchange, 200, personalContext(m.group(1)));
        } else if ((m = match(path, "^/hsp/([^/]+)/MessengerAccount")) != null && signIns.containsKey(m.group(1))) {
            requestCode(exchange, json(body), server.account(signIns.get(m.group(1))));
        } else if ((m = match(path, "^/hsp/([^/]+)/MessengerAccount/([^/]+)")) != null && signIns.containsKey(m.group(1))) {
            verify(exchange, m.group(2), json(body), "PHONE_FOR_EXISTING_CUSTOMER_UPDATED");
        } else {
            respond(exchange, 404, null);
        }
    }

    private static Matcher match(String path, String regex) {
        Matcher m = Pattern.compile(regex + "$").matcher(path);
        return m.find() ? m : null;
    }

    private void tokens(HttpExchange exchange, Map<String, Object> request) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, Object> answer = new LinkedHashMap<>();
        Account account;
        if (type.contains("lts-token")) {
            account = server.account(server.ltsTokens.get(String.valueOf(request.get("lts_token"))));
            if (account == null) {
                error(exchange, 401, "invalid_token");
                return;
            }
            answer.put("jid", account.jid);
            answer.put("phone", account.phone);
        } else {
            account = request.get("phone") == null ? null : server.accountByPhone((String) request.get("phone"));
            if (account == null || account.password == null || !account.password.equals(request.get("password"))) {
                error(exchange, 401, "invalid_credentials");
                return;
            }
            String lts = StandInServer.randomId(20);
            server.ltsTokens.put(lts, account.jid);
            account.brand = (String) request.get("brand");
            answer.put("jid", account.jid);
            answer.put("lts_token", lts);
        }
        answer.put("jabber_token", server.issueJabberToken(account));
        json(exchange, 200, GSON.toJson(answer));
    }

    private void requestCode(HttpExchange exchange, Map<String, Object> request, Account account) throws IOException {
        String phone = StandInServer.normalizePhone((String) request.get("mobileNumber"));
        String processId = (String) request.get("processId");
        if (phone == null || !phone.matches("\\+?[0-9]{6,15}") || processId == null) {
            error(exchange, 400, "invalid_request");
            return;
        }
        Process process = new Process(phone, account);
        processes.put(processId, process);
        sentCodes.put(phone, process.code);
        status(exchange, 200, process);
    }

    private void verify(HttpExchange exchange, String processId, Map<String, Object> request, String success) throws IOException {
        Process process = processes.get(processId);
        if (process == null) {
            status(exchange, 404, null);
            return;
        }
        if (!process.code.equals(request.get("numberVerificationCode"))
                || !process.phone.equals(StandInServer.normalizePhone((String) request.get("mobileNumber")))) {
            process.status = "PHONE_NUMBER_VERIFICATION_FAILED_ATTEMPT";
            status(exchange, 200, process);
            return;
        }
        Account account = process.account;
        if (account != null) {
            account.phone = process.phone;
        } else {
            account = server.accountByPhone(process.phone);
            boolean created = account == null;
            if (created) {
                account = server.createAccount(process.phone);
            }
            account.password = (String) request.get("password");
            byte[] key = decode((String) request.get("publicKey"));
            if (key != null && key.length == 32) {
                account.addPublicKey(key);
            }
            if (created) {
                server.iqs.joined(account);
            }
        }
        sentCodes.remove(process.phone);
        process.status = success;
        status(exchange, 200, process);
    }

    private static byte[] decode(String base64) {
        try {
            return base64 == null ? null : Base64.getDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void signIn(HttpExchange exchange, Map<String, String> form) throws IOException {
        String token = String.valueOf(form.get("logintoken")).replaceFirst("^urn:password:mobiletoken:", "");
        String jid = server.ltsTokens.get(token);
        if (jid == null || form.get("serviceID") == null) {
            respond(exchange, 401, null);
            return;
        }
        String key = StandInServer.randomId(12);
        signIns.put(key, jid);
        exchange.getResponseHeaders().set("Location", server.getHttpUrl() + "/uas/pacs/" + key);
        json(exchange, 302, personalContext(key));
    }

    /** The personal context of a sign-in; the 302 carries it too, as well as its Location. */
    private String personalContext(String key) {
        Map<String, Object> details = new HashMap<>();
        details.put("hashedUasAccountId", Integer.toHexString(signIns.get(key).hashCode()));
        Map<String, Object> accountId = new HashMap<>();
        accountId.put("details", details);
        Map<String, Object> userData = new HashMap<>();
        userData.put("accountId", GSON.toJson(accountId));
        Map<String, Object> entry = new HashMap<>();
        entry.put("baseURI", server.getHttpUrl() + "/hsp/" + key + "/");
        Map<String, Object> pacs = new LinkedHashMap<>();
        pacs.put("MobileMessengerRegistrationEntryService", entry);
        pacs.put("MobSI", Collections.singletonMap("UserData", userData));
        return GSON.toJson(pacs);
    }

    private static void status(HttpExchange exchange, int code, Process process) throws IOException {
        json(exchange, code, process == null ? "{}" : "{\"status\":\"" + process.status + "\"}");
    }

    private static void error(HttpExchange exchange, int code, String error) throws IOException {
        json(exchange, code, "{\"error\":\"" + error + "\"}");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(byte[] body) {
        try {
            Map<String, Object> map = GSON.fromJson(new String(body, StandardCharsets.UTF_8), Map.class);
            return map == null ? new HashMap<>() : map;
        } catch (JsonSyntaxException e) {
            return new HashMap<>();
        }
    }

    private static Map<String, String> form(byte[] body) {
        return parameters(new String(body, StandardCharsets.UTF_8));
    }

    static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return parameters(query == null ? "" : query);
    }

    private static Map<String, String> parameters(String encoded) {
        Map<String, String> map = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    static void json(HttpExchange exchange, int code, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        respond(exchange, code, json.getBytes(StandardCharsets.UTF_8));
    }

    static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
