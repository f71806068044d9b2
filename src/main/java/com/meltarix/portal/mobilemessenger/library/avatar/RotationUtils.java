package com.meltarix.portal.mobilemessenger.library.avatar;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads how far an image is rotated from the orientation tag of its EXIF data.
 */
public final class RotationUtils {

    private RotationUtils() {
    }

    /**
     * Returns 0, 90, 180 or 270; 0 when the image has no orientation tag or can't be opened.
     */
    public static int getRotationDegrees(Context context, Uri uri) throws IOException {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                return 0;
            }
            switch (new ExifInterface(inputStream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        }
    }
}
