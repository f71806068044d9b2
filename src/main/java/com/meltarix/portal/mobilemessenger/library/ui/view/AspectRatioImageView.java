/*
 * Image view that takes its measured width from the parent's size, whatever the measure mode, and
 * derives a height that keeps an aspect ratio. The ratio comes from the drawable's intrinsic size
 * when it has one, and from a dimension resource otherwise.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

import com.meltarix.portal.mobilemessenger.library.AppResources;

public final class AspectRatioImageView extends AppCompatImageView {

    /**
     * Reused on every measure pass so the resource lookup does not allocate a new holder.
     */
    private final TypedValue aspectRatioValue = new TypedValue();

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a drawable of known intrinsic size the height comes from the aspect ratio
        // resource, e.g. width 300 and ratio 1.5 give 200.
        if (getDrawable() == null || getDrawable().getIntrinsicWidth() <= 0
                || getDrawable().getIntrinsicHeight() <= 0) {
            getResources().getValue(AppResources.Dimen.fileImageAspectRatiodDimen, aspectRatioValue, true);
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, (int) (width / aspectRatioValue.getFloat()));
        } else {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final Drawable drawable = getDrawable();
            // Multiplying before dividing keeps integer precision, e.g. a 400 by 300 drawable at
            // width 1000 gives 300000 / 400 = 750.
            int height = drawable.getIntrinsicHeight() * width;
            setMeasuredDimension(width, height / drawable.getIntrinsicWidth());
        }
    }
}
