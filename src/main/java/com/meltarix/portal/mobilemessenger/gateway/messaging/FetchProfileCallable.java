/*
 * Wraps one ProfileManager.loadProfile call for a given JID and key set as a Callable, so it can
 * be run on an executor or reactive scheduler. A null result or an IOException is rethrown
 * unchecked through RxJava's Exceptions.propagate.
 */
package com.meltarix.portal.mobilemessenger.gateway.messaging;

import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.xmpp.profile.ProfileKey;

import java.io.IOException;
import java.util.concurrent.Callable;

import rx.exceptions.Exceptions;

/**
 * Returns the profile.
 */
public final class FetchProfileCallable implements Callable<Profile> {

    final String jid;
    final ProfileKey[] keys;
    final ProfileManager manager;

    public FetchProfileCallable(ProfileManager manager, String jid, ProfileKey[] keys) {
        this.manager = manager;
        this.jid = jid;
        this.keys = keys;
    }

    @Override
    public final Profile call() throws Exception {
        return fetchProfileOrThrow();
    }

    private Profile fetchProfileOrThrow() {
        try {
            final Profile contact = manager.loadProfile(jid, keys);
            if (contact == null) {
                // loadProfile returns null when the server sends no data; turning that into an
                // exception means call never yields null to its caller.
                throw Exceptions.propagate(new NullPointerException("Profile for " + jid + " is null"));
            }
            return contact;
        } catch (IOException e) {
            throw Exceptions.propagate(e);
        }
    }
}
