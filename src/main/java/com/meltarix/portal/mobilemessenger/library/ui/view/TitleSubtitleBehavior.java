package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Layout behavior of the expanded title and subtitle of the group settings header: the view sits
 * above the app bar's bottom edge by the start margin, moves with the app bar while it collapses,
 * and fades out as it goes.
 */
public class TitleSubtitleBehavior extends CoordinatorLayout.Behavior<View> {

    private final Context context;
    private int startMarginBottom;

    public TitleSubtitleBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * The dimension resource gives the distance between the view and the bottom of the expanded
     * app bar.
     */
    public void setStartMarginBottom(int dimenRes) {
        startMarginBottom = context.getResources().getDimensionPixelSize(dimenRes);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        AppBarLayout appBar = (AppBarLayout) dependency;
        child.setY(appBar.getBottom() - startMarginBottom - child.getHeight());
        int range = appBar.getTotalScrollRange();
        // 0 while the app bar is expanded, 1 once it is fully collapsed.
        float collapsed = range == 0 ? 0f : Math.min(1f, -appBar.getTop() / (float) range);
        child.setAlpha(1f - collapsed);
        return true;
    }
}
