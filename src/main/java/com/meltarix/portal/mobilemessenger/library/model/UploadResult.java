/*
 * Outcome of an upload. The success flag, error and Uri come from the constructor, which sets code
 * to 0 for every instance.
 */
package com.meltarix.portal.mobilemessenger.library.model;

import android.net.Uri;

public class UploadResult {
    public final boolean success;
    public final Uri uri;
    public final int code;
    public final Exception error;

    public UploadResult(boolean success, Exception error, Uri uri) {
        this.success = success;
        this.error = error;
        this.code = 0;
        this.uri = uri;
    }
}
