/*
 * Contributes four ThumbnailExtractor bindings to a Dagger map keyed by MIME type string, so a
 * consumer injecting that map can choose an extractor by media type. The two image keys share one
 * construction path over the loader's picasso field. The mp4 key gets a video extractor fed an
 * EventBus, and the gif key gets a video-URI extractor that needs no image loader. The same static
 * methods are also called directly by the per-key factory classes in this package.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;
import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.library.image.ImageThumbnailExtractor;
import com.meltarix.portal.mobilemessenger.library.image.ThumbnailExtractor;
import com.meltarix.portal.mobilemessenger.library.image.VideoThumbnailExtractor;
import com.meltarix.portal.mobilemessenger.library.image.VideoUriThumbnailExtractor;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;
import org.greenrobot.eventbus.EventBus;

import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

/**
 * Static builders for the ThumbnailExtractor variants, one per MIME type of the upload service's
 * map. Each call returns a new extractor.
 */
@Module
public final class ImageCacheModule {

    /**
     * The jpeg and png bindings build identical ImageThumbnailExtractor objects; only the map key
     * differs.
     */
    @Provides
    @IntoMap
    @StringKey("image/jpeg")
    static ThumbnailExtractor createSettingsCache(final Context context, final CryptoHelper crypto, final CacheManager manager, final ChatImageLoader loader) {
        return new ImageThumbnailExtractor(context, crypto, manager, loader.picasso);
    }

    @Provides
    @IntoMap
    @StringKey("image/png")
    static ThumbnailExtractor createFileCache(final Context context, final CryptoHelper crypto, final CacheManager manager, final ChatImageLoader loader) {
        return new ImageThumbnailExtractor(context, crypto, manager, loader.picasso);
    }

    /**
     * This is the only binding here that takes the EventBus.
     */
    @Provides
    @IntoMap
    @StringKey("video/mp4")
    static ThumbnailExtractor createEventCache(final Context context, final CryptoHelper crypto, final CacheManager manager, final EventBus bus) {
        return new VideoThumbnailExtractor(context, crypto, manager, bus);
    }

    /**
     * A gif maps to VideoUriThumbnailExtractor, not to the image extractor used for jpeg and png.
     */
    @Provides
    @IntoMap
    @StringKey("image/gif")
    static ThumbnailExtractor createBasicCache(final Context context, final CryptoHelper crypto, final CacheManager manager) {
        return new VideoUriThumbnailExtractor(context, crypto, manager);
    }
}
