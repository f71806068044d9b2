/*
 * Stand-in for the Android support library's ExifInterface (com.android.support:exifinterface
 * 27.x), which Picasso 2.71828 reads a picture file's orientation with and which no reachable
 * registry serves: the two members Picasso calls, handed on to the platform's own
 * android.media.ExifInterface, which does the same work.
 */
package android.support.media;

import java.io.IOException;

public class ExifInterface {
    private final android.media.ExifInterface exif;

    public ExifInterface(String filename) throws IOException {
        exif = new android.media.ExifInterface(filename);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }
}
