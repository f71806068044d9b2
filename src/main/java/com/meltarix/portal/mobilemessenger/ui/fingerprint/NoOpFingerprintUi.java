/*
 * Implements the fingerprint UI contract without drawing anything: every method is empty except
 * showSuccess, which calls the listener immediately, so callers that wait for the success
 * animation still continue their flow.
 */
package com.meltarix.portal.mobilemessenger.ui.fingerprint;

import android.content.Context;
import android.view.View;

public final class NoOpFingerprintUi implements FingerprintUi {
    @Override
    public void showSuccess(String text, AnimationEndListener animationEndListener) {
        if (animationEndListener != null) {
            animationEndListener.onAnimationEnd();
        }
    }

    @Override
    public void showIdle() {

    }

    @Override
    public void bindViews(Context c, View activity) {

    }

    @Override
    public void showError(String text, boolean showAfterAnimation) {

    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }
}
