/*
 * Bundles the GIF downloader and the cache manager so that an injector can supply both through one
 * constructor.
 */
package com.meltarix.portal.mobilemessenger.library.image2;

import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;

import javax.inject.Inject;

public final class ImageDependencies {
    public final GifDownloader downloader;
    public final CacheManager dataSource;

    @Inject
    public ImageDependencies(GifDownloader downloader, CacheManager dataSource) {
        this.downloader = downloader;
        this.dataSource = dataSource;
    }
}
