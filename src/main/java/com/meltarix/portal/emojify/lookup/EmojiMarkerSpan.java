package com.meltarix.portal.emojify.lookup;

/**
 * Emoji marker span, used to mark ranges of text containing possible emojis.
 */
public class EmojiMarkerSpan {

}
