/*
 * Builds chat header texts, a name plus an optional status line, from chat JIDs, presence updates
 * and typing indications. Every path resolves the name through getDisplayName, which sends system
 * users to the name resolver and everyone else to the chat gateway, falling back to a localized
 * unknown-chat string read once at construction. Status lines come from localized resources, from
 * the date formatter for last-seen times, or from the profile nickname. describeChat wraps the
 * synchronous describeChatSync in a Single so the lookups run only when subscribed.
 */
package com.meltarix.portal.mobilemessenger.library.chat;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.data.BuddyPresence;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.data.TypingIndication;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.avatar.DateFormatter;
import com.meltarix.portal.mobilemessenger.library.data.ChatTitle;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.data.SystemUsers;

import javax.inject.Inject;

import rx.Single;

/**
 * Default implementation of {@link ChatDisplayProvider} which uses android specific fields for texts.
 */
public final class AndroidChatDisplayProvider implements ChatDisplayProvider {

    Context context;
    private final UserDataStore profileStore;
    private final ChatGateway contactStore;
    private final DisplayNameResolver jidFormatter;
    DateFormatter timeFormatter;

    private final String unknownChatName;

    @Inject
    public AndroidChatDisplayProvider(final Context context,
                                      final UserDataStore profileStore,
                                      final ChatGateway contactStore,
                                      final DisplayNameResolver jidFormatter,
                                      final DateFormatter timeFormatter) {
        this.context = context;
        this.profileStore = profileStore;
        this.contactStore = contactStore;
        this.jidFormatter = jidFormatter;
        this.timeFormatter = timeFormatter;
        // Resolved once here, so each lookup without a usable name reuses this text instead of
        // reading resources again.
        this.unknownChatName = context.getString(R.string.msg_chat_unknown);
    }

    private ChatTitle loadChatItem(final String chatJid) throws Exception {
        return describeChatSync(chatJid);
    }

    @Override
    public final Single<ChatTitle> describeChat(final String chatJid) {
        // fromCallable defers the store lookups until subscription and delivers any exception they
        // throw as an error of the Single.
        return Single.fromCallable(() -> loadChatItem(chatJid));
    }

    @Override
    public final ChatTitle describePresence(final BuddyPresence presence) {
        final String name = getDisplayName(presence.getJuid());

        final String status;
        // Online shows a fixed string; offline shows the last-online template, a single space,
        // then the offline time formatted by the date formatter with its flag set to true.
        if (presence.getStatus().equals(BuddyPresence.Status.PRESENCE_ONLINE)) {
            status = context.getString(R.string.msg_chat_status_online);
        } else if (presence.getStatus().equals(BuddyPresence.Status.PRESENCE_OFFLINE)) {
            final String templateOfflineText = context.getString(R.string.msg_chat_status_last_online);
            final String lastSeen = timeFormatter.format(presence.getOfflineTime(), true);
            status = templateOfflineText + " " + lastSeen;
        } else {
            // Any other status is rejected, so callers must pass only online or offline presences.
            throw new IllegalArgumentException("Buddy presence should not be forbidden to load title");
        }

        return new ChatTitle(name, status);
    }

    @Override
    public final ChatTitle describeTyping(final TypingIndication indication) {
        final String name = getDisplayName(indication.getChat());

        final String status;
        if (indication.getType().equals(TypingIndication.Indication.COMPOSING)) {
            status = context.getString(R.string.msg_chat_status_typing);
        } else {
            // Only COMPOSING has a title here; callers must handle other indications such as
            // PAUSED themselves.
            throw new IllegalArgumentException("Typing indication should be COMPOSING");
        }

        return new ChatTitle(name, status);
    }

    @Override
    public final ChatTitle describeChatSync(final String chatJid) {
        // System users get a title built from the resolver's name alone; other chats get the
        // display name plus the profile nickname as status, or an empty status when the profile or
        // its nickname is missing.
        if (SystemUsers.isSystemUser(chatJid)) {
            final String name = jidFormatter.getName(chatJid, null);
            return new ChatTitle(name);
        } else {
            final String name = getDisplayName(chatJid);
            final Profile profile = profileStore.findProfile(chatJid);
            final String status = profile != null && profile.getNickname() != null ? profile.getNickname() : "";
            return new ChatTitle(name, status);
        }
    }

    @Override
    public final String getDisplayName(final String juid) {
        final String name;
        if (SystemUsers.isSystemUser(juid)) {
            name = jidFormatter.getName(juid, null);
        } else {
            // A null result or the literal "UNKNOWN_USER" value counts as having no name.
            final String chatName = contactStore.getLastMessageText(juid);
            if (chatName != null && !"UNKNOWN_USER".equals(chatName)) {
                name = chatName;
            } else {
                // Without a known name the generic unknown chat name is used
                name = unknownChatName;
            }
        }

        return name;
    }

}
