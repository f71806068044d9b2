/*
 * Loads an animated GIF by URL: startLoad hands the URL to the loader's Picasso with this object
 * as target, and the parent AbstractGifTarget takes it from there. The URL serves as both cache
 * key and data, and openStream reads the GIF back from the loader's cache by that URL. An empty
 * URL skips Picasso and only updates the callback's watcher.
 */
package com.meltarix.portal.mobilemessenger.library.image2;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import java.io.InputStream;

public final class GifRequest extends AbstractGifTarget {
    final String url;

    public static GifRequest create(String url, ChatImageLoader loader, LoadCallback<String> callback) {
        return new GifRequest(url, loader, callback);
    }

    private GifRequest(String url, ChatImageLoader loader, LoadCallback<String> callback) {
        super(loader, callback);
        this.url = url;
    }

    @Override
    protected InputStream openStream() {
        InputStream db = loader.getCachedGif(url);
        // A cache miss throws instead of returning null.
        if (db == null) {
            throw new IllegalStateException("Can't load gif from cache");
        }
        return db;
    }

    @Override
    protected String getCacheKey() {
        return url;
    }

    @Override
    protected Object getData() {
        return url;
    }

    @Override
    public AbstractGifTarget startLoad() {
        Logger2.debug2(TAG, "Loading gif from url: " + url);
        if (url.isEmpty()) {
            callback.updateWatcher();
            return this;
        }
        loader.picasso.load(url).into(this);
        return this;
    }
}
