/*
 * Keeps locally stored group rooms in step with the server. Incoming group stanzas become chat
 * messages and are saved, and room status stanzas also update the stored title, the participant
 * count and a per-room member cache. Membership calls go to MucRoomClient first and then patch
 * memberCache. getMembers serves from that cache and falls back to the server, loading unknown
 * profiles on the way. A room whose status changes while isDeliverable() is true is only marked
 * dirty and loses its cache entry. refreshDirtyRoom and onSyncComplete later re-read its members
 * and title through syncRoom.
 */
package com.meltarix.portal.mobilemessenger.gateway.room;

import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.messaging.ProfileManager;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatMessageEvent;
import com.meltarix.portal.mobilemessenger.xmpp.MessageParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public final class RoomManagerImpl implements RoomManager {

    private static final String LOG_TAG = "RoomsManagerImpl";

    /** Connector to XMPP MUC API. */
    private final MucRoomClient mucClient;

    /** Prettifies room status messages before saving them. */
    private final RoomMessageFormatter formatter;


    /** Local storage for room properties like participants and room title. */
    private final ChatGateway chatStore;

    /** Local storage for messages in the room. */
    private final ChatMessageStore messageStore;


    /** Local storage for user profiles of room participants. */
    private final UserDataStore profileStore;
    /** Provides public keys of room participants. */
    private final KeyblockManager rosterManager;
    /** Loads profiles of participants that are not stored locally. */
    private final ProfileManager participantLoader;

    /** Your JID. */
    private final String ownJid;

    /**
     * Cached member names per room.
     */
    private final Map<String, Set<String>> memberCache;

    public RoomManagerImpl(final MucRoomClient mucClient,
                           final RoomMessageFormatter formatter,
                           final ChatGateway chatStore,
                           final ChatMessageStore messageStore,
                           final UserDataStore profileStore,
                           final KeyblockManager rosterManager,
                           final ProfileManager participantLoader,
                           final String ownJid) {
        this.mucClient = mucClient;
        this.formatter = formatter;
        this.chatStore = chatStore;
        this.messageStore = messageStore;
        this.profileStore = profileStore;
        this.rosterManager = rosterManager;
        this.participantLoader = participantLoader;
        this.ownJid = ownJid;
        // The map is concurrent, but each room's LinkedHashSet is guarded by synchronizing on the
        // set itself, as getMembers and updateMemberCache both do.
        memberCache = new ConcurrentHashMap<>();
    }

    /**
     * Reacts to group messages and stores them into the local storage.
     *
     * @param messageEvent message event to react on
     * @return If stanza is accepted, then {@code true}, otherwise {@code false}.
     */
    @Override
    public boolean accept(final ChatMessageEvent messageEvent) {
        final Stanza stanza = (Stanza) messageEvent.stanza;
        ChatMessage message;

        // Non-group events and stanzas that are not a Message are rejected with false before any
        // parsing.
        if (!messageEvent.group || !(stanza instanceof Message)) {
            return false;
        }

        switch (messageEvent.messageType) {
            case TEXT:
            case FILE:
                message = toChatMessage((Message) messageEvent.stanza);

                // When isDeliverable() is true, a message whose archive id is already stored is
                // skipped, so the same archived message is stored only once. When it is false, no
                // duplicate check is made here.
                if (messageEvent.isDeliverable() && this.messageStore.findByRemoteId(message.getArchiveId()) != null) {
                    Logger2.debug2(LOG_TAG, "Ignoring already existing message from history: " + message.getArchiveId());
                    //ignore existing messages from history
                } else {
                    Logger2.debug2(LOG_TAG, "Received group message: " + message);
                    boolean hasBeenStored = storeMessage(message);
                    if (hasBeenStored && !messageEvent.isDeliverable()) {
                        mucClient.ensureConnected();
                    }

                }
                break;

            case ROOM_AFFILIATION:
            case ROOM_CONFIG:

                message = toChatMessage((Message) stanza);
                // For these types the parser is expected to return a RoomStatusMessage. Any other
                // class is only logged, and the event still returns true.
                if (message instanceof RoomStatusMessage) {
                    final RoomStatusMessage statusMessage = (RoomStatusMessage) message;
                    final boolean isLatestHistoryMessage = messageEvent.isDeliverable();
                    Logger2.debug2(LOG_TAG, "received status message: " + statusMessage +
                                          ", from history: " + isLatestHistoryMessage);

                    // A name change takes priority: when roomName is set, the affiliation map is
                    // ignored for both the message text and the refresh below.
                    if (statusMessage.roomName != null) {
                        statusMessage.setMessage(formatter.formatRoomName(statusMessage.roomName));
                    } else if (!statusMessage.affiliationChanges.isEmpty()) {
                        // Missing profiles are fetched first. A failed fetch is only logged, and
                        // the message is still formatted and stored.
                        ensureContactsLoaded(statusMessage.affiliationChanges.keySet());

                        statusMessage.setMessage(formatter.formatAffiliationChanges(
                                Collections.unmodifiableMap(statusMessage.affiliationChanges)));
                        addNewMembersToRoster(statusMessage.affiliationChanges);
                    }
                    // Holds saveMessage's result, which decides whether a deliverable event marks
                    // the room dirty.
                    boolean isMarkedUnread = storeMessage(statusMessage);

                    // An event that is not deliverable refreshes the room from the server at once.
                    // A deliverable one only flags the room dirty, so syncRoom re-reads it later.
                    if (!isLatestHistoryMessage) {
                        try {
                            Chat chat = refreshRoomInfo(statusMessage.getParsedGroupJid());

                            if (statusMessage.roomName != null) {
                                chat.setTitle(statusMessage.roomName);
                            } else if (!statusMessage.affiliationChanges.isEmpty()) {
                                // The cache is patched before the count is read. For a room that
                                // was already cached, getMembers below then returns the patched
                                // set without a server call.
                                updateMemberCache(chat.getName(), statusMessage.affiliationChanges);

                                chat.setNumOfParticipants(getMembers(chat.getName()).size());

                                // If the own JID is marked MEMBER_LEFT, the title is left as is;
                                // the cache and count are still updated.
                                boolean chatIsDeleted = statusMessage.affiliationChanges.get(ownJid) == RoomStatusMessage.AffiliationChange.MEMBER_LEFT;
                                if (!chatIsDeleted) {
                                    chat.setTitle(resolveRoomTitle(chat.getName()));
                                }
                            }
                            // Saves the title and count set above, even if refreshRoomInfo already
                            // saved the chat. An IOException skips this save and is only logged.
                            this.chatStore.saveChat(chat);
                        } catch (IOException ioe) {
                            Logger2.error(LOG_TAG, ioe.getLocalizedMessage(), ioe);
                        }
                    } else if (isMarkedUnread) {
                        // markRoomDirty also drops the cached members, so the next getMembers call
                        // for this room goes to the server.
                        markRoomDirty(loadRoom(statusMessage.getParsedGroupJid()), true);
                    }
                } else {
                    Logger2.debug2(LOG_TAG, "Unexpected class for " + message);
                }

                break;

            default:
                return false;

        }
        return true;
    }

    private ChatMessage toChatMessage(final Message stanza) {
        return MessageParser.toGroupChatMessage(stanza, this.rosterManager);
    }

    /**
     * Binds the message to the local room for its group JID, creating the room if needed. Status
     * messages keep their parsed state, and all others are set to DELIVERED. Returns saveMessage's
     * result unchanged.
     */
    private boolean storeMessage(ChatMessage message) {
        final Chat room = loadRoom(message.getParsedGroupJid());
        message.setChatId(room.getId());
        if (!ChatMessage.Type.ROOM_STATUS.equals(message.getType())) {
            message.setState(ChatMessage.State.DELIVERED);
        }
        return this.messageStore.saveMessage(message);
    }

    private Chat loadRoom(String roomJid) {
        // Passing the GROUP type string means an unknown room JID yields a new group chat entry
        // instead of null.
        Chat chat = this.chatStore.getOrCreateChat(roomJid, ChatMessage.ChatType.GROUP.getString(), true);
        Logger2.debug2(LOG_TAG, "Loaded room for JID <" + roomJid + ">: " + chat);
        return chat;
    }

    /**
     * Fetches only affiliates without a stored profile. Each failure is logged and the loop goes
     * on with the next JID.
     */
    private void ensureContactsLoaded(final Iterable<String> affiliateJids) {
        for (String affiliateJid : affiliateJids) {
            if (this.profileStore.findProfile(affiliateJid) == null) {
                try {
                    this.participantLoader.loadProfile(affiliateJid);
                } catch (IOException e) {
                    Logger2.error(LOG_TAG, e.getLocalizedMessage(), e);
                }
            }
        }
    }

    /**
     * Only MEMBER_ADDED entries trigger a public-key lookup, and the key returned is not used
     * here.
     */
    private void addNewMembersToRoster(final Map<String, RoomStatusMessage.AffiliationChange> affiliationChanges) {
        for (Map.Entry<String, RoomStatusMessage.AffiliationChange> entry : affiliationChanges.entrySet()) {
            if (entry.getValue() == RoomStatusMessage.AffiliationChange.MEMBER_ADDED) {
                String jid = entry.getKey();
                this.rosterManager.getCurrentPublicKey(jid, false);
            }
        }
    }

    private Chat refreshRoomInfo(String roomJid) throws IOException {
        Chat chat = loadRoom(roomJid);
        boolean needsSave = false;

        // The server queries run while holding the manager's own monitor, so rooms with missing
        // data are resolved one at a time. The save happens after the lock is released.
        synchronized (this) {

            String oldRoomTitle = chat.getTitle();
            // A title counts as missing when it is null, empty or the literal "UNKNOWN_USER".
            if (oldRoomTitle == null || "".equals(oldRoomTitle) || "UNKNOWN_USER".equals(oldRoomTitle)) {
                Logger2.debug2(LOG_TAG, "no room title for room " + roomJid + ", querying it now");

                chat.setTitle(resolveRoomTitle(chat.getName()));
                Logger2.debug2(LOG_TAG, "retrieved room title, it is <" + chat.getTitle() + ">");

                needsSave = true;
            }

            int numOfParticipants = chat.getNumOfParticipants();
            // A stored count of zero or less triggers a member query.
            if (!(numOfParticipants > 0)) {
                Logger2.debug2(LOG_TAG, "no participants info for room " + roomJid + ", querying it now");

                chat.setNumOfParticipants(getMembers(chat.getName()).size());
                Logger2.debug2(LOG_TAG, "retrieved room participants, total <" + chat.getNumOfParticipants() + ">");

                needsSave = true;
            }
        }

        if (needsSave) {
            this.chatStore.saveChat(chat);
        }
        return chat;
    }

    /**
     * Sets the dirty flag of the room to the desired value and drops its cached members.
     *
     * @param room Room, that needs to be marked to be dirty or not.
     * @param isDirty dirty flag value.
     */
    private void markRoomDirty(final Chat room, boolean isDirty) {
        // Dropping the entry makes the next getMembers call for this room read from the server,
        // whether the flag is being set or cleared.
        memberCache.remove(room.getName());
        room.setDirty(isDirty);
        this.chatStore.saveChat(room);
    }

    /**
     * With no cache entry, the full member list is fetched through getMembers and the changes are
     * not applied on top of it. With an entry, MEMBER_ADDED adds a name, MEMBER_LEFT removes it
     * and OWNER_CHANGED is ignored. For example, {a, b} with {c: MEMBER_ADDED, a: MEMBER_LEFT}
     * becomes {b, c}.
     */
    private void updateMemberCache(String roomId, Map<String, RoomStatusMessage.AffiliationChange> affiliationChanges) throws IOException {
        Set<String> memberLogins = this.memberCache.get(roomId);
        if (memberLogins == null) {
            // On a miss, getMembers has already cached its own set, and this put replaces it with
            // another set holding the same names.
            memberLogins = new LinkedHashSet<>(getMembers(roomId));
            this.memberCache.put(roomId, memberLogins);
        } else {
            // Locks on the set itself, the same monitor getMembers holds while copying it.
            synchronized (memberLogins) {
                for (String memberName : affiliationChanges.keySet()) {
                    if (affiliationChanges.get(memberName) == RoomStatusMessage.AffiliationChange.MEMBER_ADDED) {
                        memberLogins.add(memberName);
                    } else if (affiliationChanges.get(memberName) == RoomStatusMessage.AffiliationChange.MEMBER_LEFT) {
                        memberLogins.remove(memberName);
                    }
                }
            }
        }
    }

    /**
     * The server-side room name is used when it is non-empty. Only a null or empty name falls back
     * to a title built from the member list.
     */
    private String resolveRoomTitle(String roomJid) throws IOException {
        final String title = getRoomName(roomJid);
        if (title == null || title.equals("")) {
            return this.formatter.formatTitle(getMembers(roomJid));
        } else {
            return title;
        }
    }

    @Override
    public String updateRoomName(@Nonnull final String chatId, @Nullable final String roomName) throws IOException {
        return this.mucClient.updateRoomName(chatId, roomName);
    }

    @Nullable
    @Override
    public String getRoomName(@Nonnull final String chatId) throws IOException {
        return this.mucClient.getRoomName(chatId);
    }

    @Override
    public void renameRoom(@Nonnull final String chatId, @Nullable final String roomName) throws IOException {
        // The room JID returned by updateRoomName is discarded.
        this.mucClient.updateRoomName(chatId, roomName);
    }

    @Override
    public void addMembers(@Nonnull final String chatId, @Nonnull final List<String> memberNames) throws IOException {
        // The server call comes first, so if it throws, the cache is left unchanged. Each name is
        // then recorded as MEMBER_ADDED, and duplicate names collapse into one map entry.
        this.mucClient.addMembers(chatId, memberNames);

        Map<String, RoomStatusMessage.AffiliationChange> changed = new HashMap<>();
        for (String memberName : memberNames) {
            changed.put(memberName, RoomStatusMessage.AffiliationChange.MEMBER_ADDED);
        }
        updateMemberCache(chatId, changed);
    }

    @Override
    public boolean isMember(@Nonnull final String chatId, @Nonnull final String memberName) throws IOException {
        return getMembers(chatId).contains(memberName);
    }

    @Override
    public List<String> getMembers(@Nonnull final String chatId) throws IOException {
        // On a miss, the members are fetched, missing profiles are loaded and a copy is cached,
        // and the server's list itself is returned. On a hit, a copy is taken under the set's
        // lock. Either way callers can change the result without touching the cache.
        final Set<String> cached = this.memberCache.get(chatId);
        if (cached == null) {
            List<String> members = this.mucClient.getMembers(chatId);
            ensureContactsLoaded(members);
            this.memberCache.put(chatId, new LinkedHashSet<>(members));
            return members;
        } else {
            synchronized (cached) {
                return new ArrayList<>(cached);
            }
        }
    }

    @Override
    public void removeMembers(@Nonnull final String chatId, @Nonnull final List<String> memberNames) throws IOException {
        // Same order as addMembers: the server call first, then each name is recorded in the cache
        // as MEMBER_LEFT.
        this.mucClient.removeMembers(chatId, memberNames);

        Map<String, RoomStatusMessage.AffiliationChange> changed = new HashMap<>();
        for (String memberName : memberNames) {
            changed.put(memberName, RoomStatusMessage.AffiliationChange.MEMBER_LEFT);
        }
        updateMemberCache(chatId, changed);
    }

    @Override
    public void leaveRoom(@Nonnull final String chatId) throws IOException {
        // Unlike removeMembers, leaving does not update memberCache.
        this.mucClient.leaveRoom(chatId);
    }

    /**
     * Updates the count, fetches each participant's key and sets the title, then clears the dirty
     * flag and saves. An IOException from the member or title query is logged and the room is not
     * saved, so it stays dirty. An empty member list keeps the old title.
     */
    private void syncRoom(final Chat room) {
        try {
            final List<String> members = getMembers(room.getName());
            room.setNumOfParticipants(members.size());
            for (String member : members) {
                this.rosterManager.getCurrentPublicKey(member, false);
            }
            final boolean isNotEmptyMembers = !members.isEmpty();

            if (isNotEmptyMembers) {
                room.setTitle(resolveRoomTitle(room.getName()));
            }
            markRoomDirty(room, false);
        } catch (IOException e) {
            Logger2.warn(LOG_TAG, "Failed to update room " + room, e);
        }
    }

    @Override
    public void refreshDirtyRoom(@Nonnull String chatId) {
        final Chat room = this.chatStore.findChat(chatId);
        // Only a stored room whose dirty flag is Boolean.TRUE is synced; a missing room or a null
        // flag is skipped.
        if (room != null && room.getDirty() != null && room.getDirty()) {
            syncRoom(room);
        }
    }

    @Override
    public List<String> getOtherMembers(@Nonnull final String chatId) throws IOException {
        List<String> members = getMembers(chatId);
        members.remove(ownJid);
        return members;
    }

    /**
     * Synchronizes every room provided by the chat store.
     */
    @Override
    public void onSyncComplete() {
        Logger2.verbose2(LOG_TAG, "Ready to update dirty rooms");
        // syncRoom runs for every chat whether or not its dirty flag is set. Each sync ends by
        // dropping that room's cached members.
        for (final Chat room : this.chatStore.getAllChats()) {
            Logger2.verbose2(LOG_TAG, "Room " + room.getName() + " is dirty, updating");
            syncRoom(room);
        }
    }
}
