/*
 * Holds one soft-keyboard visibility listener and otherwise measures and lays out like a plain
 * RelativeLayout.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Relative layout that holds a soft keyboard visibility listener.
 */
public class KeyboardAwareRelativeLayout extends RelativeLayout {
    /**
     * Null until setOnSoftKeyboardVisibilityListener is called, and may be set back to null.
     */
    private SoftKeyboardVisibilityListener softKeyboardListener;

    public KeyboardAwareRelativeLayout(final Context context) {
        super(context);
    }

    public KeyboardAwareRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardAwareRelativeLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // by default this has no listeners
        if (softKeyboardListener != null) {
            int oldHeight = MeasureSpec.getSize(heightMeasureSpec);
            int newHeight = getMeasuredHeight();
        }
        // The measure specs pass unchanged to RelativeLayout, whether or not a listener is set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnSoftKeyboardVisibilityListener(final SoftKeyboardVisibilityListener listener) {
        this.softKeyboardListener = listener;
    }

    /**
     * Declares no methods, so a listener can be stored but not called.
     */
    public interface SoftKeyboardVisibilityListener {
    }
}
