/*
 * Supplies what ImageRequestHandler needs from the message store: a message's files, its sender,
 * and streams for content URIs.
 */
package com.meltarix.portal.mobilemessenger.library.image2;

import android.net.Uri;

import com.meltarix.portal.mobilemessenger.data.XFile;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import rx.Single;

public interface MessageDataSource {
    InputStream openInputStream2(Uri uri) throws FileNotFoundException;
    Single<List<XFile>> loadMessageFiles(long messageId);
    Single<String> loadSender(long messageId);
}
