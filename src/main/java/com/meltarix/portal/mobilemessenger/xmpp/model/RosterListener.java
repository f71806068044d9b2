/*
 * Receives the roster contacts for a user jid, plus a separate sync notification.
 */
package com.meltarix.portal.mobilemessenger.xmpp.model;

import java.util.List;

public interface RosterListener {
    void onRosterUpdate(String userJid, List<AccountCredentials> contacts);

    void onSync();
}
