/*
 * Serializable record of a file's id, name and MIME type. The only constructor sets those three
 * and leaves caption, uri and mediaType null, and because every field is final they stay null for
 * the object's life.
 */
package com.meltarix.portal.mobilemessenger.library.model;

import android.net.Uri;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

import java.io.Serializable;

public final class FileAttachment implements Serializable {

    public final long id;
    public final String name;
    public final Uri uri;
    public final String mimeType;
    public final String caption;
    public final ChatMessage.FileMediaType mediaType;

    public FileAttachment(long id, String name, String mimeType) {
        this.id = id;
        this.name = name;
        this.mimeType = mimeType;
        caption = null;
        uri = null;
        mediaType = null;
    }
}
