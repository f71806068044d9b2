/*
 * Wraps a Chat for display in a chat list that is diffed and sorted. It carries the UI extras
 * stored alongside the chat. Identity for diffing is the chat id, and sort order is by last
 * message time, newest first. equals and hashCode compare the displayed fields so the differ can
 * spot changed content. A deleted item is equal to any item with the same id, so a deletion
 * matches the row it replaces.
 */
package com.meltarix.portal.mobilemessenger.library.data;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.library.ui.misc.DiffingListUpdater;
import com.meltarix.portal.mobilemessenger.library.ui.misc.SortedIndexList;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ChatListItem implements DiffingListUpdater.Identifiable<ChatListItem>, SortedIndexList.Pinnable, Comparable<ChatListItem> {

    /** Orders chats by last message time, newest first. */
    public static final Comparator<Chat> NEWEST_FIRST = (chat, chat1) -> compareByLastMessageTime(chat, chat1);

    /**
     * Compared in equals and hashCode, so changing it marks the row as changed.
     */
    public int unreadCount;

    public boolean trustedUser;

    public boolean profileActive;

    public List<ChatMessage> lastMessages;

    public String image;

    public ChatTitle title;

    public final Chat chat;

    /**
     * Created empty in the constructor and not compared in equals.
     */
    public Map<String, String> extras;

    @Override
    public final boolean isSameItem(ChatListItem o) {
        // Ids are compared with ==, which works because getId is compared as a primitive; equals
        // also relies on that.
        return chat.getId() == o.chat.getId();
    }

    @Override
    public final int compareTo(ChatListItem o) {
        return NEWEST_FIRST.compare(chat, o.chat);
    }

    private static int compareByLastMessageTime(Chat chat, Chat chat1) {
        // The operands are swapped so larger timestamps sort first. A chat at 200 against one at
        // 100 gives 100.compareTo(200) = -1, so the 200 chat comes first.
        return Long.valueOf(chat1.getLastMessageTimestamp()).compareTo(Long.valueOf(chat.getLastMessageTimestamp()));
    }

    public static ChatListItem of(Chat chat) {
        return new ChatListItem(chat);
    }

    /**
     * Builds a placeholder that holds only the id and the deleted flag, enough for the id and
     * deletion checks in isSameItem and equals.
     */
    public static ChatListItem forDeletedChat(long chatId) {
        Chat chat = new Chat(chatId);
        chat.setDeleted(true);
        return new ChatListItem(chat);
    }

    private ChatListItem(Chat chat) {
        // The title is taken from the given chat before the copy is made.
        title = new ChatTitle(chat.getTitle());
        // A full copy keeps later changes to the caller's Chat from altering this item's state or
        // its equality.
        this.chat = chat.fullCopy();
        extras = new HashMap<>();
    }

    public final String getTitle() {
        // A null title, which only outside code can set, falls back to the chat's own title.
        if (title == null) {
            return chat.getTitle();
        }
        return title.title;
    }

    public final ChatMessage getLastMessage() {
        if (!lastMessages.isEmpty()) {
            // The first element is taken as the last message, so the list is expected to be in
            // newest-first order.
            return lastMessages.get(0);
        }
        return null;
    }

    public final List<ChatMessage> getLastMessages() {
        if (lastMessages != null) {
            // A read-only view is returned, and null is replaced by an empty list, so equals,
            // hashCode and toString never see null here.
            return Collections.unmodifiableList(lastMessages);
        }
        return Collections.emptyList();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            ChatListItem other = (ChatListItem) o;
            // When either side is deleted and the ids match, all other fields are ignored.
            if (chat.getId() == other.chat.getId() && (other.chat.isDeleted() || chat.isDeleted())) {
                return true;
            }
            if (chat.getId() != other.chat.getId()) {
                return false;
            }
            if (chat.getName() != null ? !chat.getName().equals(other.chat.getName()) : other.chat.getName() != null) {
                return false;
            }
            if (chat.getType() != null ? !chat.getType().equals(other.chat.getType()) : other.chat.getType() != null) {
                return false;
            }
            if (getTitle() != null ? !getTitle().equals(other.getTitle()) : other.getTitle() != null) {
                return false;
            }
            if (unreadCount != other.unreadCount) {
                return false;
            }
            if (image != null ? !image.equals(other.image) : other.image != null) {
                return false;
            }
            if (chat.getMuteUntilTime() != other.chat.getMuteUntilTime()) {
                return false;
            }
            if (trustedUser != other.trustedUser) {
                return false;
            }
            if (profileActive != other.profileActive) {
                return false;
            }
            if (getLastMessages() != null ? !getLastMessages().equals(other.getLastMessages())
                    : other.getLastMessages() != null) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Combines the same fields as equals with a factor of 31; the deleted flag is not hashed.
        return ((((((((Long.valueOf(chat.getId()).hashCode() * 31
                + (chat.getName() != null ? chat.getName().hashCode() : 0))
                * 31 + (chat.getType() != null ? chat.getType().hashCode() : 0)) * 31
                + (getTitle() != null ? getTitle().hashCode() : 0))
                * 31 + (image != null ? image.hashCode() : 0)) * 31 + Integer.valueOf(unreadCount).hashCode()) * 31
                + Long.valueOf(chat.getMuteUntilTime()).hashCode()) * 31 + Boolean.valueOf(trustedUser).hashCode()) * 31
                + Boolean.valueOf(profileActive).hashCode()) * 31
                + (getLastMessages() != null ? getLastMessages().hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Prints only the size of the last messages, not their content.
        return "ChatListItem{id=" + chat.getId() + ", chatId=" + chat.getName() + ", chat type=" + chat.getType()
                + ", image=" + image + ", chat title='" + chat.getTitle() + "', chat unread messages count="
                + unreadCount + ", chat mute until time=" + chat.getMuteUntilTime() + ", is chat with trusted user="
                + trustedUser + ", is user profile active=" + profileActive + ", last messages size="
                + getLastMessages().size() + ", isDeleted=" + chat.isDeleted() + "}";
    }

    @Override
    public final boolean isDeleted() {
        return chat.isDeleted();
    }
}
