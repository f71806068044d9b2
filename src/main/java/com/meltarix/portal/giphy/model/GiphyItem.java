/*
 * Gson-mapped GIF entry from a result list. Its id and set of image renditions are public, while
 * type is private and is used only in equals, hashCode and toString.
 */
package com.meltarix.portal.giphy.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class GiphyItem {
    @SerializedName("type")
    private String type;
    @SerializedName("id")
    public String id;
    @SerializedName("images")
    public GiphyImages images;

    @Override
    final public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof GiphyItem))
            return false;

        // The local variable shadows the class name, so GiphyItem.type below reads the other
        // object's field.
        GiphyItem GiphyItem = (GiphyItem) other;
        if (!Intrinsics.areEqual(type, GiphyItem.type)) return false;
        if (!Intrinsics.areEqual(id, GiphyItem.id)) return false;
        // Compares the nested GiphyImages deeply through its equals.
        if (!Intrinsics.areEqual(images, GiphyItem.images)) return false;

        return true;
    }

    final public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = result * 31 + (id != null ? id.hashCode() : 0);
        result = result * 31 + (images != null ? images.hashCode() : 0);
        return result;
    }

    final public String toString() {
        return "GiphyItem(type=" + type + ", id=" + id + ", images=" + images + ")";
    }

}
