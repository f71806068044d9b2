/*
 * Text view that shows a real emotion's text centered in up to three autofitting, selectable
 * lines, using the emotion's text color and optional shadow. Each constructor runs updateWatcher
 * to apply theme defaults, padding and autofit limits. setRealEmotion and showEmotion recolor only
 * when the emotion differs from the current one. As a Picasso Target it makes a loaded bitmap its
 * background and ignores failures and placeholders.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.view.ViewCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.meltarix.portal.emojify.EmojiDetector;
import com.meltarix.portal.emojify.EmojiTextView;
import com.meltarix.portal.mobilemessenger.data.RealEmotion;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;

/**
 * Displays the text of a real emotion in its colors; a loaded bitmap becomes the background
 *
 */
public class RealEmotionPreviewView extends EmojiTextView implements Target {

    private RealEmotion emotion;

    /**
     * Theme primary text color, passed as the default to parseColorOrDefault for text colors;
     * defaultShadowColor starts as the same value for shadows.
     */
    private int textColor;
    private int defaultShadowColor;

    public RealEmotionPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);

        updateWatcher();

    }

    public RealEmotionPreviewView(Context context) {
        super(context);

        updateWatcher();

    }

    public RealEmotionPreviewView(Context context, EmojiDetector emojiDetector) {
        super(context);
        setEmojiDetector(emojiDetector);
        updateWatcher();

    }

    /**
     * Wraps the context in MessengerTheme so the text color and text appearance come from that
     * theme rather than from the host's theme.
     */
    private void updateWatcher() {
        Context themedContext = new ContextThemeWrapper(getContext(), AppResources.StyleRes.MessengerTheme);
        textColor = MessengerUtils.getThemeColor(themedContext, AppResources.Attr.primaryTextColor);
        defaultShadowColor = textColor;

        final int padding = getResources().getDimensionPixelSize(AppResources.Dimen.real_emotion_bubble_text_padding);
        setPadding(padding, padding, padding, padding);
        setIncludeFontPadding(false);
        setGravity(Gravity.CENTER);


        setAutoLinkMask(Linkify.ALL);
        setEllipsize(TextUtils.TruncateAt.END);
        setTextAppearance(themedContext, AppResources.StyleRes.MessengerTheme_TextAppearance_Medium);
        setTextIsSelectable(true);
        setMaxLines(3);

        // set up automatic text sizing
        applyExistingText();
    }

    private void applyExistingText() {
        int minTextSize = getResources().getInteger(AppResources.IntegerRes.real_emotion_min_text_size);
        int maxTextSize = getResources().getInteger(AppResources.IntegerRes.real_emotion_max_text_size);

        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the minimum size is given in sp.
        me.grantland.widget.AutofitHelper.create(this, null, 0)
                .setEnabled(true)
                .setMinTextSize(2, minTextSize)
                .setMaxTextSize(maxTextSize);
    }

    public void setRealEmotion(RealEmotion realEmotion) {
        applyEmotion(realEmotion);
    }

    /**
     * Colors are applied before the text is set.
     */
    public void showEmotion(String text, RealEmotion realEmotion) {
        applyEmotion(realEmotion);
        setText(text);
    }

    private void applyEmotion(RealEmotion emotion) {

        // The emotion must be non-null. Comparing with equals skips recoloring when an equal
        // emotion is applied again.
        if (!emotion.equals(this.emotion)) {
            Logger2.debug2("RealEmotionPreviewView", "Display new real emotion: " + emotion.getRealEmotionId());
            this.emotion = emotion;

            int textColorParsed = MessengerUtils.parseColorOrDefault(emotion.getTextColor(), this.textColor);

            setTextColor(textColorParsed);
            setLinkTextColor(textColorParsed);


            if (emotion.getShadowColor() != null) {
                int shadowColor = MessengerUtils.parseColorOrDefault(emotion.getShadowColor(), this.defaultShadowColor);
                float textSize = getTextSize();
                // The radius uses the text size at this moment and is not recomputed if the size
                // changes later.
                float shadowRadius = computeShadowRadius(textSize);

                setShadowLayer(shadowRadius, 0, 0, shadowColor);
            } else {
                // clear the shadow
                setShadowLayer(0, 0, 0, textColorParsed);
            }
        }
    }

    /**
     * Example: text size 48 px gives 12; 120 px gives 30, which is capped to 25.
     */
    private static float computeShadowRadius(float textSize) {
        // a quarter of the text size, but not more than 25
        final float shadowRadius = textSize / 4;
        return Math.min(25, shadowRadius);
    }

    public RealEmotion getRealEmotion() {
        return emotion;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        // A BitmapDrawable background is stretched to the view's bounds.
        ViewCompat.setBackground(this, new BitmapDrawable(getResources(), bitmap));
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
}
