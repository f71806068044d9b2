package com.meltarix.portal.mobilemessenger.xmpp;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meltarix.portal.mobilemessenger.LoginErrorType;
import com.meltarix.portal.mobilemessenger.MessageTransport;
import com.meltarix.portal.mobilemessenger.R;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.standin.StandInServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Test helper: accounts on the in-process stand-in server, made through its HTTP registration and
 * /tokens as the app makes them, and logged-in {@link XmppConnectionManager2}s. As a test rule, the
 * stand-in runs under the domain that the app's resources name, from before each test to its end.
 */
public final class StandInClients extends ExternalResource {
    static final Gson GSON = new Gson();

    public StandInServer server;
    private final OkHttpClient http = new OkHttpClient();

    @Override
    public void before() throws IOException {
        server = new StandInServer(RuntimeEnvironment.getApplication().getString(R.string.server_domain), 0, 0).start();
    }

    @Override
    protected void after() {
        stop();
    }

    /** Registers the phone number; gives the new account's JID and a jabber token. */
    public String[] register(String phone) throws IOException {
        String base = server.getHttpUrl();
        String process = UUID.randomUUID().toString();
        post(base + "/reg/NumberVerificationCode", "application/json",
                GSON.toJson(Map.of("mobileNumber", phone, "processId", process)));
        String watcher = send(new Request.Builder().url(base + "/verification/rest/phoneverification")
                .post(new FormBody.Builder().add("phoneNumber", phone).build()).build()).header("Location");
        String code = GSON.fromJson(send(new Request.Builder().url(watcher).build()).body().string(), JsonObject.class)
                .get("code").getAsString();
        post(base + "/reg/MessengerAccountRegistration/" + process, "application/json",
                GSON.toJson(Map.of("mobileNumber", phone, "numberVerificationCode", code, "password", "pw" + phone)));
        JsonObject tokens = GSON.fromJson(post(base + "/tokens", "application/vnd.1and1.msngr.login-credentials-v2+json",
                GSON.toJson(Map.of("brand", "gmx", "phone", phone, "password", "pw" + phone))), JsonObject.class);
        return new String[] {tokens.get("jid").getAsString(), tokens.get("jabber_token").getAsString()};
    }

    private String post(String url, String type, String json) throws IOException {
        return send(new Request.Builder().url(url).post(RequestBody.create(MediaType.parse(type), json)).build()).body().string();
    }

    private Response send(Request request) throws IOException {
        Response response = http.newCall(request).execute();
        assertTrue(request.url() + " answered " + response.code(), response.isSuccessful());
        return response;
    }

    /**
     * Connects as the program does, to the domain and port of the resources, and logs in; waits
     * until the manager is ONLINE or offline again, and gives the login error then.
     */
    public LoginErrorType login(XmppConnectionManager2 manager, String domain, int port, String jid, String token) throws Exception {
        return login(manager, domain, port, jid, token, "phone");
    }

    /** As {@link #login(XmppConnectionManager2, String, int, String, String)}, under the given resource. */
    public LoginErrorType login(XmppConnectionManager2 manager, String domain, int port, String jid, String token,
            String resource) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final LoginErrorType[] error = new LoginErrorType[1];
        manager.addAddress(new QuietTransport() {
            @Override
            public void addListener(LoginErrorType loginError) {
                error[0] = loginError;
                done.countDown();
            }

            @Override
            public void close() {
                done.countDown();
            }
        });
        manager.sendReceipt(domain, server.xmppHost, port);
        manager.sendInvitation(jid, token, resource);
        assertTrue("no login outcome", done.await(10, TimeUnit.SECONDS));
        return error[0];
    }

    /** Logs the device in as the program does, to the domain and port of the app's resources, and asserts it is online. */
    public void online(Device device) throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertNull(login(device.manager, resources.getString(R.string.server_domain),
                resources.getInteger(R.integer.server_port), device.jid, device.token));
    }

    /** A new manager whose sockets reach the stand-in whatever port the configuration names. */
    public XmppConnectionManager2 newManager() {
        return new XmppConnectionManager2(new PortRedirect(server.getXmppPort()), (host, session) -> true);
    }

    public void stop() {
        server.stop();
    }

    /** A connection listener that heeds nothing; a test's own overrides what it waits for. */
    static class QuietTransport implements MessageTransport {
        @Override
        public void connect() {
        }

        @Override
        public void addListener(LoginErrorType loginError) {
        }

        @Override
        public void sendMessage(ChatMessage message) {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public void close() {
        }
    }

    /** Plain sockets that connect to the given loopback port instead of the one asked for. */
    static final class PortRedirect extends SocketFactory {
        private final int port;

        PortRedirect(int port) {
            this.port = port;
        }

        @Override
        public Socket createSocket() {
            return new Socket() {
                @Override
                public void connect(SocketAddress endpoint, int timeout) throws IOException {
                    super.connect(new InetSocketAddress(((InetSocketAddress) endpoint).getAddress(), port), timeout);
                }
            };
        }

        @Override
        public Socket createSocket(String host, int port) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(InetAddress host, int port) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
            throw new UnsupportedOperationException();
        }
    }
}
