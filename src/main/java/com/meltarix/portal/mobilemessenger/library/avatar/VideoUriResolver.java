/*
 * Turns a file or content URI into an open FileDescriptor for the video it names. File URIs use
 * their path directly, and content URIs are looked up through the content resolver for the
 * MediaStore data column holding a file path. The path is then opened with a FileInputStream.
 * Failures are logged and yield null.
 */
package com.meltarix.portal.mobilemessenger.library.avatar;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.inject.Singleton;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import org.apache.commons.io.IOUtils;

@Singleton
public final class VideoUriResolver {

    private static final String TAG = "ad";

    private VideoUriResolver() {
    }

    /**
     * Returns null for any other scheme, for a content URI that does not resolve to a path, or for
     * a file that cannot be opened.
     */
    public static FileDescriptor getFileDescriptor(Context context, Uri uri) {
        String videoPath = null;

        if ("file".equals(uri.getScheme())) {
            videoPath = uri.getPath();
        } else if ("content".equals(uri.getScheme())) {
            videoPath = resolveFilePath(context, uri);
        }

        if (videoPath != null) {
            FileInputStream fis = null;

            try {
                File videoFile = new File(videoPath);
                fis = new FileInputStream(videoFile);

                // The stream stays open: closing it would close the descriptor handed back.
                return fis.getFD();
            } catch (FileNotFoundException fnfe) {
                Logger2.error(TAG, "Failed to open the video file", fnfe);
            } catch (IOException fde) {
                Logger2.error(TAG, "Failed to get file descriptor for video file", fde);
                // Only this path has an open stream, since FileNotFoundException leaves it null,
                // so it is closed before null is returned.
                IOUtils.closeQuietly(fis);
            }

        }

        return null;
    }

    private static String resolveFilePath(Context context, Uri uri) {
        Cursor cur = null;

        try {
            cur = context.getContentResolver()
                    .query(uri, null, null, null, null);

            // A null cursor or an empty result means the URI cannot be resolved to a path.
            if (cur == null || !cur.moveToFirst()) {
                return null;
            }

            // Providers without a DATA column return null instead of failing in getString.
            if (cur.getColumnIndex(MediaStore.Video.Media.DATA) >= 0) {
                return cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DATA));
            }
            return null;
        } catch (SecurityException se) {
            Logger2.error(TAG, "Don't have permission", se);
            return null;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }
}
