/*
 * Serializable record of a media item built from a path alone. The constructor leaves name, uri
 * and mediaType null, and because all fields are final they cannot be filled in later.
 */
package com.meltarix.portal.mobilemessenger.library.model;

import android.net.Uri;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

import java.io.Serializable;

public final class MediaAttachment implements Serializable {

    public final String path;
    public final String name;
    public final Uri uri;
    public final ChatMessage.FileMediaType mediaType;

    public MediaAttachment(String path) {
        this.path = path;
        name = null;
        uri = null;
        mediaType = null;
    }
}
