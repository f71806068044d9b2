/*
 * Adapts one chat list cell to every binder item interface it implements, so a single instance can
 * be handed to the header, image, GIF, link preview, status and other binders. Every value is set
 * once in the constructor and kept in final fields. Message-level getters read through the primary
 * item and its message, while the secondary and tertiary items are only handed back as they are.
 * The chat-level values (jid, name, subtitle, first-message flag, message count) come straight
 * from the constructor arguments.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter.model;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.RealEmotion;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.library.data.ChatMessageItem;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.AuthorAvatarBinder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.ChatHeaderRenderer;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.DateHeaderBinder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.EmotionBubbleBinder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.EncryptionInfoRenderer;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.GifRenderer;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.ImageRenderer;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.LinkPreviewRenderer;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.MessageStateIconBinder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.ResendDeleteRenderer;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.StatusTextBinder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.StatusViewBinder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.TextBubbleBinder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.ThumbnailBinder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.VideoThumbnailBinder;

import java.util.Collections;
import java.util.List;

/**
 * A model for a single chat cell
 **/
public final class ChatCellModel implements
        ResendDeleteRenderer.ResendDeleteItem,
        EncryptionInfoRenderer.EncryptionInfoItem,
        GifRenderer.GifItem,
        ChatHeaderRenderer.ChatHeaderItem,
        ImageRenderer.ImageItem,
        LinkPreviewRenderer.LinkPreviewItem,
        ThumbnailBinder.ThumbnailItem,
        AuthorAvatarBinder.AuthorItem,
        EmotionBubbleBinder.EmotionItem,
        StatusTextBinder.StatusItem,
        MessageStateIconBinder.StateItem,
        StatusViewBinder.MessageStatusItem,
        TextBubbleBinder.TextItem,
        DateHeaderBinder.DateHeaderItem,
        VideoThumbnailBinder.VideoItem {

    /** The item #1 data type of the chat render items */
    private final ChatMessageItem primaryData;
    /** The item #2 data type of the chat render items */
    private final ChatMessageItem secondaryData;
    /** The item #3 data type of the chat render items */
    private final ChatMessageItem tertiaryData;
    /**
     * Adapter position of this cell, readable both as this public field and through getPosition.
     */
    public final int position;
    /**
     * Cell layout type, returned unchanged by getViewType.
     */
    private final int viewType;
    /** The jid of the current chat */
    private final String body;
    /** The title of the current chat */
    private final String chatName;
    /** The subtitle of the current chat */
    private final String subtitle;
    /** Whether this is the first message */
    private final boolean firstMessage;
    /** Total message count */
    private final int messageCount;

    /**
     * Stores the arguments without checks; data1 becomes the primary item that the message getters
     * dereference, so a null data1, or a null message inside it, makes those getters throw
     * NullPointerException on first use. The body argument is what getChatJid later returns.
     */
    public ChatCellModel(final ChatMessageItem data1,
                         final ChatMessageItem data2,
                         final ChatMessageItem data3,
                         final int position,
                         final int viewType,
                         final String body,
                         final String chatName,
                         final String subtitle,
                         final boolean firstMessage,
                         final int messageCount) {
        this.primaryData = data1;
        this.secondaryData = data2;
        this.tertiaryData = data3;
        this.position = position;
        this.viewType = viewType;
        this.body = body;
        this.chatName = chatName;
        this.subtitle = subtitle;
        this.firstMessage = firstMessage;
        this.messageCount = messageCount;
    }

    @Override
    public ChatMessageItem getMessageData() {
        return primaryData;
    }

    @Override
    public ChatMessageItem getSecondaryData() {
        return this.secondaryData;
    }

    @Override
    public ChatMessageItem getTertiaryData() {
        return this.tertiaryData;
    }

    /**
     * Returns the text of the primary item's message, not the body field, which is returned by
     * getChatJid instead.
     */
    @Override
    public String getBody() {
        return primaryData.message.getMessage();
    }

    /**
     * Boxed, so it can be null; GifRenderer skips all GIF setup for a null id.
     */
    @Override
    public Long getMessageId() {
        return primaryData.message.getId();
    }

    @Override
    public ChatMessage.State getState2() {
        return primaryData.message.getState();
    }

    @Override
    public Long getProperTime() {
        return primaryData.message.getProperTime();
    }

    @Override
    public XFile getThumbnailFile() {
        return primaryData.message.getThumbnailFile();
    }

    /**
     * The original file, as opposed to the message's separate thumbnail file above; GifRenderer
     * checks its MIME type before loading anything.
     */
    @Override
    public XFile getFile() {
        return primaryData.message.getOriginalFile();
    }

    /**
     * Hands out a read-only view over the primary item's link list, so binders cannot change it;
     * LinkPreviewRenderer previews only its first entry.
     */
    @Override
    public List<String> getLinks() {
        return Collections.unmodifiableList(Collections.unmodifiableList(primaryData.links));
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public int getViewType() {
        return viewType;
    }

    /**
     * Returns the body field; ChatHeaderRenderer passes it to Chat.isJid to choose between the
     * fixed header and the invitation header.
     */
    @Override
    public String getChatJid() {
        return body;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public String getChatName() {
        return chatName;
    }

    @Override
    public boolean isFirstMessage() {
        return firstMessage;
    }

    /**
     * Read together with isFirstMessage by ChatHeaderRenderer to decide whether the second header
     * line is shown.
     */
    @Override
    public int getMessageCount() {
        return messageCount;
    }

    /**
     * ImageRenderer uses this message to look up the thumbnail file, and ResendDeleteRenderer
     * reads its state.
     */
    @Override
    public ChatMessage getChatMessage() {
        return primaryData.message;
    }

    /**
     * Both the emotion and its text come from the primary item; the text is that item's
     * authorName.
     */
    @Override
    public RealEmotion getEmotion() {
        return primaryData.emotion;
    }

    @Override
    public String getEmotionText() {
        return primaryData.authorName;
    }
}
