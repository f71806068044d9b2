/*
 * Loads a chat message's image through ChatImageLoader's Picasso, requesting the ORIGINAL type by
 * message id. After Picasso's load completes, it re-reads the file through loadGif so the base
 * class can decode it as an animated GIF. The XFile is the data handed to the callback.
 */
package com.meltarix.portal.mobilemessenger.library.image2;

import android.net.Uri;

import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import java.io.IOException;
import java.io.InputStream;

public final class MessageThumbnailTarget extends AbstractGifTarget {

    private final XFile file;

    public MessageThumbnailTarget(XFile file, ChatImageLoader loader,
                                  LoadCallback<XFile> callback) {
        super(loader, callback);
        this.file = file;
    }

    @Override
    protected Object getData() {
        return file;
    }

    @Override
    public AbstractGifTarget startLoad() {
        Uri uri = ChatImageLoader.buildImageUri(file.getMessageId(), XFile.FileType.ORIGINAL);
        Logger2.debug2(TAG, "Loading thumbnail for chat message: " + uri);
        loader.picasso.load(uri).into(this);
        return this;
    }

    @Override
    protected InputStream openStream() throws IOException {
        return loader.loadGif(file);
    }

    @Override
    protected String getCacheKey() {
        // Falls back to the message id when the file has no file id. For example, a null file id
        // with message id 42 gives "42".
        String id = file.getFileId();
        if (id == null) {
            id = String.valueOf(file.getMessageId());
        }
        return id;
    }
}
