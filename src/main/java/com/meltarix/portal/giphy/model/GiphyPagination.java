/*
 * Gson-mapped paging block of a response, holding total_count, count and offset as ints, compared
 * and hashed by value.
 */
package com.meltarix.portal.giphy.model;

import com.google.gson.annotations.SerializedName;

public final class GiphyPagination {
    @SerializedName("total_count")
    private int totalCount;
    @SerializedName("count")
    private int count;
    @SerializedName("offset")
    private int offset;

    @Override
    final public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof GiphyPagination))
            return false;

        // All three ints default to 0 when absent, so an empty block equals a fresh instance and
        // hashes to 0.
        GiphyPagination giphyPagination = (GiphyPagination) other;
        if (totalCount != giphyPagination.totalCount) return false;
        if (count != giphyPagination.count) return false;
        if (offset != giphyPagination.offset) return false;

        return true;
    }

    final public int hashCode() {
        // Example: totalCount 100, count 25 and offset 50 give (100*31+25)*31+50 = 96925.
        int result = totalCount;
        result = result * 31 + count;
        result = result * 31 + offset;
        return result;
    }

    final public String toString() {
        return "GiphyPagination(totalCount=" + totalCount + ", count=" + count + ", offset=" + offset + ")";
    }
}
