/*
 * Handles push tokens and push payloads for the messenger. A non-empty token is queued for upload
 * and an empty one clears the stored registration. resumePending replays a stored, unsent
 * registration through the same path. Push bundles are forwarded to NetworkUpdateJob only for a
 * logged-in user.
 */
package com.meltarix.portal.mobilemessenger.library.storage;

import android.content.Context;
import android.os.Bundle;

import com.meltarix.portal.mobilemessenger.library.preferences.PushRegistrationStore;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.NetworkUpdateJob;
import com.meltarix.portal.mobilemessenger.library.service.PushUploadJob;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public final class PushHandler implements PushCallbacks {
    private final Context context;
    private final UserPreferences settings;
    private final PushRegistrationStore pushCallbacks;

    @Inject
    public PushHandler(Context context, UserPreferences settings, PushRegistrationStore pushCallbacks) {
        this.context = context;
        this.settings = settings;
        this.pushCallbacks = pushCallbacks;
    }

    @Override
    public final void onMessage(final String token) {
        // Emptiness is decided by StringUtils.isEmpty, and an empty token clears the stored push
        // registration instead of uploading.
        if (!StringUtils.isEmpty(token)) {
            PushUploadJob.scheduleUpload(token);
        } else {
            pushCallbacks.clearPushRegistration();
        }
    }

    @Override
    public final void resumePending() {
        // Replays only when the stored id has not reached the server and is non-empty, so an
        // already sent id is never uploaded twice from here.
        if(!pushCallbacks.isSentToServer()){
            if(!pushCallbacks.getRegistrationId().isEmpty()) {
                onMessage(pushCallbacks.getRegistrationId());
            }
        }
    }

    @Override
    public final void handlePushBundle(final Bundle bundle) {
        // Null bundles and pushes arriving while logged out are dropped without any work.
        if (bundle == null || !settings.isLoggedIn()) {
            return;
        }

        NetworkUpdateJob.handlePush(bundle);
    }
}
