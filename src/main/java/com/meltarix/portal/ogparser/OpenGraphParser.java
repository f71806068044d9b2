/*
 * Fetches a URL through the Downloader and builds an OGParseResult from the response. It records
 * the final URL and the bare MIME type taken from the content type. Only when that type equals one
 * of the Downloader's default content types, ignoring case, does it pass the response stream to
 * the MetadataParser. Both return paths close the response stream. ParserConfig simply holds a
 * downloader, a parser and a cache flag.
 */
package com.meltarix.portal.ogparser;

import kotlin.jvm.internal.Intrinsics;
import kotlin.io.CloseableKt;
import kotlin.text.MatchGroup;
import kotlin.text.MatchGroupCollection;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

import com.meltarix.portal.ogparser.downloader.Downloader;
import com.meltarix.portal.ogparser.downloader.DownloaderResponse;
import com.meltarix.portal.ogparser.metadata.OGParseResult;
import com.meltarix.portal.ogparser.parser.MetadataParser;

import java.io.IOException;
import java.io.InputStream;

public final class OpenGraphParser {
    private final Downloader downloader;
    private final MetadataParser parser;
    private final Regex urlPattern;

    private OpenGraphParser(Downloader downloader, MetadataParser parser) {
        this.downloader = downloader;
        this.parser = parser;
        this.urlPattern = new Regex("([-\\w\\d]+)/([-+\\w\\d]+)");
    }

    public OpenGraphParser(Downloader downloader, MetadataParser parser, byte marker) {
        this(downloader, parser);
    }

    public OGParseResult parse(String url) throws IOException {
        Intrinsics.checkParameterIsNotNull(url, "url");

        // The result starts with only the requested URL, and at each stage it is replaced by the
        // value that OGParseResult.create returns.
        OGParseResult result = new OGParseResult(url, null, null, null);

        DownloaderResponse response = this.downloader.download(url);

        // takes the "type/subtype" part of the content type
        MatchResult matchResult = this.urlPattern.find((CharSequence) response.contentType, 0);
        MatchGroupCollection groups;
        MatchGroup group;
        String contentMimeType;
        // Group 0 is the whole match, so a content type such as text/html; charset=UTF-8 yields
        // text/html; a content type with no type/subtype match leaves the MIME type null, and
        // parsing is skipped.
        if (matchResult != null && (groups = matchResult.getGroups()) != null && (group = groups.get(0)) != null) {
            contentMimeType = group.getValue();
        } else {
            contentMimeType = null;
        }

        // the last argument marks the values that are kept from the given result
        result = OGParseResult.create(result, null, response.finalUrl, contentMimeType, null, 9);
        if (result.contentMimeType != null) {
            String supportedType = null;
            for (String type : Downloader.COMPANION.getDEFAULT_CONTENT_TYPES()) {
                String mimeType = result.contentMimeType;
                if (mimeType == null) {
                    Intrinsics.throwNpe();
                }
                if (mimeType.equalsIgnoreCase(type)) {
                    supportedType = type;
                    break;
                }
            }

            if (supportedType != null) {
                InputStream stream = response.stream;
                Throwable error = null;
                // closeFinally closes the stream whether parsing succeeds or throws; if close
                // itself fails after a parsing error, that failure is added as suppressed instead
                // of hiding the original error.
                try {
                    result = OGParseResult.create(result, null, null, null, this.parser.parse(response.finalUrl, stream), 7);
                } catch (Throwable t) {
                    error = t;
                    throw t;
                } finally {
                    CloseableKt.closeFinally(stream, error);
                }
                return result;
            }
        }

        // Unsupported or unknown types are not parsed, but the stream is still closed, and the
        // result keeps the final URL and MIME type.
        response.stream.close();
        return result;
    }

    @Override
    public String toString() {
        return "OGParser(downloader=" + downloader + ", parser=" + parser + ")";
    }

    public static final class ParserConfig {

        public boolean cacheEnabled;

        public Downloader downloader;

        public MetadataParser parser;
    }
}
