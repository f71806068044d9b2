package com.meltarix.portal.android.lib.cache.entry;

import java.sql.Date;
import java.util.Map;

/**
 * All fields are final, but headers and expiryDate are stored as passed, so callers can still
 * change their contents.
 */
public final class CacheMetadata {

    public final int version;

    public final Date expiryDate;

    public final int size;

    public final String etag;

    public final String contentType;

    public final Map<String, String> headers;

    /**
     * Constructor.
     *
     * @param version Version of the data
     * @param expiryDate Expiry date
     * @param size Size of the data
     * @param etag ETag
     * @param contentType Content type
     * @param headers Headers
     */
    public CacheMetadata(final int version,
            final Date expiryDate,
            final int size,
            final String etag,
            final String contentType,
            final Map<String, String> headers) {
        this.version = version;
        this.expiryDate = expiryDate;
        this.size = size;
        this.etag = etag;
        this.contentType = contentType;
        this.headers = headers;
    }
}
