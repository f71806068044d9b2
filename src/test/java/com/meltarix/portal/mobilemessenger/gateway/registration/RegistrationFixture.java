package com.meltarix.portal.mobilemessenger.gateway.registration;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.util.Base64;

import com.meltarix.portal.mobilemessenger.LoginErrorType;
import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.crypto.KeyExchange;
import com.meltarix.portal.mobilemessenger.crypto.MessageEncryptor;
import com.meltarix.portal.mobilemessenger.gateway.crypto.Curve25519Implementation;
import com.meltarix.portal.mobilemessenger.gateway.crypto.PrefsMasterKeyStorage;
import com.meltarix.portal.mobilemessenger.gateway.token.JavaTokenProvider;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenResult;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.manager.UasLoginProvider;
import com.meltarix.portal.mobilemessenger.library.preferences.AppInfo;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.xmpp.StandInClients;
import com.meltarix.portal.mobilemessenger.xmpp.XmppConnectionManager2;
import com.meltarix.portal.standin.StandInServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URI;

/**
 * The stand-in server on free ports, and registration joined as RegistrationProviderFactory,
 * TokenProviderFactory, LoginLogicProviderFactory and CryptoModule join it. The setting that points
 * the app at the stand-in: the context's resources give each URL resource with the stand-in's
 * host and port, and verification.code.url and uas.url name its code and sign-in services. A test
 * rule: all is new for each test.
 */
public final class RegistrationFixture extends ExternalResource {
    private final StandInClients clients = new StandInClients();
    public StandInServer server;
    public Context context;
    public UserPreferences user;
    public JavaTokenProvider tokens;
    public RegistrationManager manager;

    @Override
    protected void before() throws IOException {
        clients.before();
        server = clients.server;
        System.setProperty("verification.code.url", server.getHttpUrl() + "/verification/rest/");
        System.setProperty("uas.url", server.getHttpUrl() + "/uas/login");
        context = standInContext(RuntimeEnvironment.getApplication());
        user = new UserPreferences(context, context.getSharedPreferences("free_messenger", 0), new AppInfo(context));
        JavaRegistrationProvider.Urls urls = new JavaRegistrationProvider.Urls();
        urls.serverUrlSilent = context.getResources().getString(R.string.registration_url_silent);
        urls.serverUrlInformationGmx = context.getString(R.string.registration_url_information_gmx);
        urls.serverUrlInformationWebDe = context.getString(R.string.registration_url_information_webde);
        urls.serverUrlInformationMailCom = context.getString(R.string.registration_url_information_mailcom);
        tokens = new JavaTokenProvider(context.getString(R.string.rest_url), user.getClientInfo());
        manager = new RegistrationManager(new JavaRegistrationProvider(urls, user.getClientInfo()), tokens,
                new UasLoginProvider(context));
    }

    private Context standInContext(Context app) {
        final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                String value = super.getString(id);
                return value.startsWith("https://") ? server.getHttpUrl() + URI.create(value).getPath() : value;
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    /** A new key pair's public key, as the verification screen sends it. */
    public String newPublicKey() {
        KeyExchange keyExchange = new KeyExchange(new Curve25519Implementation());
        MessageEncryptor keyGenerator = new MessageEncryptor(new CryptoHelper(new PrefsMasterKeyStorage(
                context.getSharedPreferences("free_messenger", 0), keyExchange), keyExchange, context.getFilesDir()),
                keyExchange);
        keyGenerator.reset();
        return Base64.encodeToString(keyGenerator.getPublicKeyBytes(), Base64.NO_WRAP);
    }

    /** A new account: code requested, read as the phone's SMS shows it, verified with a new key. */
    public RegistrationManager.CurrentRegistrationState register(String phone) {
        return new RegistrationFetcher(manager).registerUserByPhone(phone, newPublicKey()).toBlocking().single();
    }

    /** What the verification screen stores in UserPreferences once the code is verified. */
    public void store(RegistrationManager.CurrentRegistrationState state) {
        TokenResult result = state.getTokenResult();
        user.setToken(result.getLoginToken());
        user.setRefreshToken(result.getRefreshToken());
        user.preferences.edit().putString("USER_ID", result.getUserID()).apply();
        user.preferences.edit().putString("PHONE", state.getPhone()).apply();
        user.preferences.edit().putString("BRAND", state.getBrand().domain).apply();
    }

    /**
     * Logs in over XMPP as ServerConnection does, with the account, token and client info that
     * UserPreferences holds: null once online, else the login error. The sockets reach the stand-in
     * whatever port the resources name.
     */
    public LoginErrorType logIn() throws Exception {
        XmppConnectionManager2 client = clients.newManager();
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        LoginErrorType result = clients.login(client, resources.getString(R.string.server_domain),
                resources.getInteger(R.integer.server_port), user.getLabel(), user.getToken(), user.getClientInfo());
        client.connect();
        return result;
    }

    @Override
    protected void after() {
        System.clearProperty("verification.code.url");
        clients.stop();
    }
}
