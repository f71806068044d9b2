package com.meltarix.portal.mobilemessenger.ui.fingerprint;

import android.content.Context;
import android.view.View;

/**
 * Implemented by FingerprintAnimatedView and NoOpFingerprintUi. On the animated one, bindViews
 * must run before any show or hide call, because those read the views and drawables it sets.
 */
public interface FingerprintUi {

    /**
     * Will bind views to the from view, also do any initialization steps needed (for example load the {@ref AnimatedVectorDrawable}s
     */
    void bindViews(Context context, View fromView);

    /**
     * Shows the UI in a idle state.
     * <p>
     * There should be a animated view that indicated that the system is listening <br>
     * and a info text.
     */
    void showIdle();

    /**
     * Shows the UI in a error state. You'll have to provide a text to show (for example 'Incorrect fingerprint').
     * <p>
     * There should be a animated view that indicates that something happened and the text.
     *
     * @param text            The text to show in the error state
     * @param showAfterAnimation Whether {@link #show()} is called when the animation ends
     */
    void showError(String text, boolean showAfterAnimation);

    /**
     * Shows the UI in a success state. You'll have to provide a post animation action to continue the flow.
     *
     * @param text                   The text to show in the success state
     * @param animationEndListener which will be called on animation end
     */
    void showSuccess(String text, AnimationEndListener animationEndListener);

    /**
     * Make previously hidden view visible.
     */
    void show();

    /**
     * Make the UI not visible and not processing events.
     */
    void hide();

    /**
     * The animated view calls this once when the tick animation ends. NoOpFingerprintUi calls it
     * at once, so callers must not rely on a delay.
     */
    interface AnimationEndListener {
        void onAnimationEnd();
    }
}
