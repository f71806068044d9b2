package com.meltarix.portal.ogparser.metadata;

import kotlin.jvm.internal.Intrinsics;

/**
 * Basic metadata information of a HTML page.
 */
public final class BasicMetadata {
    public static String TITLE_KEY = "og:title";
    public static String TYPE_KEY = "og:type";
    public static String IMAGE_KEY = "og:image";
    public static String URL_KEY = "og:url";
    public static final BasicMetadataCompanion COMPANION = new BasicMetadataCompanion();

    /**
     * The title of your object as it should appear within the graph, e.g., "The Rock".
     */
    public final String title;

    /**
     * @see ObjectType see the different types of subclasses, and the rules of {@link ObjectType} #fromKey
     */
    private final ObjectType type;

    /**
     * An image URL which should represent your object within the graph.
     */
    public final String image;

    /**
     * The canonical URL of your object that will be used as its permanent ID in the graph, e.g., "http://www.imdb.com/title/tt0117500/".
     */
    public final String url;

    /**
     * Each argument goes through Intrinsics.checkParameterIsNotNull before any field is assigned.
     */
    public BasicMetadata(String title, ObjectType type, String image, String url) {
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(type, "type");
        Intrinsics.checkParameterIsNotNull(image, "image");
        Intrinsics.checkParameterIsNotNull(url, "url");
        this.title = title;
        this.type = type;
        this.image = image;
        this.url = url;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            // Equality covers all four fields, so hashCode has to keep hashing the same four
            // fields.
            return (obj instanceof BasicMetadata) && Intrinsics.areEqual(this.title, ((BasicMetadata) obj).title) && Intrinsics.areEqual(this.type, ((BasicMetadata) obj).type) && Intrinsics.areEqual(this.image, ((BasicMetadata) obj).image) && Intrinsics.areEqual(this.url, ((BasicMetadata) obj).url);
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Fields fold in declaration order as ((title*31 + type)*31 + image)*31 + url, with a null
        // field adding 0. For example, hashes 1, 2, 3 and 4 give 29791 + 1922 + 93 + 4 = 31810.
        // Int overflow wraps.
        int hashCode = (this.title != null ? this.title.hashCode() : 0) * 31;
        hashCode = (hashCode + (this.type != null ? this.type.hashCode() : 0)) * 31;
        hashCode = (hashCode + (this.image != null ? this.image.hashCode() : 0)) * 31;
        return hashCode + (this.url != null ? this.url.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "BasicMetadata(title=" + this.title + ", type=" + this.type + ", image=" + this.image + ", url=" + this.url + ")";
    }

    public static final class BasicMetadataCompanion {
        private BasicMetadataCompanion() {
        }

    }
}
