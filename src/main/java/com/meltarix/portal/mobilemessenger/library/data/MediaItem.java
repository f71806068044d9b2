package com.meltarix.portal.mobilemessenger.library.data;

import android.net.Uri;

/**
 * A picture or video from the device's media store, as the media picker lists it.
 */
public final class MediaItem {
    public final long id;
    public final Uri uri;
    public final String mimeType;

    public MediaItem(final long id, final Uri uri, final String mimeType) {
        this.id = id;
        this.uri = uri;
        this.mimeType = mimeType;
    }
}
