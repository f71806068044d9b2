/*
 * Decides whether a push token must be sent again, and sends it. The token is compared with the
 * one in PushRegistrationStore, and the time of the last successful send is read from
 * ContactStore's preferences. When a send is due, the token and app version are cached and marked
 * unsent first, so a skipped or failed send leaves the flag false and the next call tries again.
 * Sending is a blocking call on the service connection, limited to 30 seconds.
 */
package com.meltarix.portal.mobilemessenger.library.push;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.preferences.AppInfo;
import com.meltarix.portal.mobilemessenger.library.preferences.PushRegistrationStore;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Sends the push token to the backend, unless the same token was already sent
 * and its last registration is not older than the maximum age.
 */
public class PushRegistrar implements TokenRegistrar {

    private static final String TAG = "b";

    private final Context context;
    private final UserPreferences userPreferences;
    private final AppInfo appInfo;
    final PushRegistrationStore pushRegistrationStore;
    private final ServiceConnection serviceConnection;
    private final ContactStore contactStore;
    private final TimeSource clock;

    @Inject
    PushRegistrar(Context context,
            UserPreferences userPreferences,
            AppInfo appInfo,
            PushRegistrationStore pushRegistrationStore,
            ServiceConnection serviceConnection,
            ContactStore contactStore,
            TimeSource clock) {
        // The application context is kept, so this object holds no reference to the component that
        // created it.
        this.context = context.getApplicationContext();
        this.userPreferences = userPreferences;
        this.appInfo = appInfo;
        this.pushRegistrationStore = pushRegistrationStore;
        this.serviceConnection = serviceConnection;
        this.contactStore = contactStore;
        this.clock = clock;
    }

    @Override
    public final TokenRegistrar.Result registerToken(String token) {
        // Null or empty tokens return NOT_SENT without touching any stored state.
        if (token == null || token.isEmpty()) {
            Logger2.warn(TAG, "There's no push token inside the Intent!Make sure you use withPushToken() method to produce the Intent!");
            return TokenRegistrar.Result.NOT_SENT;
        }

        String oldToken = pushRegistrationStore.getRegistrationId();
        long lastGenerated = contactStore.preferences.getLong("last_generated_timestamp", 0L);
        Logger2.verbose("PushRegistrar", "Token last generated on " + new Date(lastGenerated));
        // With no stored timestamp the default 0 is used, so the elapsed time equals the clock
        // reading and counts as expired for any reading above 604800000; a token sent at time t is
        // due again once more than 604800000 ms have passed.
        boolean oldTokenHasExpired = contactStore.clock.getTimeMillis() - lastGenerated > contactStore.maxAgeMillis;
        // Any of three reasons forces a send: the token is too old, it differs from the stored
        // one, or an earlier send did not finish.
        if (oldTokenHasExpired || !token.equals(oldToken) || !pushRegistrationStore.isSentToServer()) {
            Logger2.debug2(TAG, "Caching token, app version was: " + appInfo.getVersionCode());
            int versionCode = appInfo.getVersionCode();
            pushRegistrationStore.preferences.edit()
                    .putString("PUSH.REGISTRATION_ID", token)
                    .putInt("PUSH.REGISTRATION_ID_APP_VERSION", versionCode)
                    .apply();
            pushRegistrationStore.setSentToServer(false);
            // The token stays cached but unsent while no user is logged in, so a later call with
            // the same token still sends it.
            if (!userPreferences.isLoggedIn()) {
                Logger2.info2(TAG, "Failed to send push token, messenger has not yet configured");
                return TokenRegistrar.Result.NOT_SENT;
            }
            if (sendTokenToBackend(token)) {
                pushRegistrationStore.setSentToServer(true);
                // The timestamp is written only after a successful send, so a failed send does not
                // restart the weekly interval.
                contactStore.preferences.edit().putLong("last_generated_timestamp", clock.getTimeMillis()).apply();
                return TokenRegistrar.Result.SUCCESS;
            }
            return TokenRegistrar.Result.SEND_FAILED;
        }
        Logger2.info2(TAG, "Token was already sent.");
        return TokenRegistrar.Result.SUCCESS;
    }

    private boolean sendTokenToBackend(String token) {
        Logger2.info2(TAG, "Sending push token to backend");
        try {
            // toBlocking makes this method wait on the calling thread until registration
            // completes, fails or hits the 30-second timeout; failures and the timeout arrive as
            // exceptions in the catch below.
            serviceConnection.connect(context)
                    .registerPushToken(token)
                    .timeout(30L, TimeUnit.SECONDS)
                    .toObservable()
                    .toBlocking()
                    .subscribe();
            Logger2.info2(TAG, "Successfully sent token to backend");
            return true;
        } catch (Exception cause) {
            Logger2.error(TAG, "Failed to send push token", cause);
            return false;
        } finally {
            // Disconnects after both success and failure.
            serviceConnection.disconnect();
        }
    }
}
