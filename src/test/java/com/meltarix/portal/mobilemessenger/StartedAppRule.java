package com.meltarix.portal.mobilemessenger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationFetcher;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenResult;
import com.meltarix.portal.mobilemessenger.library.di.AppComponent;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.ConnectionManager;
import com.meltarix.portal.mobilemessenger.library.service.ServerConnection;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MainPreferenceFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationVerificationCodeFragment;
import com.meltarix.portal.mobilemessenger.library.ui.misc.DelayedAction;
import com.meltarix.portal.mobilemessenger.xmpp.StandInClients;
import com.meltarix.portal.standin.StandInServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * Test rule for tests under {@code @Config(application = StartedApplication.class)}: the stand-in
 * server, the settings that point the app at it (XMPP on port 5223, where the app uses no TLS, of a
 * loopback address of its own, so that runs beside each other don't meet), the app's own start
 * awaited, and the app's account registered through its RegistrationManager and stored as the
 * verification screen stores it. The app is then logged in: a screen's {@link #connect()} starts
 * its connection.
 */
public final class StartedAppRule extends ExternalResource {
    public final StandInClients standIn = new StandInClients();
    public StandInServer server;
    /** MessengerLibrary's component, as the screens and jobs reach it. */
    public AppComponent component;
    public UserPreferences user;
    public Context context;
    /** The app's own account. */
    public String jid;
    private final boolean register;

    public StartedAppRule() {
        this(true);
    }

    /** With register false the app stays logged out, as after its first start. */
    public StartedAppRule(boolean register) {
        this.register = register;
    }

    @Override
    protected void before() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Random random = new Random();
        for (int attempt = 0; server == null; attempt++) {
            StandInServer candidate = new StandInServer(context.getString(R.string.server_domain), 5223, 0);
            candidate.xmppHost = "127." + (1 + random.nextInt(250)) + "." + random.nextInt(250) + "." + (1 + random.nextInt(250));
            try {
                server = candidate.start();
            } catch (BindException e) {
                if (attempt == 20) {
                    throw e;
                }
            }
        }
        standIn.server = server;
        System.setProperty("xmpp.host", server.xmppHost);
        System.setProperty("rest.url", server.getHttpUrl() + "/");
        System.setProperty("registration.url.silent", server.getHttpUrl() + "/silent/");
        System.setProperty("registration.url.information.gmx", server.getHttpUrl() + "/information/gmx/");
        System.setProperty("realemotion.url", server.getHttpUrl() + "/re/RE_config.json");
        System.setProperty("verification.code.url", server.getHttpUrl() + "/verification/rest/");
        System.setProperty("giphy.url", server.getHttpUrl());
        System.setProperty("uas.url", server.getHttpUrl() + "/uas/login");

        // the start's last steps run on an io thread: it stores the user's time zone near its end
        for (int i = 0; i < 200 && (!MessengerLibrary.INSTANCE.isInitialized()
                || MessengerLibrary.INSTANCE.getComponent().userPreferences().getUserTimezoneId() == null); i++) {
            Thread.sleep(50);
        }
        component = MessengerLibrary.INSTANCE.getComponent();
        user = component.userPreferences();
        assertNotNull("the app's start did not finish", user.getUserTimezoneId());
        if (!register) {
            return;
        }

        RegistrationVerificationCodeFragment screen = new RegistrationVerificationCodeFragment();
        component.inject(screen);
        screen.keyGenerator.reset();
        RegistrationManager.CurrentRegistrationState state = new RegistrationFetcher(screen.registrationManager)
                .registerUserByPhone("+4915112345678",
                        Base64.encodeToString(screen.keyGenerator.getPublicKeyBytes(), Base64.NO_WRAP))
                .toBlocking().single();
        TokenResult result = state.getTokenResult();
        user.setToken(result.getLoginToken());
        user.setRefreshToken(result.getRefreshToken());
        user.preferences.edit().putString("USER_ID", result.getUserID()).apply();
        MessengerLibrary.INSTANCE.setModuleEnabled(context, true);
        user.setReadOnlyMode(false);
        user.preferences.edit().putString("PHONE", state.getPhone()).apply();
        user.setRegistrationSmsRegistered(false);
        user.preferences.edit().putString("BRAND", state.getBrand().domain).apply();
        jid = user.getLabel();
        assertTrue(user.isLoggedIn());
    }

    /** A screen's ServiceConnection, connected as the screens connect it: the app's connection starts. */
    public ServiceConnection connect() {
        MainPreferenceFragment screen = new MainPreferenceFragment();
        component.inject(screen);
        return screen.service.connect(context);
    }

    /** {@link #connect()}, then waits until the connection is logged in (a screen asking for a service before that is refused). */
    public ServiceConnection connected() throws InterruptedException {
        List<ServerConnection.ConnectionState> states = new CopyOnWriteArrayList<>();
        ServiceConnection service = connect();
        service.observeStates().subscribe(states::add);
        for (int i = 0; i < 200 && !states.contains(ServerConnection.ConnectionState.CONNECTED); i++) {
            Thread.sleep(50);
        }
        assertTrue("not connected", states.contains(ServerConnection.ConnectionState.CONNECTED));
        return service;
    }

    /** Lets the main looper run, 50 ms of its clock at a time, until the condition holds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A scheduler whose work waits until the test runs it on its own thread. Unlike TestScheduler
     * it takes work from any thread: the app's background threads (and apps of earlier tests)
     * schedule on a hooked scheduler while the test runs it.
     */
    public static final class HeldWork {
        private final Queue<Runnable> actions = new ConcurrentLinkedQueue<>();
        public final Scheduler scheduler = Schedulers.from(actions::add);

        /** Runs the held work, and the work that it hands on to this scheduler. */
        public void run() {
            for (Runnable action; (action = actions.poll()) != null; ) {
                action.run();
            }
        }
    }

    /**
     * The app lives on in this JVM beside the next test's app, and both reach android-job's one
     * JobManager: its idle close (20 s after its connection's last release), which cancels the
     * outbox job, was seen to cancel the next app's. Its connection is held for good, as by one
     * more screen, a close already due is dropped, and the connection is stopped, as the end of
     * the app's process would stop it, so that it does not reconnect to the next test's server.
     */
    private static void shutDown(ConnectionManager connections) {
        try {
            Field count = ConnectionManager.class.getDeclaredField("acquireCount");
            Field idleClose = ConnectionManager.class.getDeclaredField("idleTimer");
            Field connection = ConnectionManager.class.getDeclaredField("connection");
            count.setAccessible(true);
            idleClose.setAccessible(true);
            connection.setAccessible(true);
            synchronized (connections) {
                count.setInt(connections, count.getInt(connections) + 1);
                DelayedAction close = (DelayedAction) idleClose.get(connections);
                if (close != null) {
                    close.cancel();
                }
                ((ServerConnection) connection.get(connections)).stop();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    protected void after() {
        System.clearProperty("xmpp.host");
        System.clearProperty("rest.url");
        System.clearProperty("registration.url.silent");
        System.clearProperty("registration.url.information.gmx");
        System.clearProperty("realemotion.url");
        System.clearProperty("verification.code.url");
        System.clearProperty("giphy.url");
        if (component != null) {
            shutDown(component.getUserService());
        }
        if (server != null) {
            server.stop();
        }
    }
}
