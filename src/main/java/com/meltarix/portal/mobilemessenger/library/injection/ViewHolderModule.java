/*
 * Provides the binders and state used to render chat message cells, each binder in two variants
 * qualified @Named("self") and @Named("other"). The static methods build a new binder on every
 * call, and the two variants differ only in the side flag given to BitmapUtils and
 * BubbleBackgroundDrawer (true for self, false for other) and in the placeholder drawable. The
 * instance methods expose state created once in the constructor. viewRef, ogCache and loadedIds
 * are returned directly through sibling factories, so everything injected from one module instance
 * shares those same mutable objects.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.Module;
import dagger.Provides;

import android.content.Context;
import android.util.SparseBooleanArray;

import com.squareup.picasso.Picasso;
import com.meltarix.portal.emojify.EmojiDetector;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.manager.ConnectionManager;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatMessageAdapter.ChatAdapterListener;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.EmotionBubbleBinder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.GifRenderer;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.ImageRenderer;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.MessageAlphaHelper;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.PicassoThumbnailBinder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.VideoThumbnailBinder;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.model.ChatCellModel;
import com.meltarix.portal.mobilemessenger.library.ui.misc.BubbleBackgroundDrawer;
import com.meltarix.portal.mobilemessenger.library.ui.misc.ContainerScrollingManager;
import com.meltarix.portal.mobilemessenger.library.avatar.BitmapUtils;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;
import com.meltarix.portal.ogparser.metadata.OGParseResult;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Named;

@Module
public final class ViewHolderModule {
    /**
     * Held weakly so the module does not keep the listener alive. Binders that receive it must
     * expect get to return null once the listener has been collected.
     */
    final WeakReference<ChatAdapterListener> viewRef;
    final androidx.collection.LongSparseArray<OGParseResult> ogCache;
    final Set<Long> pendingIds;
    final SparseBooleanArray selectedFlags;
    final SparseBooleanArray expandedFlags;
    /**
     * Bound under the name expandedMessageIds and returned as is through LoadedIdsFactory.
     */
    final Set<Long> loadedIds;

    /**
     * All caches and flag arrays start empty. State lasts as long as this module instance, so
     * fresh state needs a fresh module.
     */
    public ViewHolderModule(WeakReference<ChatAdapterListener> viewRef) {
        this.viewRef = viewRef;
        this.ogCache = new androidx.collection.LongSparseArray<>();
        this.pendingIds = new HashSet<>();
        this.selectedFlags = new SparseBooleanArray();
        this.expandedFlags = new SparseBooleanArray();
        this.loadedIds = new HashSet<>();
    }

    /**
     * Gets two separate BubbleBackgroundDrawer objects built with identical arguments, so they are
     * independent instances and not one shared drawer. The true flag passed to both drawers and to
     * the transformation is what separates this from provideOtherThumbnailLoader.
     */
    @Named("self")
    @Provides
    static EmotionBubbleBinder<ChatCellModel> provideSelfThumbnailLoader(
            Context context,
            EmojiDetector detector,
            ChatImageLoader loader,
            MessageAlphaHelper alphaHelper,
            ContainerScrollingManager containerScrolling) {

        return new EmotionBubbleBinder<>(
                detector,
                loader,
                alphaHelper,
                BitmapUtils.emotionBubbleTransformation(context, true),
                new BubbleBackgroundDrawer(context, true),
                new BubbleBackgroundDrawer(context, true),
                containerScrolling);
    }

    /**
     * Unlike the image and video binders, this one takes no listener reference. It pairs
     * placeholder_self with the true-side file-message transformation.
     */
    @Named("self")
    @Provides
    static PicassoThumbnailBinder<ChatCellModel> provideSelfLoaderThumbnail(
            Context context,
            Picasso picasso,
            MessageAlphaHelper alphaHelper) {

        return new PicassoThumbnailBinder<>(
                picasso,
                alphaHelper,
                AppResources.DrawableRes.placeholder_self,
                BitmapUtils.fileMessageImageTransformation(context, true));
    }

    /**
     * Gets the module's weak listener reference in addition to the inputs the thumbnail binder
     * receives.
     */
    @Named("self")
    @Provides
    static ImageRenderer<ChatCellModel> provideSelfAvatarLoader(
            Context context,
            WeakReference<ChatAdapterListener> viewRef,
            Picasso picasso,
            MessageAlphaHelper alphaHelper) {

        return new ImageRenderer<>(
                viewRef,
                picasso,
                alphaHelper,
                AppResources.DrawableRes.placeholder_self,
                BitmapUtils.fileMessageImageTransformation(context, true));
    }

    /**
     * Takes the same inputs as provideSelfAvatarLoader in a different order. Dagger matches
     * parameters by type, so the order has no effect.
     */
    @Named("self")
    @Provides
    static VideoThumbnailBinder<ChatCellModel> provideSelfBadgeLoader(
            WeakReference<ChatAdapterListener> viewRef,
            MessageAlphaHelper alphaHelper,
            Picasso picasso,
            Context context) {

        return new VideoThumbnailBinder<>(
                viewRef,
                alphaHelper,
                picasso,
                AppResources.DrawableRes.placeholder_self,
                BitmapUtils.fileMessageImageTransformation(context, true));
    }

    /**
     * The only self binder whose transformation has no side flag, since identityTransformation is
     * passed. Only the placeholder tells it apart from provideOtherItemBinder.
     */
    @Named("self")
    @Provides
    static GifRenderer<ChatCellModel> provideSelfItemBinder(
            ChatImageLoader loader,
            MediaMimeTypes types,
            ConnectionManager manager,
            ContainerScrollingManager containerScrolling,
            MessageAlphaHelper helper) {

        return new GifRenderer<>(
                loader,
                types,
                manager,
                containerScrolling,
                helper,
                AppResources.DrawableRes.placeholder_self,
                BitmapUtils.identityTransformation());
    }

    /**
     * Mirrors provideSelfThumbnailLoader, with false in all three flag positions.
     */
    @Named("other")
    @Provides
    static EmotionBubbleBinder<ChatCellModel> provideOtherThumbnailLoader(
            Context context,
            EmojiDetector detector,
            ChatImageLoader loader,
            MessageAlphaHelper alphaHelper,
            ContainerScrollingManager containerScrolling) {

        return new EmotionBubbleBinder<>(
                detector,
                loader,
                alphaHelper,
                BitmapUtils.emotionBubbleTransformation(context, false),
                new BubbleBackgroundDrawer(context, false),
                new BubbleBackgroundDrawer(context, false),
                containerScrolling);
    }

    /**
     * Uses placeholder_partner and the false-side transformation.
     */
    @Named("other")
    @Provides
    static PicassoThumbnailBinder<ChatCellModel> provideOtherLoaderThumbnail(
            Context context,
            Picasso picasso,
            MessageAlphaHelper alphaHelper) {

        return new PicassoThumbnailBinder<>(
                picasso,
                alphaHelper,
                AppResources.DrawableRes.placeholder_partner,
                BitmapUtils.fileMessageImageTransformation(context, false));
    }

    /**
     * The parameter is named target here, but it is filled from the same WeakReference binding as
     * in the self variant.
     */
    @Named("other")
    @Provides
    static ImageRenderer<ChatCellModel> provideOtherAvatarLoader(
            Context context,
            WeakReference<ChatAdapterListener> target,
            Picasso picasso,
            MessageAlphaHelper alphaHelper) {

        return new ImageRenderer<>(
                target,
                picasso,
                alphaHelper,
                AppResources.DrawableRes.placeholder_partner,
                BitmapUtils.fileMessageImageTransformation(context, false));
    }

    @Named("other")
    @Provides
    static VideoThumbnailBinder<ChatCellModel> provideOtherBadgeLoader(
            WeakReference<ChatAdapterListener> ref,
            MessageAlphaHelper alphaHelper,
            Picasso picasso,
            Context context) {

        return new VideoThumbnailBinder<>(
                ref,
                alphaHelper,
                picasso,
                AppResources.DrawableRes.placeholder_partner,
                BitmapUtils.fileMessageImageTransformation(context, false));
    }

    /**
     * Identical to provideSelfItemBinder except for placeholder_partner.
     */
    @Named("other")
    @Provides
    static GifRenderer<ChatCellModel> provideOtherItemBinder(
            ChatImageLoader loader,
            MediaMimeTypes types,
            ConnectionManager manager,
            ContainerScrollingManager containerScrolling,
            MessageAlphaHelper helper) {

        return new GifRenderer<>(
                loader,
                types,
                manager,
                containerScrolling,
                helper,
                AppResources.DrawableRes.placeholder_partner,
                BitmapUtils.identityTransformation());
    }

    /**
     * Instance method because it reads this module's field; each call returns the same reference
     * object.
     */
    @Provides
    WeakReference<ChatAdapterListener> provideViewRef() {
        return ViewRefFactory.getViewRef(this);
    }

    /**
     * Returns the shared ogCache, so entries one consumer adds are visible to every other consumer
     * injected from this module.
     */
    @Provides
    androidx.collection.LongSparseArray<OGParseResult> provideOgCache() {
        return OgCacheFactory.getOgCache(this);
    }

    /**
     * Delegates to SelectedIdsFactory.create with this module instead of reading a field here.
     */
    @Provides
    @Named("requestingPreviewMetadata")
    Set<Long> providePendingIds() {
        return SelectedIdsFactory.create(this);
    }

    /**
     * The expandedMessageIds binding is backed by the loadedIds field.
     */
    @Provides
    @Named("expandedMessageIds")
    Set<Long> provideLoadedIds() {
        return LoadedIdsFactory.getLoadedIds(this);
    }

    /**
     * Delegates to SelectionArrayFactory.create. Consumers must inject with the
     * positionsOfSeparators qualifier, because this module has no binding for an unqualified
     * SparseBooleanArray.
     */
    @Provides
    @Named("positionsOfSeparators")
    SparseBooleanArray provideSelectedFlags() {
        return SelectionArrayFactory.create(this);
    }

    /**
     * Comes from SecondarySelectionArrayFactory.create and is told apart from the separator array
     * only by its qualifier.
     */
    @Provides
    @Named("positionsOfUnreadMessage")
    SparseBooleanArray provideExpandedFlags() {
        return SecondarySelectionArrayFactory.create(this);
    }
}
