package com.meltarix.portal.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN messaging server for runs and tests of the messenger; not the real service. It keeps
 * all state in memory and listens on loopback only: XMPP over plain TCP (what Smack 4.2 connects
 * to with SecurityMode.disabled) and the HTTP APIs the app calls (tokens, registration, files,
 * real emotions, GIF search, force update). Ports 0 pick free ports; the getters tell the bound
 * ones. Every stanza and request is handled under this object's lock.
 */
public final class StandInServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    final String domain;
    private final int requestedXmppPort;
    private final int requestedHttpPort;
    /** How long a jabber token from /tokens logs in. */
    public volatile long tokenLifetimeMillis = 24 * 3600 * 1000L;
    /** Results per MAM page when the query names no max. */
    public volatile int mamPageSize = 50;
    /** Files larger than this are uploaded in chunks of this size. */
    public volatile int chunkSize = 64 * 1024;
    /** Upload requests to a valid slot still to be answered 503, as a busy store would (none by default). */
    public volatile int failingUploads = 0;
    /** The force-update config served at /forceupdate/{file}: a JSON list, none by default. */
    public volatile String forceUpdateConfig = "[]";
    /** The loopback address the XMPP side listens on, set before start (127.0.0.1). */
    public String xmppHost = "127.0.0.1";

    final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Object[]> jabberTokens = new HashMap<>();
    final Map<String, String> ltsTokens = new HashMap<>();

    final Router router = new Router(this);
    final Iqs iqs = new Iqs(this);
    final Archive archive = new Archive(this);
    final Rooms rooms = new Rooms(this);
    final Files files = new Files(this);
    private final HttpApi http = new HttpApi(this);
    private ServerSocket xmppSocket;

    public StandInServer(String domain, int xmppPort, int httpPort) {
        this.domain = domain;
        this.requestedXmppPort = xmppPort;
        this.requestedHttpPort = httpPort;
    }

    /**
     * Settings from system properties: standin.domain (standin.local), standin.xmpp.port (5223),
     * standin.http.port (8080).
     */
    public static StandInServer fromSystemProperties() {
        return new StandInServer(System.getProperty("standin.domain", "standin.local"),
                Integer.getInteger("standin.xmpp.port", 5223), Integer.getInteger("standin.http.port", 8080));
    }

    /** Starts the server on the ports the system properties give, prints them and runs until killed. */
    public static void main(String[] args) throws IOException, InterruptedException {
        StandInServer server = fromSystemProperties().start();
        System.out.println("Stand-in messaging server (not the real service), domain " + server.domain
                + ": XMPP on 127.0.0.1:" + server.getXmppPort() + ", HTTP on " + server.getHttpUrl());
        Thread.currentThread().join();
    }

    public StandInServer start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        xmppSocket = new ServerSocket();
        xmppSocket.setReuseAddress(true); // tests restart it on the same port
        xmppSocket.bind(new InetSocketAddress(InetAddress.getByName(xmppHost), requestedXmppPort));
        http.start(new InetSocketAddress(loopback, requestedHttpPort));
        Thread acceptor = new Thread(this::accept, "stand-in xmpp");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    private void accept() {
        while (!xmppSocket.isClosed()) {
            try {
                Socket socket = xmppSocket.accept();
                Thread thread = new Thread(new Session(this, socket), "stand-in session");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    public void stop() {
        try {
            xmppSocket.close();
        } catch (IOException ignored) {
            // already closed
        }
        http.stop();
        router.closeAll();
    }

    /** Closes every client's XMPP stream, as a server that drops its connections; accounts and data stay. */
    public void dropConnections() {
        router.closeAll();
    }

    /** The push token the account registered last, or null: where the server would push to. */
    public synchronized String pushToken(String jid) {
        return account(jid).pushToken;
    }

    /** The nickname of the account's profile, or null. */
    public synchronized String nickname(String jid) {
        return account(jid).nickname;
    }

    /** The picture of the account's profile, as its profile IQ carries it (Base64), or null. */
    public synchronized String picture(String jid) {
        return account(jid).picture;
    }

    /** The time zone of the account's profile, or null. */
    public synchronized String timeZone(String jid) {
        return account(jid).timeZone;
    }

    public String getDomain() {
        return domain;
    }

    public int getXmppPort() {
        return xmppSocket.getLocalPort();
    }

    public int getHttpPort() {
        return http.port();
    }

    /** http://127.0.0.1:{port} without a trailing slash. */
    public String getHttpUrl() {
        return "http://127.0.0.1:" + getHttpPort();
    }

    static String randomId(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    /** Bare JID for a user name given as localpart or as bare JID. */
    String bare(String user) {
        int slash = user.indexOf('/');
        String bare = slash < 0 ? user : user.substring(0, slash);
        return bare.contains("@") ? bare : bare + "@" + domain;
    }

    synchronized Account account(String jid) {
        return jid == null ? null : accounts.get(bare(jid));
    }

    synchronized Account accountByPhone(String phone) {
        for (Account a : accounts.values()) {
            if (a.phone != null && a.phone.equals(normalizePhone(phone))) {
                return a;
            }
        }
        return null;
    }

    synchronized Account createAccount(String phone) {
        Account account = new Account(randomId(8) + "@" + domain, normalizePhone(phone));
        accounts.put(account.jid, account);
        return account;
    }

    static String normalizePhone(String phone) {
        return phone == null ? null : phone.replaceAll("[^+0-9]", "");
    }

    /** Hands out a new jabber token for the account; it logs in until tokenLifetimeMillis pass. */
    synchronized String issueJabberToken(Account account) {
        String token = randomId(20);
        jabberTokens.put(token, new Object[] {account.jid, System.currentTimeMillis() + tokenLifetimeMillis});
        return token;
    }

    /** The bare JID the token belongs to, if it was issued for that user and has not expired. */
    synchronized String checkJabberToken(String user, String token) {
        Object[] entry = jabberTokens.get(token);
        if (entry == null || user == null || !entry[0].equals(bare(user))) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            jabberTokens.remove(token);
            return null;
        }
        return (String) entry[0];
    }
}
