/*
 * Image view for grid cells that keeps its height equal to its width, pads each side by the cell
 * padding dimension and, from API 16, crops drawing to that padding and uses the theme's
 * borderless selectable background.
 */
package com.meltarix.portal.androidmediakeyboard.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.meltarix.portal.androidmediakeyboard.R;

/**
 * Image that maintains a 1:1 aspect ratio and has borderless ripples
 */
public class SquareImageView extends AppCompatImageView {
  public SquareImageView(Context context) {
    this(context, null);
  }

  public SquareImageView(Context context, AttributeSet attrs) {
    super(context, attrs);

    setAdjustViewBounds(true);
    // FIT_XY stretches the image to the padded square.
    setScaleType(ScaleType.FIT_XY);

    int ripple = context.getResources().getDimensionPixelSize(R.dimen.mk_cell_padding);
    setPadding(ripple, ripple, ripple, ripple);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      // Cropping keeps the stretched image from drawing into the padding.
      setCropToPadding(true);
    }

    // borderless ripple
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

      TypedValue outValue = new TypedValue();
      context.getTheme()
          .resolveAttribute(R.attr.selectableItemBackgroundBorderless, outValue, true);
      setBackground(ContextCompat.getDrawable(context, outValue.resourceId));
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Passing the width spec for both sides makes height follow width, e.g. a 120px-wide cell is
    // 120px tall.
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
  }
}
