/*
 * Reads an HTML page's head from a byte stream and turns its Open Graph style meta tags into a
 * Metadata value. parse decodes the stream and hands it to parseDocument, which strips script and
 * style blocks, splits the rest of the head into meta tag fragments and routes each one by its
 * property or name attribute. Matches go either into basic fields or into an OptionalMetadata that
 * is rebuilt through copyWith on each match. Relative image and site urls are resolved against the
 * page's scheme and host. In strict mode a missing basic value yields null; otherwise fallbacks
 * fill the gaps.
 */
package com.meltarix.portal.ogparser.parser;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import com.meltarix.portal.ogparser.log.OgParserLog;
import com.meltarix.portal.ogparser.metadata.BasicMetadata;
import com.meltarix.portal.ogparser.metadata.Metadata;
import com.meltarix.portal.ogparser.metadata.ObjectType;
import com.meltarix.portal.ogparser.metadata.OptionalMetadata;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public final class HtmlMetadataParser implements MetadataParser {
    /**
     * Lines are joined without line breaks before these run, so the lazy .*? can still span a
     * script that covered several source lines; the (.*?) before the closing name also lets
     * closing tags such as "</ script>" match.
     */
    private final Regex scriptPattern = new Regex("(?i)<script[^>]*>(.*?)</(.*?)script>");
    private final Regex selfClosingScriptPattern = new Regex("(?i)<script[^>]*/>");
    private final Regex stylePattern = new Regex("(?i)<style[^>]*>(.*?)</(.*?)style>");
    /**
     * Matches a closing head tag with optional whitespace after the slash, ignoring case.
     */
    private final Regex headEndPattern = new Regex("(?i)</(\\s*?)head>");
    private final String descriptionKey = "description";
    /**
     * When true, parseDocument returns null unless title, type, image and url were all found; the
     * constructor sets it false.
     */
    private boolean strict;

    public HtmlMetadataParser() {
        this.strict = false;
    }

    @Override
    public final Metadata parse(String finalUrl, InputStream data) throws IOException {
        // Bytes are always decoded as UTF-8, whatever charset the page declares; the stream is not
        // closed here, so the caller keeps ownership of it.
        return this.parseDocument(finalUrl, new BufferedReader((Reader)new InputStreamReader(data, Charsets.UTF_8), 8192));
    }

    private Metadata parseDocument(final String finalUrl, final BufferedReader reader) throws IOException {
        OgParserLog.log("Final url: " + finalUrl, HtmlMetadataParser.logTag(finalUrl));
        OptionalMetadata optionalMetadata = new OptionalMetadata();
        final StringBuilder sb = new StringBuilder();
        // Only the document head is read; reading stops at the line closing it
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            sb.append(line);
            if (this.headEndPattern.containsMatchIn(line)) {
                break;
            }
        }
        // Self-closing scripts are removed first, since otherwise scriptPattern would treat
        // "<script src=x/>" as an opening tag and delete everything up to the next "</script>".
        String siteHead = this.selfClosingScriptPattern.replace(sb, "");
        siteHead = this.scriptPattern.replace(siteHead, "");
        siteHead = this.stylePattern.replace(siteHead, "");
        OgParserLog.log("Site head tag content: " + siteHead, HtmlMetadataParser.logTag(finalUrl));
        final URL url = new URL(finalUrl);
        final String baseUrl = url.getProtocol() + "://" + url.getHost();
        OgParserLog.log("Site base url: " + baseUrl, HtmlMetadataParser.logTag(finalUrl));
        // Holds the plain name="description" value, used only as a fallback for the optional
        // description below.
        String description = "";
        String title = null;
        ObjectType type = null;
        String image = null;
        String siteUrl = null;
        for (final String tag : findMetaTags(siteHead)) {
            OgParserLog.log("Reading tag: " + tag, HtmlMetadataParser.logTag(finalUrl));
            String attribute;
            // The property attribute wins over name when a tag has both; a tag with neither gets
            // an empty key and matches no branch.
            if (Metadata.PROPERTY_PATTERN.containsMatchIn(tag)) {
                attribute = extractAttribute(tag, Metadata.PROPERTY_ATTRIBUTE);
            }
            else if (Metadata.NAME_PATTERN.containsMatchIn(tag)) {
                attribute = extractAttribute(tag, Metadata.NAME_ATTRIBUTE);
            }
            else {
                attribute = "";
            }
            OgParserLog.log("Found key: " + attribute, HtmlMetadataParser.logTag(finalUrl));
            // For a repeated key the last tag wins, since each match overwrites the earlier value.
            if (Intrinsics.areEqual((Object)attribute, (Object)BasicMetadata.TITLE_KEY)) {
                title = extractContent(tag);
                OgParserLog.log("Found title: " + title, HtmlMetadataParser.logTag(finalUrl));
                continue;
            }
            if (Intrinsics.areEqual((Object)attribute, (Object)BasicMetadata.TYPE_KEY)) {
                final String typeValue = extractContent(tag);
                // An empty content value, or a tag with no content attribute, marks the type as
                // unknown instead of looking it up.
                if (typeValue.length() > 0) {
                    type = ObjectType.ObjectTypeCompanion.fromKey(typeValue);
                    OgParserLog.log("Found type: " + type, HtmlMetadataParser.logTag(finalUrl));
                    continue;
                }
                type = ObjectType.UnknownType.INSTANCE;
                OgParserLog.log("Type is unknown", HtmlMetadataParser.logTag(finalUrl));
                continue;
            }
            if (Intrinsics.areEqual((Object)attribute, (Object)BasicMetadata.IMAGE_KEY)) {
                image = resolveUrl(new URL(baseUrl), extractContent(tag));
                OgParserLog.log("Found image: " + image, HtmlMetadataParser.logTag(finalUrl));
                continue;
            }
            if (Intrinsics.areEqual((Object)attribute, (Object)BasicMetadata.URL_KEY)) {
                siteUrl = resolveUrl(new URL(baseUrl), extractContent(tag));
                OgParserLog.log("Found URL: " + siteUrl, HtmlMetadataParser.logTag(finalUrl));
                continue;
            }
            if (Intrinsics.areEqual((Object)attribute, (Object)this.descriptionKey)) {
                description = extractContent(tag);
                continue;
            }
            if (Intrinsics.areEqual((Object)attribute, (Object)OptionalMetadata.AUDIO_KEY)) {
                optionalMetadata = OptionalMetadata.copyWith(optionalMetadata, extractContent(tag), null, null, null, null, null, null, 126);
            }
            else if (Intrinsics.areEqual((Object)attribute, (Object)OptionalMetadata.DESCRIPTION_KEY)) {
                optionalMetadata = OptionalMetadata.copyWith(optionalMetadata, null, extractContent(tag), null, null, null, null, null, 125);
            }
            else if (Intrinsics.areEqual((Object)attribute, (Object)OptionalMetadata.DETERMINER_KEY)) {
                optionalMetadata = OptionalMetadata.copyWith(optionalMetadata, null, null, extractContent(tag), null, null, null, null, 123);
            }
            else if (Intrinsics.areEqual((Object)attribute, (Object)OptionalMetadata.LOCALE_KEY)) {
                optionalMetadata = OptionalMetadata.copyWith(optionalMetadata, null, null, null, extractContent(tag), null, null, null, 119);
            }
            else if (Intrinsics.areEqual((Object)attribute, (Object)OptionalMetadata.LOCALE_ALTERNATE_KEY)) {
                final String localeValue = extractContent(tag);
                // Alternates accumulate in tag order into a fresh list, so the list held by the
                // previous OptionalMetadata is not modified; empty values are skipped.
                if (localeValue.length() > 0) {
                    final List<String> localeAlternate = optionalMetadata.localeAlternate;
                    final ArrayList<String> list = new ArrayList<String>(localeAlternate.size() + 1);
                    list.addAll(localeAlternate);
                    list.add(localeValue);
                    optionalMetadata = OptionalMetadata.copyWith(optionalMetadata, null, null, null, null, (List)list, null, null, 111);
                }
            }
            else if (Intrinsics.areEqual((Object)attribute, (Object)OptionalMetadata.SITE_NAME_KEY)) {
                optionalMetadata = OptionalMetadata.copyWith(optionalMetadata, null, null, null, null, null, extractContent(tag), null, 95);
            }
            else if (Intrinsics.areEqual((Object)attribute, (Object)OptionalMetadata.VIDEO_KEY)) {
                optionalMetadata = OptionalMetadata.copyWith(optionalMetadata, null, null, null, null, null, null, extractContent(tag), 63);
            }
            // Logged for every tag that reaches this point, including ones that matched no
            // optional key.
            OgParserLog.log("Found optional metadata: " + attribute + " -> " + optionalMetadata, HtmlMetadataParser.logTag(finalUrl));
        }
        // Strict mode skips every fallback, including the plain description.
        if (this.strict) {
            if (title != null && type != null && (siteUrl != null && image != null)) {
                return new Metadata(new BasicMetadata(title, type, image, siteUrl), optionalMetadata);
            }
            return null;
        }
        final CharSequence charSequence = optionalMetadata.description;
        // The optional description keeps priority; the plain description fills it only when it is
        // null or empty.
        if (charSequence == null || charSequence.length() == 0) {
            optionalMetadata = OptionalMetadata.copyWith(optionalMetadata, null, description, null, null, null, null, null, 125);
        }
        // Missing values fall back to the <title> tag, the favicon and the final url
        final Metadata metadata = new Metadata(new BasicMetadata(
                title == null ? StringsKt.substringBefore(StringsKt.substringAfter(siteHead, "<title>", ""), "</title>", "") : title,
                type == null ? ObjectType.UnknownType.INSTANCE : type,
                image == null ? findFavicon(siteHead, baseUrl) : image,
                siteUrl == null ? finalUrl : siteUrl), optionalMetadata);
        OgParserLog.log("Non-strict metadata: " + metadata, HtmlMetadataParser.logTag(finalUrl));
        return metadata;
    }

    /**
     * Splitting on '<' makes each fragment the text from one tag name to the next '<', so "<meta
     * property=\"og:title\" content=\"Hi\">" yields "meta property=\"og:title\" content=\"Hi\">";
     * the prefix check ignores case.
     */
    private static List<String> findMetaTags(final String headContent) {
        final List<String> metaTags = new ArrayList<String>();
        for (final String part : StringsKt.split(headContent, new char[]{'<'}, false, 0)) {
            if (StringsKt.startsWith(part, "meta", true)) {
                metaTags.add(part);
            }
        }
        return metaTags;
    }

    private static String findFavicon(final String headContent, final String baseUrl) throws MalformedURLException {
        final List<String> linkTags = new ArrayList<String>();
        for (final String part : StringsKt.split(headContent, new char[]{'<'}, false, 0)) {
            if (StringsKt.startsWith(part, "link", true)) {
                linkTags.add(part);
            }
        }
        final List<String> list = new ArrayList<String>();
        for (final String linkTag : linkTags) {
            // Only double-quoted rel values spelled exactly "icon" or "shortcut icon" count,
            // ignoring case; the first such link wins.
            if (StringsKt.contains(linkTag, "rel=\"icon\"", true) || StringsKt.contains(linkTag, "rel=\"shortcut icon\"", true)) {
                list.add(linkTag);
            }
        }
        if (!list.isEmpty()) {
            if (list.isEmpty()) {
                throw new NoSuchElementException("List is empty.");
            }
            final String afterHref = StringsKt.substringAfter(list.get(0), "href=\"", "");
            String href = "";
            // Without a closing quote href stays "", and resolveUrl then returns the base url
            // followed by "/".
            final int quoteIndex = StringsKt.indexOf(afterHref, '"', 0, false);
            if (quoteIndex != -1) {
                href = afterHref.substring(0, quoteIndex);
            }
            return resolveUrl(new URL(baseUrl), href);
        }
        else {
            // With no icon link, the conventional favicon path at the host root is assumed.
            return baseUrl + "/favicon.ico";
        }
    }

    private static String resolveUrl(final URL url, final String s) {
        if (StringsKt.startsWith(s, "//", false)) {
            return url.getProtocol() + ":" + s;
        }
        if (!StringsKt.startsWith(s, "http://", false) && !StringsKt.startsWith(s, "https://", false)) {
            if (StringsKt.startsWith(s, "/", false)) {
                return url.toString() + s;
            }
            return url.toString() + "/" + s;
        }
        return s;
    }

    /**
     * Returns "" when the tag has no content attribute matching CONTENT_PATTERN, so callers never
     * get null.
     */
    private static String extractContent(final String s) {
        String extractAttribute = "";
        if (Metadata.CONTENT_PATTERN.containsMatchIn(s)) {
            extractAttribute = extractAttribute(s, Metadata.CONTENT_ATTRIBUTE);
        }
        return extractAttribute;
    }

    /**
     * Reads only double-quoted values; when the key is missing the search falls back to the whole
     * tag, so the result is the tag up to its first quote, and with no closing quote everything
     * after the key is returned.
     */
    private static String extractAttribute(final String s, final String s2) {
        final String afterKey = StringsKt.substringAfter(s, s2 + "=\"", s);
        return StringsKt.substringBefore(afterKey, "\"", afterKey);
    }

    /**
     * Gives a short number derived from the url's hash, so log lines from one parse can be
     * grouped.
     */
    private static String logTag(final String s) {
        return String.valueOf(s.hashCode() % 65536);
    }
}
