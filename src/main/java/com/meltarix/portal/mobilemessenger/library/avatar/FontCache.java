/*
 * Applies a typeface from the app's "fonts/" assets to a TextView, keeping each created Typeface
 * in a static map keyed by path so later calls with the same path reuse it instead of reading the
 * asset again.
 */
package com.meltarix.portal.mobilemessenger.library.avatar;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public final class FontCache {
    private static final Map<String, Typeface> fontCache = new HashMap<>();

    public static void applyFont(TextView textView, String fontPath) {
        AssetManager assetManager = textView.getContext().getAssets();
        Typeface font;
        // Entries are never removed, so each loaded font stays in memory for the life of the
        // process.
        if (!fontCache.containsKey(fontPath)) {
            font = Typeface.createFromAsset(assetManager, "fonts/" + fontPath);
            fontCache.put(fontPath, font);
        } else {
            font = fontCache.get(fontPath);
        }
        textView.setTypeface(font);
    }
}
