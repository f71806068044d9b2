/*
 * Turns the continuous offsets reported by an AppBarLayout into three discrete states and calls
 * the abstract onStateChanged only when the state actually changes. Subclasses implement
 * onStateChanged, and the last state seen is kept in currentState.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import androidx.annotation.IntDef;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class AppBarStateListener implements AppBarLayout.OnOffsetChangedListener {

    @IntDef({
            AppBarState.EXPANDED,
            AppBarState.COLLAPSED,
            AppBarState.IDLE
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface AppBarState {
        int EXPANDED = 0x01;
        int COLLAPSED = 0x02;
        int IDLE = 0x03;
    }

    /**
     * Starts as IDLE, so a first offset between the two ends reports nothing, while a first offset
     * of 0 reports EXPANDED.
     */
    private int currentState = AppBarState.IDLE;

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        // An offset of 0 means fully expanded. An offset whose magnitude reaches the total scroll
        // range means collapsed; for example, -200 with a range of 200 is COLLAPSED. Anything in
        // between is IDLE.
        if (i == 0) {
            if (currentState != AppBarState.EXPANDED) {
                onStateChanged(AppBarState.EXPANDED);
            }
            currentState = AppBarState.EXPANDED;
        } else if (Math.abs(i) >= appBarLayout.getTotalScrollRange()) {
            if (currentState != AppBarState.COLLAPSED) {
                onStateChanged(AppBarState.COLLAPSED);
            }
            currentState = AppBarState.COLLAPSED;
        } else {
            if (currentState != AppBarState.IDLE) {
                onStateChanged(AppBarState.IDLE);
            }
            currentState = AppBarState.IDLE;
        }
    }

    public abstract void onStateChanged(@AppBarState int state);
}
