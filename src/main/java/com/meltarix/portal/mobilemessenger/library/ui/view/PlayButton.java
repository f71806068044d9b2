/*
 * A clickable frame that inflates a play-button layout holding an icon and a spinner, and shows
 * the spinner in place of the icon while progress is enabled.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.meltarix.portal.mobilemessenger.library.AppResources;

public final class PlayButton extends FrameLayout {

    private View iconView;
    private View spinnerView;

    public PlayButton(Context context) {
        super(context);

        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue,
            true);
        // With resolveRefs true, resourceId holds the drawable the theme's selectable-item
        // attribute points to. Setting it as the foreground draws the touch feedback over the
        // children.
        setForeground(ContextCompat.getDrawable(getContext(), outValue.resourceId));

        inflate(getContext(), AppResources.Layout2.view_play_button, this);
    }

    public PlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue,
            true);
        setForeground(ContextCompat.getDrawable(getContext(), outValue.resourceId));

        inflate(getContext(), AppResources.Layout2.view_play_button, this);
    }

    @Override
    protected final void onFinishInflate() {
        // The child references are filled here, once inflation from XML completes.
        // setProgressEnabled depends on them being non-null.
        super.onFinishInflate();
        View findViewById = findViewById(AppResources.Id.play_button_icon);
        this.iconView = findViewById;

        findViewById = findViewById(AppResources.Id.play_button_spinner);
        this.spinnerView = findViewById;
    }

    public final void setProgressEnabled(boolean enabled) {
        View view = this.iconView;
        // 4 and 0 are View.INVISIBLE and View.VISIBLE. Invisible rather than gone keeps the hidden
        // child's space, so the frame keeps its size across the swap.
        view.setVisibility(enabled ? 4 : 0);
        view = this.spinnerView;
        view.setVisibility(enabled ? 0 : 4);
    }
}
