/*
 * Top-level Gson-mapped response for both GiphyAPI calls. It holds a public list of GiphyItem
 * entries plus private meta and pagination blocks, which are used only in equals, hashCode and
 * toString.
 */
package com.meltarix.portal.giphy.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class GiphyResult {
    /**
     * Stays null when the response has no data key.
     */
    @SerializedName("data")
    public List<GiphyItem> data;
    @SerializedName("meta")
    private GiphyMeta meta;
    @SerializedName("pagination")
    private GiphyPagination pagination;

    @Override
    final public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof GiphyResult))
            return false;

        GiphyResult giphyResult = (GiphyResult) other;
        // List equality compares items in order through GiphyItem.equals, so the same items in a
        // different order are unequal.
        if (!Intrinsics.areEqual(data, giphyResult.data)) return false;
        if (!Intrinsics.areEqual(meta, giphyResult.meta)) return false;
        if (!Intrinsics.areEqual(pagination, giphyResult.pagination)) return false;

        return true;
    }

    final public int hashCode() {
        int result = data != null ? data.hashCode() : 0;
        result = result * 31 + (meta != null ? meta.hashCode() : 0);
        result = result * 31 + (pagination != null ? pagination.hashCode() : 0);
        return result;
    }

    final public String toString() {
        return "GiphyResult(data=" + data + ", meta=" + meta + ", pagination=" + pagination + ")";
    }
}
