/*
 * Gson-mapped status block of a response, holding an int status and a message, with value equality
 * and hashing.
 */
package com.meltarix.portal.giphy.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class GiphyMeta {
    @SerializedName("status")
    private int status;
    @SerializedName("msg")
    private String msg;

    @Override
    final public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof GiphyMeta))
            return false;

        GiphyMeta giphyMeta = (GiphyMeta) other;
        if (status != giphyMeta.status) return false;
        if (!Intrinsics.areEqual(msg, giphyMeta.msg)) return false;

        return true;
    }

    final public int hashCode() {
        // The hash starts from the status itself, e.g. status 200 with a null msg hashes to 6200.
        int result = status;
        result = result * 31 + (msg != null ? msg.hashCode() : 0);
        return result;
    }

    final public String toString() {
        // The msg field is printed under the label message.
        return "GiphyMeta(status=" + status + ", message=" + msg + ")";
    }
}
