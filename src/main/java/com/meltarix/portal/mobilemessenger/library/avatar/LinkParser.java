package com.meltarix.portal.mobilemessenger.library.avatar;

import android.text.util.Linkify;
import android.util.Patterns;

import java.util.Locale;
import java.util.regex.Pattern;

import javax.inject.Inject;

/**
 * Finds web links in message text, the way the text views link them, and turns each match into
 * an address that can be opened and previewed.
 */
public final class LinkParser {
    public static final Pattern URL_PATTERN = Patterns.WEB_URL;
    public static final Linkify.MatchFilter URL_FILTER = Linkify.sUrlMatchFilter;
    private static final String[] SCHEMES = {"http://", "https://", "rtsp://"};

    @Inject
    public LinkParser() {
    }

    /**
     * "Example.com/a" gives "http://Example.com/a"; "HTTPS://x.org" gives "https://x.org".
     */
    public String createLink(String match) {
        for (String scheme : SCHEMES) {
            if (match.regionMatches(true, 0, scheme, 0, scheme.length())) {
                return scheme + match.substring(scheme.length());
            }
        }
        return SCHEMES[0] + match;
    }
}
