/*
 * Gson-mapped set of renditions of one GIF, with one GiphyImage per size-variant key in the JSON.
 * fixedHeightStill, fixedHeightDownsampled, fixedHeightSmall, fixedHeightSmallStill and original
 * are public. The rest are private and, within this class, are read only by equals, hashCode and
 * toString. Equality and hashing defer to GiphyImage for each field, so two sets are equal only
 * when every rendition matches field by field.
 */
package com.meltarix.portal.giphy.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class GiphyImages {
    /**
     * Any key missing from the response leaves its field null.
     */
    @SerializedName("fixed_height")
    private GiphyImage fixedHeight;
    @SerializedName("fixed_height_still")
    public GiphyImage fixedHeightStill;
    @SerializedName("fixed_height_downsampled")
    public GiphyImage fixedHeightDownsampled;
    @SerializedName("fixed_width")
    private GiphyImage fixedWidth;
    @SerializedName("fixed_width_still")
    private GiphyImage fixedWidthStill;
    @SerializedName("fixed_width_downsampled")
    private GiphyImage fixedWidthDownsampled;
    @SerializedName("fixed_height_small")
    public GiphyImage fixedHeightSmall;
    @SerializedName("fixed_height_small_still")
    public GiphyImage fixedHeightSmallStill;
    @SerializedName("fixed_width_small")
    private GiphyImage fixedWidthSmall;
    @SerializedName("fixed_width_small_still")
    private GiphyImage fixedWidthSmallStill;
    @SerializedName("downsized")
    private GiphyImage downsized;
    @SerializedName("downsized_still")
    private GiphyImage downsizedStill;
    @SerializedName("downsized_large")
    private GiphyImage downsizedLarge;
    /**
     * Gson fills the private and public fields alike.
     */
    @SerializedName("original")
    public GiphyImage original;
    @SerializedName("original_still")
    private GiphyImage originalStill;

    @Override
    final public boolean equals(Object other) {
        // Identity short-circuits the fifteen field comparisons.
        if (this == other)
            return true;

        // instanceof also rejects null, so equals(null) returns false.
        if (!(other instanceof GiphyImages))
            return false;

        // The local variable shares the class name. In expressions like GiphyImages.fixedHeight,
        // Java resolves the name to this variable, so each check reads the other object's field.
        GiphyImages GiphyImages = (GiphyImages) other;
        // Each check defers to GiphyImage.equals through the null-safe areEqual, so a null
        // rendition matches only another null.
        if (!Intrinsics.areEqual(fixedHeight, GiphyImages.fixedHeight)) return false;
        if (!Intrinsics.areEqual(fixedHeightStill, GiphyImages.fixedHeightStill)) return false;
        if (!Intrinsics.areEqual(fixedHeightDownsampled, GiphyImages.fixedHeightDownsampled)) return false;
        if (!Intrinsics.areEqual(fixedWidth, GiphyImages.fixedWidth)) return false;
        if (!Intrinsics.areEqual(fixedWidthStill, GiphyImages.fixedWidthStill)) return false;
        if (!Intrinsics.areEqual(fixedWidthDownsampled, GiphyImages.fixedWidthDownsampled)) return false;
        if (!Intrinsics.areEqual(fixedHeightSmall, GiphyImages.fixedHeightSmall)) return false;
        if (!Intrinsics.areEqual(fixedHeightSmallStill, GiphyImages.fixedHeightSmallStill)) return false;
        if (!Intrinsics.areEqual(fixedWidthSmall, GiphyImages.fixedWidthSmall)) return false;
        if (!Intrinsics.areEqual(fixedWidthSmallStill, GiphyImages.fixedWidthSmallStill)) return false;
        if (!Intrinsics.areEqual(downsized, GiphyImages.downsized)) return false;
        if (!Intrinsics.areEqual(downsizedStill, GiphyImages.downsizedStill)) return false;
        if (!Intrinsics.areEqual(downsizedLarge, GiphyImages.downsizedLarge)) return false;
        if (!Intrinsics.areEqual(original, GiphyImages.original)) return false;
        if (!Intrinsics.areEqual(originalStill, GiphyImages.originalStill)) return false;

        return true;
    }

    final public int hashCode() {
        // The hash mirrors equals field for field in the same order, keeping equal objects on
        // equal hashes; a null rendition adds 0 before the next multiply by 31.
        int result = fixedHeight != null ? fixedHeight.hashCode() : 0;
        result = result * 31 + (fixedHeightStill != null ? fixedHeightStill.hashCode() : 0);
        result = result * 31 + (fixedHeightDownsampled != null ? fixedHeightDownsampled.hashCode() : 0);
        result = result * 31 + (fixedWidth != null ? fixedWidth.hashCode() : 0);
        result = result * 31 + (fixedWidthStill != null ? fixedWidthStill.hashCode() : 0);
        result = result * 31 + (fixedWidthDownsampled != null ? fixedWidthDownsampled.hashCode() : 0);
        result = result * 31 + (fixedHeightSmall != null ? fixedHeightSmall.hashCode() : 0);
        result = result * 31 + (fixedHeightSmallStill != null ? fixedHeightSmallStill.hashCode() : 0);
        result = result * 31 + (fixedWidthSmall != null ? fixedWidthSmall.hashCode() : 0);
        result = result * 31 + (fixedWidthSmallStill != null ? fixedWidthSmallStill.hashCode() : 0);
        result = result * 31 + (downsized != null ? downsized.hashCode() : 0);
        result = result * 31 + (downsizedStill != null ? downsizedStill.hashCode() : 0);
        result = result * 31 + (downsizedLarge != null ? downsizedLarge.hashCode() : 0);
        // The original rendition is folded in second to last. For example, with all others null,
        // the result is its hash times 31.
        result = result * 31 + (original != null ? original.hashCode() : 0);
        result = result * 31 + (originalStill != null ? originalStill.hashCode() : 0);
        return result;
    }

    final public String toString() {
        // The labels for downsizedStill and downsizedLarge use the JSON key spelling, unlike the
        // other field labels.
        return "GiphyImages(fixedHeight=" + fixedHeight + ", fixedHeightStill=" + fixedHeightStill + ", fixedHeightDownsampled=" + fixedHeightDownsampled + ", fixedWidth=" + fixedWidth + ", fixedWidthStill=" + fixedWidthStill + ", fixedWidthDownsampled=" + fixedWidthDownsampled + ", fixedHeightSmall=" + fixedHeightSmall + ", fixedHeightSmallStill=" + fixedHeightSmallStill + ", fixedWidthSmall=" + fixedWidthSmall + ", fixedWidthSmallStill=" + fixedWidthSmallStill + ", downsized=" + downsized + ", downsized_still=" + downsizedStill + ", downsized_large=" + downsizedLarge + ", original=" + original + ", originalStill=" + originalStill + ")";
    }
}
