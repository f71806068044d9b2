package com.meltarix.portal.emojify;

import android.util.Log;

/**
 * Emoji detector used by the emoji text watcher, with optional debug logging.
 */
public final class EmojiDetector {

    private static final String TAG = "EmojiDetector";
    private final boolean logEnabled;

    public EmojiDetector() {
        this(false);
    }

    private EmojiDetector(boolean logEnabled) {
        this.logEnabled = false;
        com.vdurmont.emoji.EmojiManager.getAll();
    }

    /**
     * Writes to the debug log only when logEnabled is set; otherwise the text is dropped.
     */
    final void log(String text) {
        if (logEnabled) {
            Log.d(TAG, text);
        }
    }
}
