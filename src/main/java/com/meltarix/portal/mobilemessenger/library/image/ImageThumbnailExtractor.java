/*
 * Turns an image URI into an encrypted JPEG XFile in the cache directory, using Picasso to scale
 * it down and the base class to encrypt it. Thumbnails fit within 500 by 500 pixels and originals
 * within 1334 by 1334. Both go through the same scaling path. If decoding runs out of memory, that
 * path instead encrypts the unscaled source bytes.
 */
package com.meltarix.portal.mobilemessenger.library.image;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.data.XFile.FileType;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

public final class ImageThumbnailExtractor extends ThumbnailExtractor {
    private Context context;
    private Picasso picasso;

    public ImageThumbnailExtractor(Context context, CryptoHelper cryptoHelper, CacheManager cacheManager, Picasso picasso) {
        super(cryptoHelper, cacheManager);
        this.context = context;
        this.picasso = picasso;
    }

    @Override
    public final XFile extractThumbnail(Uri uri) throws IOException, GeneralSecurityException {
        return extractScaled(uri, FileType.THUMBNAIL, 500);
    }

    @Override
    public final XFile extractOriginal(Uri uri) throws IOException, GeneralSecurityException {
        return extractScaled(uri, FileType.ORIGINAL, 1334);
    }

    private XFile extractScaled(Uri uri, FileType fileType, int size) throws GeneralSecurityException, IOException {
        if (size <= 0) {
            throw new IllegalArgumentException("Illegal size: " + size);
        }
        XFile saveBitmapAsFile;
        try {
            // only scale the image down, never up
            RequestCreator requestCreator = this.picasso.load(uri).resize(size, size).centerInside().onlyScaleDown();
            // get() decodes synchronously on the calling thread; centerInside keeps the aspect
            // ratio, so a 4000 by 3000 image with size 500 becomes 500 by 375, while a 300 by 200
            // image stays unchanged.
            saveBitmapAsFile = saveBitmapAsFile(fileType, requestCreator.get());
        } catch (OutOfMemoryError e) {
            Logger2.warn("ImageInfoExtractor", "OutOfMemoryError when rotating image. Using original size as a fallback");
            // The fallback streams the content as stored, with no resize; encryptToFile closes
            // this stream when it finishes.
            InputStream openInputStream = this.context.getContentResolver().openInputStream(uri);
            saveBitmapAsFile = encryptToFile(this.storage.getCacheDirectory(), openInputStream, fileType, null);
        }
        saveBitmapAsFile.setMimeType("image/jpeg");
        return saveBitmapAsFile;
    }
}
