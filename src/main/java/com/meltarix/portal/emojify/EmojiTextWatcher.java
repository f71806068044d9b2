/*
 * Replaces emoji in changed text with EmojiSpan images in two passes. onTextChanged only marks
 * each inserted range with an EmojiMarkerSpan. afterTextChanged then parses every marked range,
 * attaches an EmojiSpan for each emoji found in EmojiLookupTable, and removes the markers. Parsing
 * works on a copy of each range, so span indices are shifted by the range start when the spans are
 * copied back. The text passed in must be an Editable.
 */
package com.meltarix.portal.emojify;

import android.content.res.Resources;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;

import com.vdurmont.emoji.Emoji;
import com.vdurmont.emoji.EmojiParser;
import com.vdurmont.emoji.Fitzpatrick;
import com.meltarix.portal.emojify.lookup.EmojiLookupTable;
import com.meltarix.portal.emojify.lookup.EmojiMarkerSpan;
import com.meltarix.portal.emojify.lookup.EmojiSpan;

/**
 * Text watcher responsible for detecting emojis on text change and replacing them with emoji spans.
 */
public final class EmojiTextWatcher implements TextWatcher {

    private final EmojiDetector detector;
    private final Resources resources;
    /**
     * Pixel size given to every EmojiSpan this watcher creates; it stays fixed for the watcher's
     * lifetime.
     */
    private final int textSize;

    public EmojiTextWatcher(EmojiDetector detector, Resources resources, int textSize) {
        this.detector = detector;
        this.resources = resources;
        this.textSize = textSize;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // noop
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Pure deletions (count 0) add no marker, so removed text triggers no parsing.
        if (count > 0) {
            EmojiMarkerSpan emojiMarkerSpan = new EmojiMarkerSpan();
            ((Editable) s).setSpan(emojiMarkerSpan, start, start + count, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // The marker array is read once up front, so spans added or removed during the loop do not
        // change which ranges are processed.
        EmojiMarkerSpan[] replacementSpans = editable.getSpans(0, editable.length(), EmojiMarkerSpan.class);
        for (EmojiMarkerSpan replacementSpan : replacementSpans) {
            int spanStart = editable.getSpanStart(replacementSpan);
            int spanEnd = editable.getSpanEnd(replacementSpan);
            updateEmojis(editable, spanStart, spanEnd);
            // Removing the marker after parsing keeps the range from being parsed again on the
            // next edit.
            editable.removeSpan(replacementSpan);
        }
    }

    private void updateEmojis(final Editable editable, final int spanStart, final int spanEnd) {
        CharSequence s = editable.subSequence(spanStart, spanEnd);
        final EmojiDetector detector = this.detector;
        final Resources resources = this.resources;
        final int textSize = this.textSize;
        detector.log("Parsing string: " + s);

        // Spans are set on this copy of the range, whose indices start at 0 rather than at
        // spanStart.
        final Spannable spannable = new SpannableStringBuilder(s);
        EmojiParser.parseFromUnicode(s.toString(), new EmojiParser.EmojiTransformer() {
            @Override
            public String transform(EmojiParser.UnicodeCandidate unicodeCandidate) {
                final String emoji;
                // For a skin-tone modifier on an emoji that accepts one, the lookup key is the
                // base emoji followed by the modifier; otherwise it is the base emoji alone.
                if (unicodeCandidate.hasFitzpatrick() && unicodeCandidate.getEmoji().supportsFitzpatrick()) {
                    Emoji em = unicodeCandidate.getEmoji();
                    Fitzpatrick fitzpatrick = unicodeCandidate.getFitzpatrick();
                    if (!em.supportsFitzpatrick()) {
                        throw new UnsupportedOperationException("Cannot get the unicode with a fitzpatrick modifier, the emoji doesn't support fitzpatrick.");
                    }
                    if (fitzpatrick == null) {
                        emoji = em.getUnicode();
                    } else {
                        emoji = em.getUnicode() + fitzpatrick.unicode;
                    }
                } else {
                    emoji = unicodeCandidate.getEmoji().getUnicode();
                }

                Integer drawableRes = EmojiLookupTable.emojiByText.get(emoji);
                if (drawableRes != null) {
                    int start = unicodeCandidate.getEmojiStartIndex();
                    // When a modifier follows the emoji, the span also covers the modifier's
                    // characters, so both are drawn as one image.
                    int end = unicodeCandidate.hasFitzpatrick() ? unicodeCandidate.getFitzpatrickEndIndex() : unicodeCandidate.getEmojiEndIndex();
                    spannable.setSpan(new EmojiSpan(resources, drawableRes, textSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    detector.log("Replaced emoji: " + unicodeCandidate.getEmoji().getUnicode());
                }
                // The parser's rebuilt string is discarded; the transformer is used only to set
                // spans.
                return "";
            }
        });

        detector.log("Parsing finished");

        EmojiSpan[] emojis = spannable.getSpans(0, spannable.length(), EmojiSpan.class);
        copySpans(editable, spannable, spanStart, emojis);
    }

    private static void copySpans(Editable editable, Spannable source, int offset, EmojiSpan[] spans) {
        for (EmojiSpan span : spans) {
            // Shifts copy indices into the editable, e.g. an emoji at 0..2 in a range starting at
            // 5 lands at 5..7.
            int start = source.getSpanStart(span) + offset;
            int end = source.getSpanEnd(span) + offset;
            editable.setSpan(span, start, end, source.getSpanFlags(span));
        }
    }
}
