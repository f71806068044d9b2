package com.meltarix.portal.ogparser.metadata;

import app.util.collections.g_2;
import c.h.k;

/**
 * All og parsed metadata of a HTML page.
 */
public final class Metadata {
    public static final Metadata.MetadataCompanion COMPANION = new Metadata.MetadataCompanion();
    public static String PROPERTY_ATTRIBUTE = "property";
    public static final k PROPERTY_PATTERN = new k("(?i)property=\"(.+)\"");
    public static String NAME_ATTRIBUTE = "name";
    public static final k NAME_PATTERN = new k("(?i)name=\"(.+)\"");
    public static String CONTENT_ATTRIBUTE = "content";
    public static final k CONTENT_PATTERN = new k("(?i)content=\"(.+)\"");
    public final BasicMetadata basic;
    public final OptionalMetadata optional;

    /**
     * Only basic goes through g_2.b. The optional argument is stored unchecked, and hashCode
     * counts a null optional as 0.
     */
    public Metadata(BasicMetadata basic, OptionalMetadata optional) {
        g_2.b(basic, "basic");
        this.basic = basic;
        this.optional = optional;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            return obj instanceof Metadata && g_2.a(this.basic, ((Metadata) obj).basic) && g_2.a(this.optional, ((Metadata) obj).optional);
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // The hash is basic's hash * 31 + optional's hash, covering the same two fields that
        // equals compares.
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
