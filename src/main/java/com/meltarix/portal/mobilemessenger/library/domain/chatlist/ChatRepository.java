/*
 * Declares the chat list data contract as Rx types: paged and single chat lookups, a stream of
 * refreshed list items, leaving a chat, a status check and a deleted flag.
 */
package com.meltarix.portal.mobilemessenger.library.domain.chatlist;

import com.meltarix.portal.mobilemessenger.library.data.ChatListItem;

import java.util.List;

import rx.Completable;
import rx.Observable;
import rx.Single;

public interface ChatRepository {
    Completable leaveChat(String chatName, String chatType);

    Single<List<ChatListItem>> getChats(int page);

    Single<ChatListItem> getChat(long chatId);

    Observable<ChatListItem> observeChatUpdates();

    Single<Boolean> isConnected();

    void setChatDeleted(String chatName, boolean isDeleted);
}
