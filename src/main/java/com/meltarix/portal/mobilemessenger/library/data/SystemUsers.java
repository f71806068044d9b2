package com.meltarix.portal.mobilemessenger.library.data;

import java.util.Objects;

public final class SystemUsers {

    private static final String[] SYSTEM_USER_JIDS = {"1000000000000000001@messenger.example",
            "1000000000000000002@messenger-qa.example"};

    /**
     * The first array entry. Reordering SYSTEM_USER_JIDS changes this value.
     */
    public static final String SYSTEM_USER_JID = SystemUsers.SYSTEM_USER_JIDS[0];

    /** Returns whether the given JID is one of the known system user JIDs. */
    public static final boolean isSystemUser(String jid) {
        for (String systemUserJid : SYSTEM_USER_JIDS) {
            // Exact, case-sensitive match. A null jid returns false.
            if (Objects.equals(jid, systemUserJid)) {
                return true;
            }
        }
        return false;
    }
}
