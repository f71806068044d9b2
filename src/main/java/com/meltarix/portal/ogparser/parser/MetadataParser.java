/*
 * Contract for turning a fetched page's bytes and final url into Metadata.
 */
package com.meltarix.portal.ogparser.parser;

import com.meltarix.portal.ogparser.metadata.Metadata;

import java.io.IOException;
import java.io.InputStream;

public interface MetadataParser {
    Metadata parse(String finalUrl, InputStream data) throws IOException;
}
