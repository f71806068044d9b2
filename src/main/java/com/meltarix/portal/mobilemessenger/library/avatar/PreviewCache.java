/*
 * Singleton that holds an OpenGraphParser next to a mutable map from string key to parse result,
 * so every injection point shares the same parser and cached previews.
 */
package com.meltarix.portal.mobilemessenger.library.avatar;

import com.meltarix.portal.ogparser.OpenGraphParser;
import com.meltarix.portal.ogparser.metadata.OGParseResult;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public final class PreviewCache {
    public final OpenGraphParser parser;
    public final Map<String, OGParseResult> previews;

    @Inject
    public PreviewCache(final OpenGraphParser parser) {
        this.parser = parser;
        previews = new HashMap<>();
    }
}
