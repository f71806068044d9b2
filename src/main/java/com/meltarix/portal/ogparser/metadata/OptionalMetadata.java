/*
 * Holds the optional OpenGraph properties of a page (audio, description, determiner, locale,
 * alternate locales, site name, video) as an immutable value with field-wise equals and hashCode.
 * An instance starts from the no-argument constructor with every string null and an empty
 * alternate-locale list, and other values are filled in by copyWith, which takes a bitmask naming
 * the fields to keep from an existing instance. Only description and localeAlternate are public;
 * the other five fields appear only in equals, hashCode and toString.
 */
package com.meltarix.portal.ogparser.metadata;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Optional but commonly used metadata information of a HTML page.
 */
public final class OptionalMetadata {
    public static final OptionalMetadata.OptionalMetadataCompanion COMPANION = new OptionalMetadata.OptionalMetadataCompanion();
    public static String AUDIO_KEY = "og:audio";
    public static String DESCRIPTION_KEY = "og:description";
    public static String DETERMINER_KEY = "og:determiner";
    public static String LOCALE_KEY = "og:locale";
    public static String LOCALE_ALTERNATE_KEY = "og:locale:alternate";
    public static String SITE_NAME_KEY = "og:site_name";
    public static String VIDEO_KEY = "og:video";
    private final String audio;
    public final String description;
    private final String determiner;
    private final String locale;
    /**
     * Never null: every path into the private constructor passes it through
     * Intrinsics.checkParameterIsNotNull, and the default is EmptyList.INSTANCE.
     */
    public final List<String> localeAlternate;
    private final String siteName;
    private final String video;

    private OptionalMetadata(String audio, String description, String determiner, String locale, List<String> localeAlternate, String siteName, String video) {
        Intrinsics.checkParameterIsNotNull(localeAlternate, "localeAlternate");
        this.audio = audio;
        this.description = description;
        this.determiner = determiner;
        this.locale = locale;
        this.localeAlternate = localeAlternate;
        this.siteName = siteName;
        this.video = video;
    }

    public OptionalMetadata() {
        // Every string starts as null and EmptyList.INSTANCE is passed as localeAlternate. The full constructor
        // is private, so copyWith is the only way to build an instance with other values.
        this(null, null, null, null, (List) EmptyList.INSTANCE, null, null);
    }

    /**
     * Bits 1, 2, 4, 8, 16, 32 and 64 keep audio, description, determiner, locale, localeAlternate,
     * siteName and video from the source; a clear bit takes the argument. E.g. n = 125 (all bits
     * but 2) copies everything except description, which becomes the description argument. The
     * source is dereferenced only for set bits, so with n = 0 it may be null, but localeAlternate
     * must then be non-null.
     */
    public static OptionalMetadata copyWith(OptionalMetadata optionalMetadata, String audio, String description, String determiner, String locale, List localeAlternate, String sitename, String video, int n) {
        audio = (n & 1) != 0 ? optionalMetadata.audio : audio;
        description = (n & 2) != 0 ? optionalMetadata.description : description;
        determiner = (n & 4) != 0 ? optionalMetadata.determiner : determiner;
        locale = (n & 8) != 0 ? optionalMetadata.locale : locale;

        if ((n & 16) != 0) {
            localeAlternate = optionalMetadata.localeAlternate;
        }
        sitename = (n & 32) != 0 ? optionalMetadata.siteName : sitename;
        video = (n & 64) != 0 ? optionalMetadata.video : video;
        // localeAlternate is resolved before this check, so when bit 16 is set, Intrinsics.checkParameterIsNotNull sees the
        // source list and the argument is ignored.
        Intrinsics.checkParameterIsNotNull(localeAlternate, "localeAlternate");
        return new OptionalMetadata(audio, description, determiner, locale, localeAlternate, sitename, video);
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            // localeAlternate is compared through its own equals via Intrinsics.areEqual, so two
            // instances holding different list objects with equal elements in the same order are
            // equal.
            return obj instanceof OptionalMetadata && Intrinsics.areEqual(this.audio, ((OptionalMetadata) obj).audio) && Intrinsics.areEqual(this.description, ((OptionalMetadata) obj).description) && Intrinsics.areEqual(this.determiner, ((OptionalMetadata) obj).determiner) && Intrinsics.areEqual(this.locale, ((OptionalMetadata) obj).locale) && Intrinsics.areEqual(this.localeAlternate, ((OptionalMetadata) obj).localeAlternate) && Intrinsics.areEqual(this.siteName, ((OptionalMetadata) obj).siteName) && Intrinsics.areEqual(this.video, ((OptionalMetadata) obj).video);
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        int hashCode = (this.audio != null ? this.audio.hashCode() : 0) * 31;
        hashCode = (hashCode + (this.description != null ? this.description.hashCode() : 0)) * 31;
        hashCode = (hashCode + (this.determiner != null ? this.determiner.hashCode() : 0)) * 31;
        hashCode = (hashCode + (this.locale != null ? this.locale.hashCode() : 0)) * 31;
        // The list's own hashCode folds in at the fifth step; for the default instance every other
        // field is null, so the result is 961 times that list hash.
        hashCode = (hashCode + (this.localeAlternate != null ? this.localeAlternate.hashCode() : 0)) * 31;
        hashCode = (hashCode + (this.siteName != null ? this.siteName.hashCode() : 0)) * 31;
        return hashCode + (this.video != null ? this.video.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "OptionalMetadata(audio=" + this.audio + ", description=" + this.description + ", determiner=" + this.determiner + ", locale=" + this.locale + ", localeAlternate=" + this.localeAlternate + ", siteName=" + this.siteName + ", video=" + this.video + ")";
    }

    public static final class OptionalMetadataCompanion {
        private OptionalMetadataCompanion() {
        }
    }
}
