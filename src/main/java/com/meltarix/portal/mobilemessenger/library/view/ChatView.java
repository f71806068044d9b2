/*
 * Methods the chat presenter calls on the conversation screen: message-list changes (add, update,
 * render a full list, mark deleted, remove by id), header and group-membership state, media and
 * input controls, and error reports. Messages arrive as ChatMessageItem objects except where only
 * an id is given; getHostContext is the one query, and every other method returns void.
 */
package com.meltarix.portal.mobilemessenger.library.view;

import android.content.Context;
import android.net.Uri;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.meltarix.portal.mobilemessenger.data.RealEmotion;
import com.meltarix.portal.mobilemessenger.library.data.ChatListItem;
import com.meltarix.portal.mobilemessenger.library.data.ChatMessageItem;
import com.meltarix.portal.mobilemessenger.library.data.ChatTitle;
import com.meltarix.portal.mobilemessenger.library.model.MessageException;
import com.meltarix.portal.ogparser.metadata.OGParseResult;

import java.util.List;

/**
 * The conversation screen as ChatPresenter drives it (ChatFragment).
 */
public interface ChatView extends MvpView {

    Context getHostContext();

    void onMessageError(MessageException error);

    void addMessage(ChatMessageItem message);

    void updateMessage(ChatMessageItem message);

    void markMessageDeleted(ChatMessageItem item);

    void showRealEmotions(List<RealEmotion> realEmotions);

    void setVoiceRecognitionSupported(boolean supported);

    void onTakeImageDisabled();

    void onTakeVideoDisabled();

    void showChatTitle(ChatTitle chatTitle);

    /**
     * Link preview metadata comes keyed by message id, so the view has to find the matching
     * message itself.
     */
    void onParseResult(long messageId, OGParseResult ogParseResult);

    void renderMessages(List<ChatMessageItem> messages);

    void showError(int code);

    void showGroupMembership(boolean isGroupMember);

    void onGroupMembershipError(Throwable error);

    void showChatItem(ChatListItem item);

    void sendGifFromUri(Uri uri);

    void setMessageText(String text);

    void onBlockedChanged(boolean isBlocked);

    void showVideoActivity(long msgId);

    void removeMessageById(long id);

    void onNewMessageAdded();
}
