/*
 * Text view counterpart of the same emoji wiring. A detector set through setEmojiDetector yields
 * an EmojiTextWatcher sized from the current text size, and any change to text size, appearance or
 * scale rebuilds it. The rebuilt watcher is added as a listener and replayed over the existing
 * text, so emoji already shown get image spans.
 */
package com.meltarix.portal.emojify;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view automatically detecting emojis.
 */
public class EmojiTextView extends TextView {

    private EmojiTextWatcher watcher;
    private EmojiDetector detector;

    public EmojiTextView(Context context) {
        super(context);
        updateWatcher();
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateWatcher();
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateWatcher();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EmojiTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        updateWatcher();
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        updateWatcher();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        updateWatcher();
    }

    @Override
    public void setTextAppearance(int resId) {
        super.setTextAppearance(resId);
        updateWatcher();
    }

    @Override
    public void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        updateWatcher();
    }

    @Override
    public void setTextScaleX(float size) {
        super.setTextScaleX(size);
        updateWatcher();
    }

    public void setEmojiDetector(EmojiDetector detector) {
        this.detector = detector;
        updateWatcher();
    }

    private void updateWatcher() {
        // Removing the old watcher first keeps only one EmojiTextWatcher from this class attached,
        // so each later change is parsed once.
        if (this.watcher != null) {
            removeTextChangedListener(watcher);
            watcher = null;
        }

        if (detector == null) {
            return;
        }

        this.watcher = new EmojiTextWatcher(detector, getResources(), (int) getTextSize());
        addTextChangedListener(watcher);
        applyExistingText();
    }

    private void applyExistingText() {
        // The watcher casts the text to Editable, so replay happens only when the view holds
        // editable text; with a plain string nothing is replaced here.
        if (getText() != null && getText() instanceof Editable) {
            // Simulates inserting the whole text at index 0, e.g. a length of 5 marks the range 0
            // to 5 for parsing.
            watcher.onTextChanged(getText(), 0, 0, getText().length());
            watcher.afterTextChanged((Editable) getText());
        }
    }
}
