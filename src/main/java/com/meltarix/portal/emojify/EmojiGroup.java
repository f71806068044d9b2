package com.meltarix.portal.emojify;

import java.util.Map;

/**
 * Emoji group with an id, a title and its emojis.
 */
public final class EmojiGroup {

    public final int groupId;
    public final String title;
    public final Map<Integer, String> emojisByCode;

    public EmojiGroup(int groupId, String title, Map<Integer, String> emojisByCode) {
        this.groupId = groupId;
        this.title = title;
        // The map is stored as given, not copied, so later changes by the caller show through.
        this.emojisByCode = emojisByCode;
    }
}
