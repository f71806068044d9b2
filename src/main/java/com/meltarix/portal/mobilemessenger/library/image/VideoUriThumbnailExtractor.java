/*
 * Handles URIs whose content is a GIF. The thumbnail is the frame the GifDrawable currently holds,
 * saved as an encrypted JPEG. The original is the unchanged content stream encrypted into the
 * cache directory and labelled image/gif.
 */
package com.meltarix.portal.mobilemessenger.library.image;

import android.content.Context;
import android.net.Uri;

import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.data.XFile.FileType;
import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

public final class VideoUriThumbnailExtractor extends ThumbnailExtractor {
    private Context context;

    public VideoUriThumbnailExtractor(Context context, CryptoHelper cryptoHelper, CacheManager cacheManager) {
        super(cryptoHelper, cacheManager);
        this.context = context;
    }

    @Override
    public final XFile extractThumbnail(Uri uri) throws IOException, GeneralSecurityException {
        // The GifDrawable constructor decodes the source, so a decode failure throws here, before
        // any file is created.
        pl.droidsonroids.gif.GifDrawable gifDrawable = new pl.droidsonroids.gif.GifDrawable(this.context.getContentResolver(), uri);
        XFile file;
        try {
            file = saveBitmapAsFile(FileType.THUMBNAIL, gifDrawable.getCurrentFrame());
        } finally {
            // recycle runs in finally, so the decoded frame memory is released even when saving
            // fails.
            gifDrawable.recycle();
        }
        file.setMimeType("image/jpeg");
        return file;
    }

    @Override
    public final XFile extractOriginal(Uri uri) throws IOException, GeneralSecurityException {
        InputStream openInputStream = this.context.getContentResolver().openInputStream(uri);
        XFile encryptToFile = encryptToFile(this.storage.getCacheDirectory(), openInputStream, FileType.ORIGINAL, null);
        encryptToFile.setMimeType("image/gif");
        return encryptToFile;
    }
}
