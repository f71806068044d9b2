/*
 * Checks under Robolectric that an emoji detector set on EmojiTextView and EmojiEditText turns
 * emoji in their text into EmojiSpans of the matching drawables, both for setText and for appended
 * text. It also checks that the picker's emoji groups agree with the text lookup table.
 * assertSpans reads back each span's range and the resource its drawable was made from, so spans
 * compare as plain int triples.
 */
package com.meltarix.portal.emojify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.Spanned;
import android.widget.TextView;

import com.meltarix.portal.emojify.lookup.EmojiLookup;
import com.meltarix.portal.emojify.lookup.EmojiLookupTable;
import com.meltarix.portal.emojify.lookup.EmojiSpan;
import com.meltarix.portal.mobilemessenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EmojiTextViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void emojiInTextViewAndEditTextBecomeSpansOfTheirDrawables() {
        EmojiTextView textView = new EmojiTextView(context);
        textView.setEmojiDetector(new EmojiDetector());
        textView.setText("Hi \uD83D\uDE00 and \uD83C\uDDE9\uD83C\uDDEA");
        assertSpans(textView, new int[][]{{3, 5, R.drawable.emojify_1f600}, {10, 14, R.drawable.emojify_1f1e9_1f1ea}});

        EmojiEditText editText = new EmojiEditText(context);
        editText.setEmojiDetector(new EmojiDetector());
        // The emoji arrives in a second append, so its span must come from text added after the
        // first append; it sits at 3 to 5, behind "ok ".
        editText.append("ok ");
        editText.append("\uD83D\uDC4D");
        assertSpans(editText, new int[][]{{3, 5, R.drawable.emojify_1f44d}});
    }

    @Test
    public void pickerGroupsListEmojiThatTheTextLookupDrawsTheSame() {
        assertEquals(8, EmojiLookup.emojiGroups.length);
        assertEquals(R.drawable.emojify_category_people, EmojiLookup.emojiGroups[0].groupId);
        assertEquals("\uD83D\uDE00", EmojiLookup.emojiGroups[0].emojisByCode.get(R.drawable.emojify_1f600));
        int count = 0;
        for (EmojiGroup group : EmojiLookup.emojiGroups) {
            for (Map.Entry<Integer, String> emoji : group.emojisByCode.entrySet()) {
                // The emoji text doubles as the failure message; the drawable the group lists for
                // it must be the one the text lookup gives it.
                assertEquals(emoji.getValue(), emoji.getKey(), EmojiLookupTable.emojiByText.get(emoji.getValue()));
                count++;
            }
        }
        assertEquals(1066, count);
    }

    private static void assertSpans(TextView view, int[][] expected) {
        Spanned text = (Spanned) view.getText();
        EmojiSpan[] spans = text.getSpans(0, text.length(), EmojiSpan.class);
        int[][] actual = new int[spans.length][];
        for (int i = 0; i < spans.length; i++) {
            actual[i] = new int[]{text.getSpanStart(spans[i]), text.getSpanEnd(spans[i]),
                    shadowOf(spans[i].getDrawable()).getCreatedFromResId()};
        }
        // Spans are compared in the order getSpans returns them, so the expected rows must follow
        // that order.
        assertArrayEquals(expected, actual);
    }
}
