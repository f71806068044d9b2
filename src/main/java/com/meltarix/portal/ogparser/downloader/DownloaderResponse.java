/*
 * Holds the result of one download: the URL reached, its content type and the open body stream.
 * Equality and hashing are value-style and cover all three fields.
 */
package com.meltarix.portal.ogparser.downloader;

import kotlin.jvm.internal.Intrinsics;

import java.io.InputStream;

public final class DownloaderResponse {

    public String toString() {
        return "DownloaderResponse(finalUrl="
                + this.finalUrl
                + ", contentType="
                + this.contentType
                + ", stream="
                + this.stream
                + ")";
    }

    /**
     * Combines the three field hashes as (url * 31 + type) * 31 + stream, using 0 for any null
     * field; with all three fields null the result is 0.
     */
    public int hashCode() {
        String text = this.finalUrl;
        int urlHash = text != null ? text.hashCode() : 0;
        text = this.contentType;
        int typeHash = text != null ? text.hashCode() : 0;
        InputStream input = this.stream;
        return ((urlHash * 31 + typeHash) * 31 + (input != null ? input.hashCode() : 0));
    }

    /**
     * Equal when other is this same object, or a DownloaderResponse whose three fields are each
     * equal by Intrinsics.areEqual, which treats two nulls as equal.
     */
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof DownloaderResponse) {
                DownloaderResponse response = (DownloaderResponse) other;
                if (Intrinsics.areEqual(this.finalUrl, response.finalUrl)
                        && Intrinsics.areEqual(this.contentType, response.contentType)
                        && Intrinsics.areEqual(this.stream, response.stream)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public DownloaderResponse(
            String finalUrl,
            String contentType,
            InputStream stream) {
        super();
        this.finalUrl = finalUrl;
        this.contentType = contentType;
        this.stream = stream;
    }

    public final String finalUrl;
    public final String contentType;
    /**
     * The stream is handed over open; this class never reads from it or closes it.
     */
    public final InputStream stream;
}
