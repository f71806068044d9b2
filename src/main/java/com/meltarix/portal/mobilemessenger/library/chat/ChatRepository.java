/*
 * Declares the chat data operations callers use: reactive streams of chats, message lists (the
 * first count items or an offset and limit page), single items, change updates, attachments and
 * link previews. One-shot lookups such as drafts and avatar URIs return Singles, and writes such
 * as saving drafts or messages and deleting chats return Completables that carry no value.
 * ChatUpdate pairs a message item with the kind of change reported for it.
 */
package com.meltarix.portal.mobilemessenger.library.chat;

import android.net.Uri;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.MessageDraft;
import com.meltarix.portal.mobilemessenger.data.RealEmotion;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.data.MessageChangeNotifier;
import com.meltarix.portal.mobilemessenger.library.data.ChatMessageItem;
import com.meltarix.portal.ogparser.metadata.OGParseResult;

import java.util.List;

import rx.Completable;
import rx.Observable;
import rx.Single;

/**
 * Access to chats, their messages and related data.
 */
public interface ChatRepository {

    boolean isSyncEnabled();

    Observable<RealEmotion> observeEmotions();

    Observable<Chat> observeChat(long chatId);

    Observable<Chat> observeChatByJid(String jid);

    Observable<List<ChatMessageItem>> observeChatItems(long chatId, int count);

    Observable<List<ChatMessageItem>> observeChatItemsPage(long chatId, int offset, int limit);

    Observable<ChatMessageItem> observeChatItem(final long chatId, final long messageId);

    Observable<ChatUpdate> observeChatUpdates();

    Observable<List<XFile>> observeAttachments(long chatId);

    Observable<Boolean> deleteMessage(final long messageId);

    Observable<OGParseResult> observeLinkPreview(final String previewURL);

    Single<MessageDraft> getDraft(long chatId);

    Single<Uri> loadAvatarUri(String chatJid);

    Completable saveDraft(long chatId, String text);

    Completable deleteChat(String chatJid);

    Completable saveChatMessage(String jid, ChatMessage chatMessage);

    /**
     * Emitted by observeChatUpdates; holds the changed item and its change kind in final public
     * fields.
     */
    final class ChatUpdate {

        public final ChatMessageItem item;
        public final MessageChangeNotifier.MessageChange event;

        public ChatUpdate(final ChatMessageItem item, final MessageChangeNotifier.MessageChange event) {
            this.item = item;
            this.event = event;
        }

    }

}
