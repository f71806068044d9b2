/*
 * Gson-mapped description of one rendition of a GIF, with value equality, hashing and a readable
 * string over all eight fields.
 */
package com.meltarix.portal.giphy.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class GiphyImage {
    /**
     * Only url is public; the other fields are filled by Gson but are read only by equals,
     * hashCode and toString here.
     */
    @SerializedName("url")
    public String url;
    @SerializedName("width")
    private int width;
    @SerializedName("height")
    private int height;
    /**
     * Boxed sizes stay null when the key is absent from the JSON, whereas width and height default
     * to 0.
     */
    @SerializedName("size")
    private Integer size;
    @SerializedName("mp4")
    private String mp4Url;
    @SerializedName("mp4_size")
    private Integer mp4Size;
    @SerializedName("webp")
    private String webpUrl;
    @SerializedName("webp_size")
    private Integer webpSize;



    @Override
    final public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof GiphyImage))
            return false;

        GiphyImage giphyImage = (GiphyImage) other;
        // areEqual is null-safe: two null values compare as equal.
        if (!Intrinsics.areEqual(url, giphyImage.url)) return false;
        if (width != giphyImage.width) return false;
        if (height != giphyImage.height) return false;
        if (!Intrinsics.areEqual(size, giphyImage.size)) return false;
        if (!Intrinsics.areEqual(mp4Url, giphyImage.mp4Url)) return false;
        if (!Intrinsics.areEqual(mp4Size, giphyImage.mp4Size)) return false;
        if (!Intrinsics.areEqual(webpUrl, giphyImage.webpUrl)) return false;
        if (!Intrinsics.areEqual(webpSize, giphyImage.webpSize)) return false;

        return true;
    }

    final public int hashCode() {
        // Each field is folded in with multiplier 31, and int overflow wraps. For example, all
        // references null with width 2 and height 3 gives 65 times 31 to the fifth, which is
        // 1860894815.
        int result = url != null ? url.hashCode() : 0;
        result = result * 31 + width;
        result = result * 31 + height;
        result = result * 31 + (size != null ? size.hashCode() : 0);
        result = result * 31 + (mp4Url != null ? mp4Url.hashCode() : 0);
        result = result * 31 + (mp4Size != null ? mp4Size.hashCode() : 0);
        result = result * 31 + (webpUrl != null ? webpUrl.hashCode() : 0);
        result = result * 31 + (webpSize != null ? webpSize.hashCode() : 0);
        return result;
    }

    final public String toString() {
        return "GiphyImage(url=" + url + ", width=" + width + ", height=" + height + ", size=" + size + ", mp4Url=" + mp4Url + ", mp4Size=" + mp4Size + ", webpUrl=" + webpUrl + ", webpSize=" + webpSize + ")";
    }
}
