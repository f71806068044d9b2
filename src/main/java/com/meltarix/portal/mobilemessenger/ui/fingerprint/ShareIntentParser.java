/*
 * Inspects ACTION_SEND and ACTION_SEND_MULTIPLE intents to classify what is being shared and to
 * collect the streamed URIs whose MIME type starts with a given prefix. getAttachmentCount,
 * getUris and getThumbnailUris all go through filterByMime and matchesMime, which resolve a URI's
 * type either from its file extension or from the ContentResolver. getUris keeps image URIs,
 * getThumbnailUris keeps video URIs, and getFileName returns the intent's EXTRA_TEXT string.
 */
package com.meltarix.portal.mobilemessenger.ui.fingerprint;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.meltarix.portal.mobilemessenger.library.ui.misc.IntentUriResolver;

import java.util.ArrayList;
import java.util.List;

public final class ShareIntentParser implements IntentUriResolver {

    // Returns 0 if unsupported, 1 for plain text, 2 for images, 3 for videos, 4 for images mixed with videos.
    @Override
    public int getAttachmentCount(Intent intent, Context context) {
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // check if the type is correct and action is send (single or multiple)
            String type = intent.getType();
            if (type == null) {
                return 0;
            }

            if ("text/plain".equals(type)) {
                return 1;
            } else if (type.startsWith("image/")) {
                return 2;
            } else if (type.startsWith("video/")) {
                return 3;
            } else if (type.startsWith("*/*")) {
                // if either images or videos are sent then return the corresponding type

                ArrayList<Uri> attached = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                Uri single = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // A single EXTRA_STREAM URI replaces any list read above, so the mixed check then
                // looks only at that one URI.
                if (single != null) {
                    attached = new ArrayList<>();
                    attached.add(single);
                }
                if (attached != null && attached.size() > 0) {
                    ContentResolver contentResolver = context.getContentResolver();
                    List<Uri> images = filterByMime(attached, contentResolver, "image/");
                    List<Uri> videos = filterByMime(attached, contentResolver, "video/");

                    // For example, one image/jpeg URI plus one video/mp4 URI fill both lists and
                    // give 4; streams that are neither image nor video leave both lists empty and
                    // fall through to 0.
                    if (images.size() > 0 && videos.size() > 0) {
                        return 4;
                    }
                    if (images.size() > 0) {
                        return 2;
                    }
                    if (videos.size() > 0) {
                        return 3;
                    }
                }
            }
        }

        return 0;
    }

    @Override
    public String getFileName(Intent intent) {
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Override
    public Uri[] getUris(Intent callerIntent, Context context) {
        return collectUris(callerIntent, context, "image/");
    }

    @Override
    public Uri[] getThumbnailUris(Intent callerIntent, Context context) {
        return collectUris(callerIntent, context, "video/");
    }

    private static Uri[] collectUris(Intent intent, Context context, String filter) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        List<Uri> uriList = new ArrayList<>();

        // As in getAttachmentCount, a single EXTRA_STREAM URI takes precedence over the list form;
        // when nothing matches, the result is an empty array, not null.
        if (uri != null) {
            if (matchesMime(cr, uri, filter)) {
                uriList.add(uri);
            }
        } else {
            ArrayList<Uri> attached = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (attached != null) {
                List<Uri> images = filterByMime(attached, cr, filter);
                if (images.size() > 0) {
                    uriList.addAll(images);
                }
            }
        }

        return uriList.toArray(new Uri[uriList.size()]);

    }

    private static List<Uri> filterByMime(List<Uri> attached, ContentResolver cr, String filter) {
        List<Uri> images = new ArrayList<>();

        for (Uri imageUri : attached) {
            if (matchesMime(cr, imageUri, filter)) {
                images.add(imageUri);
            }
        }

        return images;
    }

    private static boolean matchesMime(ContentResolver cr, Uri attached, String filter) {
        String actualMimeType;
        if ("file".equals(attached.getScheme())) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(attached.toString());
            if (extension != null) {
                actualMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            } else {
                actualMimeType = null;
            }
        } else {
            actualMimeType = cr.getType(attached);
        }
        // A type that cannot be resolved (null) matches no prefix.
        return !(actualMimeType == null || !actualMimeType.startsWith(filter));
    }
}
