/*
 * Bundles the basic and optional OpenGraph data parsed from one page into a value object whose
 * equals, hashCode and toString cover both parts, and holds the attribute names and
 * case-insensitive patterns for matching property, name and content attributes.
 */
package com.meltarix.portal.ogparser.metadata;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

/**
 * All og parsed metadata of a HTML page.
 */
public final class Metadata {
    public static final Metadata.MetadataCompanion COMPANION = new Metadata.MetadataCompanion();
    public static String PROPERTY_ATTRIBUTE = "property";
    /**
     * (?i) lets the attribute name match in any case, and the greedy group 1 runs from the first
     * quote after the equals sign to the last quote in the input, e.g. property="og:title" yields
     * og:title.
     */
    public static final Regex PROPERTY_PATTERN = new Regex("(?i)property=\"(.+)\"");
    public static String NAME_ATTRIBUTE = "name";
    public static final Regex NAME_PATTERN = new Regex("(?i)name=\"(.+)\"");
    public static String CONTENT_ATTRIBUTE = "content";
    public static final Regex CONTENT_PATTERN = new Regex("(?i)content=\"(.+)\"");
    public final BasicMetadata basic;
    public final OptionalMetadata optional;

    /**
     * Only basic goes through Intrinsics.checkParameterIsNotNull. The optional argument is stored unchecked, and hashCode
     * counts a null optional as 0.
     */
    public Metadata(BasicMetadata basic, OptionalMetadata optional) {
        Intrinsics.checkParameterIsNotNull(basic, "basic");
        this.basic = basic;
        this.optional = optional;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            return obj instanceof Metadata && Intrinsics.areEqual(this.basic, ((Metadata) obj).basic) && Intrinsics.areEqual(this.optional, ((Metadata) obj).optional);
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Two-step 31 polynomial; with a basic hash h and a null optional the result is 31*h.
        int hashCode = (this.basic != null ? this.basic.hashCode() : 0) * 31;
        return hashCode + (this.optional != null ? this.optional.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Metadata(basic=" + this.basic + ", optional=" + this.optional + ")";
    }

    public static final class MetadataCompanion {
        private MetadataCompanion() {
        }
    }
}
