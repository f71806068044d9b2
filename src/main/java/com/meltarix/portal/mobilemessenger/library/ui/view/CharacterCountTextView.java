/*
 * Text view that shows a character count out of 100 and shifts its color toward the theme's
 * destructive color as the count nears that limit. setCharCount is the entry point. It writes the
 * number, which the setText override turns into 'n/100', then picks a color from the stored
 * components and applies it only when it differs from the current one.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;

public class CharacterCountTextView extends AppCompatTextView {

    private int currentColor;
    private int normalColor;
    /**
     * Color channels of the destructive color, kept so setCharCount can combine them with a
     * varying alpha.
     */
    private int redComponent, greenComponent, blueComponent;

    public CharacterCountTextView(Context context) {
        super(context);
        init();
    }

    public CharacterCountTextView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public CharacterCountTextView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        init();
    }

    private void init() {
        // The count text is set before the color fields are filled; the last line of init applies
        // the resolved normal color.
        setCharCount(0);
        normalColor = MessengerUtils.getThemeColor(getContext(), AppResources.Attr.tertiaryTextColor);
        int deleteCharsColor = MessengerUtils.getThemeColor(getContext(), AppResources.Attr.destructiveActionColor);
        redComponent = Color.red(deleteCharsColor);
        greenComponent = Color.green(deleteCharsColor);
        blueComponent = Color.blue(deleteCharsColor);
        currentColor = normalColor;
        setTextColor(normalColor);
    }

    /**
     * Sets the text followed by the maximum number of characters, e.g. '15/100'.
     *
     * @param text text of corresponding property
     * @param type type of the text buffer
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // Text set through other setText overloads also reaches this method, so every text gains
        // the '/100' suffix.
        final String textPlusNumberOfChars = String.format("%1$s/100", text);
        super.setText(textPlusNumberOfChars, type);
    }

    /**
     * Sets the current length of the corresponding property.
     *
     * @param length current length
     */
    public void setCharCount(int length) {
        setText(String.valueOf(length));
        int newColor = normalColor;
        if (length < 100 && length >= 95) {
            // Integer division raises alpha as the limit nears: 95 gives 128 + 127 / 10 = 140, 98
            // gives 128 + 31 = 159 and 99 gives 128 + 63 = 191.
            final int alpha = 128 + 127 / ((100 - length) * 2);
            newColor = Color.argb(alpha, redComponent, greenComponent, blueComponent);
        } else if (length >= 100) {
            newColor = Color.argb(255, redComponent, greenComponent, blueComponent);
        }
        // Skips setTextColor when the color is unchanged, e.g. for every count below 95.
        if (newColor != currentColor) {
            currentColor = newColor;
            setTextColor(newColor);
        }
    }
}
