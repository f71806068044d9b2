/*
 * Immutable value holding the URL a parse started from, the URL it ended on, the content's MIME
 * type and the parsed Metadata, with field-wise equals and hashCode. The public create copies an
 * existing result while replacing selected fields, and funnels through a private create that
 * re-checks initialUrl before calling the constructor.
 */
package com.meltarix.portal.ogparser.metadata;

import kotlin.jvm.internal.Intrinsics;

/**
 * Result of parsing an url after resolving content and its metadata.
 */
public final class OGParseResult {
    public final String initialUrl;
    public final String finalUrl;
    public final String contentMimeType;
    public final Metadata metadata;

    /**
     * Only initialUrl goes through Intrinsics.checkParameterIsNotNull. finalUrl, contentMimeType and metadata are stored
     * unchecked.
     */
    public OGParseResult(String initialUrl, String finalUrl, String contentMimeType, Metadata metadata) {
        Intrinsics.checkParameterIsNotNull(initialUrl, "initialUrl");
        this.initialUrl = initialUrl;
        this.finalUrl = finalUrl;
        this.contentMimeType = contentMimeType;
        this.metadata = metadata;
    }

    /**
     * Copies the given result; each bit set in the mask keeps the corresponding value of the source.
     */
    public static OGParseResult create(OGParseResult result, String initialUrl, String finalUrl, String contentMimeType, Metadata metadata, int mask) {
        // Bits 1, 2, 4 and 8 select initialUrl, finalUrl, contentMimeType and metadata in that
        // order; e.g. mask 9 keeps the source's initialUrl and metadata and takes finalUrl and
        // contentMimeType from the arguments. result is read only for set bits, so with mask 0 it
        // is not touched, while a null initialUrl argument with bit 1 clear fails the check in the
        // private create.
        return create((mask & 1) != 0 ? result.initialUrl : initialUrl, (mask & 2) != 0 ? result.finalUrl : finalUrl, (mask & 4) != 0 ? result.contentMimeType : contentMimeType, (mask & 8) != 0 ? result.metadata : metadata);
    }

    private static OGParseResult create(String initialUrl, String finalUrl, String mimeType, Metadata metadata) {
        Intrinsics.checkParameterIsNotNull(initialUrl, "initialUrl");
        return new OGParseResult(initialUrl, finalUrl, mimeType, metadata);
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            return obj instanceof OGParseResult && Intrinsics.areEqual(this.initialUrl, ((OGParseResult) obj).initialUrl) && Intrinsics.areEqual(this.finalUrl, ((OGParseResult) obj).finalUrl) && Intrinsics.areEqual(this.contentMimeType, ((OGParseResult) obj).contentMimeType) && Intrinsics.areEqual(this.metadata, ((OGParseResult) obj).metadata);
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Fields fold in declaration order as ((a*31+b)*31+c)*31+d, with null counting as 0, so
        // reordering these lines changes every hash.
        int hashCode = (this.initialUrl != null ? this.initialUrl.hashCode() : 0) * 31;
        hashCode = (hashCode + (this.finalUrl != null ? this.finalUrl.hashCode() : 0)) * 31;
        hashCode = (hashCode + (this.contentMimeType != null ? this.contentMimeType.hashCode() : 0)) * 31;
        return hashCode + (this.metadata != null ? this.metadata.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "OGParseResult(initialUrl=" + this.initialUrl + ", finalUrl=" + this.finalUrl + ", contentMimeType=" + this.contentMimeType + ", metadata=" + this.metadata + ")";
    }
}
