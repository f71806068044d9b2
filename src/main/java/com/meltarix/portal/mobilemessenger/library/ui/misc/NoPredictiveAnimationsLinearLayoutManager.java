/*
 * RecyclerView linear layout manager that opts out of predictive item animations, so RecyclerView
 * skips the pre-layout pass used to animate items entering or leaving.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * LinearLayoutManager whose only change is that supportsPredictiveItemAnimations() always returns false.
 */
public class NoPredictiveAnimationsLinearLayoutManager extends LinearLayoutManager {

    /**
     * Only the four-argument constructor used when inflating from XML is provided.
     */
    public NoPredictiveAnimationsLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
