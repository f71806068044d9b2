/*
 * Draws a single run of text as a Drawable, styled from the theme's textAppearance. The
 * constructor reads that style's size, typeface, style and colour and applies them through the
 * public setters. Setters that change how text is measured rebuild a StaticLayout, whose size
 * becomes the intrinsic width and height. draw translates the canvas to the current bounds and
 * paints the layout, or draws the text along path when path is non-null. The colour follows
 * drawable state through the ColorStateList.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Class that can be used to render text into a canvas or as a drawable.
 *
 */
public final class TextAppearanceDrawable extends Drawable {

    /**
     * Reads from the current theme the resource id of its textAppearance style.
     */
    private static final int[] TEXT_APPEARANCE_ATTRS = {
        android.R.attr.textAppearance
    };

    /**
     * The constructor's switch uses positions in this array, 0 to 3, so reordering these
     * attributes breaks its case labels.
     */
    private static final int[] TEXT_ATTRS = {
        android.R.attr.textSize,
        android.R.attr.typeface,
        android.R.attr.textStyle,
        android.R.attr.textColor
    };

    private Resources resources;
    /**
     * Holds the measured text size after updateLayout, but onBoundsChange overwrites it; both
     * intrinsic dimensions are read from it.
     */
    private Rect bounds;
    private TextPaint paint;
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    /**
     * Assigning text does not remeasure it; call updateLayout afterwards or the old layout keeps
     * drawing.
     */
    public CharSequence text = "";
    private StaticLayout layout;
    private ColorStateList colorStateList;
    private Path path;

    public TextAppearanceDrawable(Context context) {
        resources = context.getResources();
        bounds = new Rect();
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.density = resources.getDisplayMetrics().density;
        paint.setDither(true);

        final TypedArray taaArray = context.getTheme().obtainStyledAttributes(TEXT_APPEARANCE_ATTRS);
        // -1 is returned when the theme has no textAppearance, and the style lookup below is then
        // skipped.
        final int taResId = taaArray.getResourceId(0, -1);
        taaArray.recycle();

        TypedArray ta = null;
        if (taResId != -1) {
            ta = context.obtainStyledAttributes(taResId, TEXT_ATTRS);
        }

        ColorStateList textColor = null;
        Typeface typeface = null;
        // Used when the style sets no size; setTextSize treats it as pixels.
        int textSize = 15;
        int typefaceIndex = -1;
        int styleIndex = -1;
        if (ta != null) {
            // getIndexCount covers only attributes the style actually defines, and getIndex
            // returns a position in TEXT_ATTRS.
            for (int i = 0; i < ta.getIndexCount(); ++i) {
                int attr = ta.getIndex(i);
                switch (attr) {
                    case 0: // textSize
                        textSize = ta.getDimensionPixelSize(attr, textSize);
                        break;
                    case 1: // typeface
                        typefaceIndex = ta.getInt(attr, typefaceIndex);
                        break;
                    case 2: // textStyle
                        styleIndex = ta.getInt(attr, styleIndex);
                        break;
                    case 3: // textColor
                        textColor = ta.getColorStateList(attr);
                        break;
                }
            }
            ta.recycle();
        }

        if (textColor == null) {
            textColor = ColorStateList.valueOf(Color.BLACK);
        }

        setTextColor(textColor);
        setTextSize(textSize);

        // Values 1 to 3 choose a built-in family. Anything else, including the unset -1, leaves
        // typeface null, so the default from style is used.
        switch (typefaceIndex) {
            case 1:
                typeface = Typeface.SANS_SERIF;
                break;
            case 2:
                typeface = Typeface.SERIF;
                break;
            case 3:
                typeface = Typeface.MONOSPACE;
                break;
        }
        setTypefaceStyle(typeface, styleIndex);
    }

    /**
     * Set the text size.
     *
     * @param size Text size in pixels.
     */
    public void setTextSize(float size) {
        if (size != paint.getTextSize()) {
            paint.setTextSize(size);
            updateLayout();
        }
    }

    private void applyTypeface(Typeface tf) {
        if (paint.getTypeface() != tf) {
            paint.setTypeface(tf);
            updateLayout();
        }
    }

    /**
     * Set the text typeface and style.
     *
     * @param style            One of {@link Typeface#NORMAL}, {@link Typeface#BOLD},
     *                         {@link Typeface#ITALIC}, or {@link Typeface#BOLD_ITALIC}.
     */
    public void setTypefaceStyle(Typeface originalTypeface, int style) {
        // Style 0 and the unset -1 both take the else branch, which clears any fake bold and skew.
        if (style > 0) {
            final Typeface typeface;
            if (originalTypeface == null) {
                typeface = Typeface.defaultFromStyle(style);
            } else {
                typeface = Typeface.create(originalTypeface, style);
            }

            applyTypeface(typeface);

            // now compute what (if any) algorithmic styling is needed
            int typefaceStyle = typeface != null ? typeface.getStyle() : 0;
            // These are the requested style bits the typeface cannot supply. For example, style 3
            // (bold italic) on a typeface that is only bold (1) gives 3 & ~1 = 2, so the text is
            // skewed by -0.25 without fake bold.
            int need = style & ~typefaceStyle;
            paint.setFakeBoldText((need & Typeface.BOLD) != 0);
            paint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
        } else {
            paint.setFakeBoldText(false);
            paint.setTextSkewX(0);
            applyTypeface(originalTypeface);
        }
    }

    /**
     * Set the text color.
     *
     * @param colorStateList A {@link ColorStateList} object containing the attributes to use.
     */
    public void setTextColor(ColorStateList colorStateList) {
        this.colorStateList = colorStateList;
        // The colour is applied at once for the drawable's current state.
        updateColorForState(getState());
    }

    /**
     * (Re)update the layout.
     */
    public void updateLayout() {
        // When path is set, no layout is kept and the bounds are emptied, so both intrinsic sizes
        // become -1.
        if (path != null) {
            layout = null;
            bounds.setEmpty();
        } else {
            // The width is rounded up from the single-line width, so the text wraps only at
            // explicit line breaks; a width of 52.3 becomes 53.
            int width = (int)Math.ceil(Layout.getDesiredWidth(text, paint));
            layout = new StaticLayout(text, paint, width, alignment, 1.0f, 0.0f, true);
            bounds.set(0, 0, layout.getWidth(), layout.getHeight());
        }

        invalidateSelf();
    }

    private boolean updateColorForState(int[] stateSet) {
        // States the list does not match fall back to -1, which as an ARGB int is opaque white.
        int color = colorStateList.getColorForState(stateSet, -1);
        if (paint.getColor() != color) {
            paint.setColor(color);
            // Returning true tells the framework the drawable must be redrawn.
            return true;
        }

        return false;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // After this the intrinsic size reports the assigned bounds until the next updateLayout.
        this.bounds.set(bounds);
    }

    @Override
    public boolean isStateful() {
        return colorStateList.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        return updateColorForState(state);
    }

    @Override
    public int getIntrinsicHeight() {
        // -1 tells callers the drawable has no intrinsic height.
        return bounds.isEmpty() ? -1 : bounds.bottom - bounds.top;
    }

    @Override
    public int getIntrinsicWidth() {
        return bounds.isEmpty() ? -1 : bounds.right - bounds.left;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // save and restoreToCount keep the translation from affecting later drawing on the shared
        // canvas.
        int saveCanvas = canvas.save();
        canvas.translate(b.left, b.top);
        if (path == null) {
            layout.draw(canvas);
        } else {
            canvas.drawTextOnPath(text.toString(), path, 0, 0, paint);
        }
        canvas.restoreToCount(saveCanvas);
    }

    @Override
    public void setAlpha(int alpha) {
        if (paint.getAlpha() != alpha) {
            paint.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (paint.getColorFilter() != cf) {
            paint.setColorFilter(cf);
        }
    }

    @Override
    public int getOpacity() {
        // Text leaves uncovered pixels around the glyphs, so the drawable reports itself as
        // translucent.
        return PixelFormat.TRANSLUCENT;
    }

}
