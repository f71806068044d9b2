/*
 * Holds one GIF result: an id and three URLs for static preview, animated preview and original. It
 * can be sent through an Android Parcel. The constructor requires non-null values, and equals and
 * hashCode use all four strings without null checks.
 */
package com.meltarix.portal.mobilemessenger.library.data;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.Nonnull;

public class GiphyItem implements Parcelable {

    /**
     * Android uses this to rebuild items and arrays from a Parcel.
     */
    public static final Parcelable.Creator<GiphyItem> CREATOR = new Parcelable.Creator<GiphyItem>() {
        @Override
        public final GiphyItem[] newArray(int size) {
            return new GiphyItem[size];
        }

        @Override
        public final GiphyItem createFromParcel(Parcel parcel) {
            return new GiphyItem(parcel);
        }
    };

    public final String id;

    public final String staticPreviewGifUrl;

    public final String previewGifUrl;

    public final String originalGifUrl;

    public GiphyItem(@Nonnull String id, @Nonnull String staticPreviewGifUrl, @Nonnull String previewGifUrl,
            @Nonnull String originalGifUrl) {
        this.id = id;
        this.staticPreviewGifUrl = staticPreviewGifUrl;
        this.previewGifUrl = previewGifUrl;
        this.originalGifUrl = originalGifUrl;
    }

    /**
     * Reads the strings in the same order writeToParcel writes them: id, static preview, preview,
     * original. Any change must be made in both places.
     */
    GiphyItem(Parcel parcel) {
        id = parcel.readString();
        staticPreviewGifUrl = parcel.readString();
        previewGifUrl = parcel.readString();
        originalGifUrl = parcel.readString();
    }

    @Override
    public boolean equals(Object o) {
        // Uses instanceof, so subclasses can compare equal to a GiphyItem with the same strings.
        if (!(o instanceof GiphyItem)) {
            return false;
        }
        GiphyItem other = (GiphyItem) o;
        return id.equals(other.id) && staticPreviewGifUrl.equals(other.staticPreviewGifUrl)
                && previewGifUrl.equals(other.previewGifUrl) && originalGifUrl.equals(other.originalGifUrl);
    }

    @Override
    public int hashCode() {
        // Combines all four strings with a factor of 31, matching the fields compared in equals.
        return ((id.hashCode() * 31 + staticPreviewGifUrl.hashCode()) * 31 + previewGifUrl.hashCode()) * 31
                + originalGifUrl.hashCode();
    }

    @Override
    public String toString() {
        return "Giphy item with id: " + id + ", static preview url: " + staticPreviewGifUrl + ", preview url: "
                + previewGifUrl + ", original url: " + originalGifUrl;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(staticPreviewGifUrl);
        parcel.writeString(previewGifUrl);
        parcel.writeString(originalGifUrl);
    }

    @Override
    public int describeContents() {
        // No special contents such as file descriptors are reported.
        return 0;
    }
}
