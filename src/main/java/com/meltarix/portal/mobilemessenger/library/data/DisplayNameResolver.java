package com.meltarix.portal.mobilemessenger.library.data;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.library.R;

import javax.inject.Inject;

/**
 * Resolves a jid to its display text. When no stored name exists it uses the caller's fallback,
 * then the localized unknown label.
 */
public final class DisplayNameResolver {
    private final String unknownLabel;
    private final UserDataStore contactRepository;

    @Inject
    public DisplayNameResolver(Context context, UserDataStore userDataStore) {
        this.unknownLabel = context.getString(R.string.msg_chat_unknown);
        this.contactRepository = userDataStore;
    }

    public final String getName(String jid) {
        return getName(jid, null);
    }

    /**
     * Known accounts try the profile nickname first, and the default account then gets the fixed
     * "CHARLIE". Other jids use the stored nickname. Both paths end in fallbackName when nothing
     * is found.
     */
    public final String getName(String jid, String fallback) {
        if (SystemUsers.isSystemUser(jid)) {
            String profileNickname = this.contactRepository.getUserName(jid);
            if (profileNickname != null) {
                return profileNickname;
            }
            if (SystemUsers.SYSTEM_USER_JID.equals(jid)) {
                return "CHARLIE";
            }
            return fallbackName(fallback);
        }
        String userNickname = this.contactRepository.getUserNickname(jid);
        return userNickname != null ? userNickname : fallbackName(fallback);
    }

    private String fallbackName(String name) {
        return name != null ? name : this.unknownLabel;
    }
}
