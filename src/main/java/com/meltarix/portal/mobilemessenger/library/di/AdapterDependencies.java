/*
 * Declares a Dagger subcomponent that gives the chat list adapter its shared row state and its
 * per-cell binders, each typed on ChatCellModel. It is created through
 * UiComponent.createComponent, which passes in a ViewHolderModule, so its bindings can come from
 * that module or from the UiComponent graph above it. Callers read two SparseBooleanArray position
 * maps, two Set<Long> id sets and a link preview cache, and pull binder instances by type.
 * @Named("self") and @Named("other") choose between two bindings of the same binder type.
 */
package com.meltarix.portal.mobilemessenger.library.di;

import android.util.SparseBooleanArray;

import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.AuthorAvatarBinder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.ChatHeaderRenderer;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.DateHeaderBinder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.EmojiOnlyRenderer;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.EmotionBubbleBinder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.EncryptionInfoRenderer;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.GifRenderer;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.ImageRenderer;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.LinkPreviewRenderer;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.MessageStateIconBinder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.PicassoThumbnailBinder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.ResendDeleteRenderer;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.StatusTextBinder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.StatusViewBinder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.TextBubbleBinder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.UnreadHeaderBinder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.VideoThumbnailBinder;
import com.meltarix.portal.mobilemessenger.library.injection.ViewHolderModule;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.model.ChatCellModel;
import com.meltarix.portal.ogparser.metadata.OGParseResult;

import java.util.Set;

import javax.inject.Named;

import dagger.Subcomponent;

/**
 * ViewHolderModule or the parent graph must bind every type returned below; a return type with no
 * matching binding stops the Dagger build at compile time.
 */
@Subcomponent(modules = ViewHolderModule.class)
public interface AdapterDependencies {
	@Named("positionsOfSeparators") SparseBooleanArray getSeparatorPositions();

	@Named("positionsOfUnreadMessage") SparseBooleanArray getUnreadPositions();

	AuthorAvatarBinder<ChatCellModel> getSeparatorProvider();

	DateHeaderBinder<ChatCellModel> getDeliveryProvider();

	/**
	 * This method and the "self" variant below are two separate bindings of one generic type.
	 * Removing either qualifier would make an unqualified request that neither binding satisfies.
	 */
	@Named("other") PicassoThumbnailBinder<ChatCellModel> getOtherMessageQueue();

	StatusViewBinder<ChatCellModel> getTimeProvider();

	TextBubbleBinder<ChatCellModel> getReadProvider();

	@Named("self") PicassoThumbnailBinder<ChatCellModel> getSelfMessageQueue();

	UnreadHeaderBinder<ChatCellModel> getAttachmentProvider();

	StatusTextBinder<ChatCellModel> getStatusProvider();

	EmojiOnlyRenderer<ChatCellModel> getVideoBinder();

	@Named("self") VideoThumbnailBinder<ChatCellModel> getSelfSenderProvider();

	@Named("other") VideoThumbnailBinder<ChatCellModel> getOtherSenderProvider();

	@Named("self") ImageRenderer<ChatCellModel> getSelfVideoBinder();

	@Named("other") ImageRenderer<ChatCellModel> getOtherVideoBinder();

	LinkPreviewRenderer<ChatCellModel> getAudioBinder();

	/**
	 * Set<Long> is requested under two names, here and at getExpandedMessageIds. The type argument
	 * is part of the key, so a module that binds a raw Set or a Set<Integer> would not match.
	 */
	@Named("requestingPreviewMetadata") Set<Long> getPreviewRequestIds();

	@Named("self") EmotionBubbleBinder<ChatCellModel> getSelfProvider();

	@Named("other") EmotionBubbleBinder<ChatCellModel> getOtherProvider();

	/**
	 * This request has no qualifier, so the graph may hold only one LongSparseArray<OGParseResult>
	 * binding; a second one would be a duplicate-binding error.
	 */
	androidx.collection.LongSparseArray<OGParseResult> getLinkPreviewCache();

	MessageStateIconBinder<ChatCellModel> getReactionProvider();

	ChatHeaderRenderer<ChatCellModel> getEventBinder();

	ResendDeleteRenderer<ChatCellModel> getTextBinder();

	@Named("expandedMessageIds") Set<Long> getExpandedMessageIds();

	EncryptionInfoRenderer<ChatCellModel> getImageBinder();

	@Named("self") GifRenderer<ChatCellModel> getSelfImageBinder();

	@Named("other") GifRenderer<ChatCellModel> getOtherImageBinder();

}
