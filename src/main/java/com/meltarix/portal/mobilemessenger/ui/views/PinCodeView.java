/*
 * Draws a row of dot images that shows how many PIN digits have been entered. Each slot is a
 * square PinDotImageView, kept in dotViews in the same order as the layout's children.
 * initAttributes reads the styled attributes and builds the first row. setPinLength grows or trims
 * the row, and updateDots picks a full or empty drawable for each dot and records the count that
 * getEnteredPinLength returns. Changing a drawable, the length or the tints resets the row to zero
 * filled dots.
 */
package com.meltarix.portal.mobilemessenger.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.meltarix.portal.mobilemessenger.library.AppResources;

import java.util.ArrayList;
import java.util.List;

public class PinCodeView extends LinearLayout {

	private Drawable emptyDotDrawable, fullDotDrawable;

	public List<ImageView> dotViews;

	private int dotMargin;

	private int enteredPinLength;

	public int dotColor;

	public PinCodeView(Context context) {
		super(context);
		initAttributes(context, null);
	}

	public PinCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public PinCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PinCodeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initAttributes(context, attrs);
	}

	public void setEmptyDotDrawable(Drawable emptyDotDrawable) {
		this.emptyDotDrawable = emptyDotDrawable;
		updateDots(0);
	}

	public void setFullDotDrawable(Drawable fullDotDrawable) {
		this.fullDotDrawable = fullDotDrawable;
		updateDots(0);
	}

	public void setPinLength(int length) {

		// Trimming removes the trailing children and narrows dotViews to the same count so the two
		// stay aligned; growing adds only the missing dots and keeps the existing ones.
		if (length < dotViews.size()) {
			removeViews(length, dotViews.size() - length);
			dotViews = dotViews.subList(0, length);
		} else {
			int start = dotViews.size();
			for (int i = start; i < length; i++) {
				ImageView view = new PinDotImageView(getContext());
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				params.setMargins(dotMargin, 0, dotMargin, 0);
				view.setLayoutParams(params);
				addView(view);
				dotViews.add(view);
			}
		}
		updateDots(0);
	}

	public final void updateDots(int numOfDots) {
		enteredPinLength = numOfDots;
		for (int i = 0; i < dotViews.size(); i++) {
			// Dot i is full when i < numOfDots. With four dots and numOfDots 2, dots 0 and 1 are
			// full and dots 2 and 3 are empty; 0 empties them all, and any value above the length
			// fills them all.
			dotViews.get(i)
					.setImageDrawable(numOfDots - 1 >= i ? fullDotDrawable : emptyDotDrawable);
		}
	}

	public final void clearDotTints() {
		for (ImageView view : dotViews) {
			view.setColorFilter(null);
		}
		updateDots(0);
	}

	public int getEnteredPinLength() {
		return enteredPinLength;
	}

	private void initAttributes(Context context, AttributeSet attrs) {

		// dotViews and dotMargin must be set before setPinLength runs below, because it appends to
		// this list and applies the margin to each new dot.
		dotViews = new ArrayList<>();

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);


		// Without attributes no TypedArray is created and the defaults apply: btn_minus for the
		// empty dot, btn_plus for the full dot, a 25 px margin, four dots and red for dotColor.
		TypedArray a = attrs == null ? null : context.obtainStyledAttributes(attrs, AppResources.StyleableAttrs.PinCodeView, 0, 0);

		emptyDotDrawable = a == null ? ContextCompat.getDrawable(context, android.R.drawable.btn_minus)
				: ContextCompat.getDrawable(context, a.getResourceId(0, android.R.drawable.btn_minus));
		fullDotDrawable = a == null ? ContextCompat.getDrawable(context, android.R.drawable.btn_plus)
				: ContextCompat.getDrawable(context, a.getResourceId(2, android.R.drawable.btn_plus));
		dotMargin = a != null ? a.getDimensionPixelSize(3, 25) : 25;
		setPinLength(a != null ? a.getInt(4, 4) : 4);
		dotColor = a != null ? a.getColor(1, Color.RED) : Color.RED;

		if (a != null) {
			a.recycle();
		}
	}

	final static class PinDotImageView extends AppCompatImageView {
		PinDotImageView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// Forces a square from the smaller measured side, so 40x60 becomes 40x40, which keeps
			// every dot square whatever the drawable's own proportions.
			int measuredW = getMeasuredWidth();
			int measuredH = getMeasuredHeight();
			if (measuredH > measuredW) {
				setMeasuredDimension(measuredW, measuredW);
			} else {
				setMeasuredDimension(measuredH, measuredH);
			}
		}
	}
}
