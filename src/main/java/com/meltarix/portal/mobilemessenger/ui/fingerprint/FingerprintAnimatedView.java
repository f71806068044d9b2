/*
 * Drives the look of the fingerprint prompt. bindViews looks up the layout, icon and text views,
 * loads three animated vector drawables and tints each one with a theme color. The show methods
 * then swap the icon drawable, the text and the text color, and start that drawable's animation.
 * Each state method reads fields that only bindViews fills, so bindViews must run first. The error
 * and success states attach animation-end callbacks that remove themselves before reacting, while
 * show and hide only toggle the visibility of the outer layout.
 */
package com.meltarix.portal.mobilemessenger.ui.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meltarix.portal.mobilemessenger.R;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;

@TargetApi(Build.VERSION_CODES.M)
public final class FingerprintAnimatedView implements FingerprintUi {

    private View layoutView;
    private ImageView imageView;
    private TextView textView;
    private AnimatedVectorDrawable fingerprintDrawable;
    AnimatedVectorDrawable tickDrawable;
    AnimatedVectorDrawable crossDrawable;

    private int primaryTextColor, errorColor, secondaryTextColor;

    public FingerprintAnimatedView() {
        // Animated vector drawables and Animatable2 callbacks need API 23, so construction below
        // that level fails at once with IllegalStateException rather than later in bindViews.
        if (Build.VERSION.SDK_INT < 23) {
            throw new IllegalStateException("This should not be used on android below Marshmallow!");
        }
    }

    @Override
    public void bindViews(Context context, View fromView) {
        layoutView = fromView.findViewById(R.id.fingerprint_layout);
        imageView = (ImageView) fromView.findViewById(R.id.fingerprint_image);
        textView = (TextView) fromView.findViewById(R.id.fingerprint_text);

        fingerprintDrawable = (AnimatedVectorDrawable) ContextCompat.getDrawable(context, R.drawable.ic_show_fingerprint_animated);
        tickDrawable = (AnimatedVectorDrawable) ContextCompat.getDrawable(context, R.drawable.ic_fingerprint_to_tick_animated);
        crossDrawable = (AnimatedVectorDrawable) ContextCompat.getDrawable(context, R.drawable.ic_fingerprint_to_cross_animated);

        primaryTextColor = MessengerUtils.getThemeColor(context, R.attr.modalPrimaryTextColor);
        errorColor = MessengerUtils.getThemeColor(context, R.attr.destructiveActionColor);
        secondaryTextColor = MessengerUtils.getThemeColor(context, R.attr.modalSecondaryTextColor);

        // Each drawable is tinted once here, which fixes its color for every later state: the idle
        // fingerprint uses the primary text color, the cross the destructive color and the tick
        // the secondary text color.
        fingerprintDrawable.setTintList(ColorStateList.valueOf(primaryTextColor));
        crossDrawable.setTintList(ColorStateList.valueOf(errorColor));
        tickDrawable.setTintList(ColorStateList.valueOf(secondaryTextColor));
    }

    @Override
    public void showIdle() {
        textView.setText(R.string.msg_fingerprint_header);
        textView.setTextColor(primaryTextColor);
        imageView.setImageDrawable(fingerprintDrawable);
        fingerprintDrawable.start();
    }

    @Override
    public void show() {
        layoutView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        layoutView.setVisibility(View.GONE);
    }

    @Override
    public void showError(String text, boolean showAfterAnimation) {

        // Stopping a running cross first makes a repeated error restart the animation from its
        // beginning when start() is called below.
        if (crossDrawable.isRunning()) {
            crossDrawable.stop();
        }

        textView.setTextColor(errorColor);
        textView.setText(text);
        imageView.setImageDrawable(crossDrawable);

        if (showAfterAnimation) {
            // A callback is added only when asked for, and on end it clears every callback on the
            // cross drawable, so it fires once and callbacks do not pile up across repeated
            // errors.
            crossDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    crossDrawable.clearAnimationCallbacks();
                    show();
                }
            });
        }
        crossDrawable.start();
    }

    @Override
    public void showSuccess(String text, final AnimationEndListener listener) {
        imageView.setImageDrawable(tickDrawable);
        textView.setTextColor(secondaryTextColor);
        textView.setText(text);
        // A new callback is registered on each call and is cleared when its animation ends; with a
        // null listener the tick animation simply plays.
        tickDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                tickDrawable.clearAnimationCallbacks();

                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        });
        tickDrawable.start();
    }
}
