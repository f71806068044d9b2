package com.meltarix.portal.mobilemessenger.gateway.room;

import com.meltarix.portal.mobilemessenger.gateway.history.HistoryListener;
import com.meltarix.portal.mobilemessenger.xmpp.model.StanzaFilter2;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Room operations plus incoming group stanzas (accept) and history sync (onSyncComplete). In
 * RoomManagerImpl, updateRoomName returns the room JID and renameRoom sends the same request but
 * discards that JID. getMembers may be served from a per-room cache that is dropped whenever a
 * room's dirty flag is set. Each member change is sent to the server first. The cache is updated
 * only if the server call returns without an exception.
 */
public interface RoomManager extends HistoryListener, StanzaFilter2 {

    /**
     * Changes the name of the room.
     *  @param chatId room ID
     * @param roomName new name of the room
     */
    String updateRoomName(@Nonnull String chatId, @Nullable String roomName) throws IOException;

    /**
     * Retrieves current room name.
     *
     * @param chatId room ID
     * @return current name of the room
     */
    @Nullable
    String getRoomName(@Nonnull String chatId) throws IOException;

    /**
     * Changes the name of the room.
     *
     * @param chatId room ID
     * @param roomName new name of the room
     */
    void renameRoom(@Nonnull String chatId, @Nullable String roomName) throws IOException;

    /**
     * Adds another group of members to the room.
     *
     * @param chatId      room ID
     * @param memberNames group of  user identifiers
     */
    void addMembers(@Nonnull String chatId, @Nonnull List<String> memberNames) throws IOException;

    /**
     * Tells whether specified user is member of the specified room.
     *
     * @param chatId   room ID
     * @param memberName user identifier
     * @return true if  user is member of the room, otherwise - false
     */
    boolean isMember(@Nonnull String chatId, @Nonnull String memberName) throws IOException;

    /**
     * Get all users in specified room.
     *
     * @param chatId group name
     * @return all users in specified room.
     */
    List<String> getMembers(@Nonnull String chatId) throws IOException;

    /**
     * Removes another group of members from the room.
     *
     * @param chatId      room ID
     * @param memberNames group of  user identifiers
     */
    void removeMembers(@Nonnull String chatId, @Nonnull List<String> memberNames) throws IOException;

    /**
     * Leave group.
     *
     * @param chatId group name
     */
    void leaveRoom(@Nonnull String chatId) throws IOException;

    /**
     * Updates stored room's data in case, if the room data is "dirty".
     *
     * @param chatId id of the room as {@link com.meltarix.portal.mobilemessenger.data.Chat#getName()}
     */
    void refreshDirtyRoom(@Nonnull String chatId);

    /**
     * Retrieve all room members except yourself.
     *
     * @param chatId group name
     * @return list of JIDs of all chat members except yourself
     */
    List<String> getOtherMembers(String chatId) throws IOException;
}
