/*
 * Streams presence updates for a single buddy identified by its JID.
 */
package com.meltarix.portal.mobilemessenger.library.chat;

import com.meltarix.portal.mobilemessenger.data.BuddyPresence;

import rx.Observable;

public interface BuddyPresenceSource {

    Observable<BuddyPresence> observeBuddyPresence(String jid);
}
