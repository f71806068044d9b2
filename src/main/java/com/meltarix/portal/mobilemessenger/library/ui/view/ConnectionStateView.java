/*
 * Shows a banner that reports whether the connection is online or offline. Each animated call
 * slides the view down from its current offset in 100 ms while fading the background to the
 * state's color. After a 1200 ms delay it slides back up over 500 ms: fully out of sight for
 * online, but only to the minimized offset for offline, so a strip stays visible. animatorSet
 * holds the current run, and a new show call first ends any started run without its callbacks.
 * Protected hooks fire at start, end and cancel so subclasses can react.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.view.ConnectionListener2;

/**
 * This view is displayed on each connection state lost or gained.
 * The connection state view contains a text telling whether the connection is online or offline.
 * On each callback to a new state a running animation is stopped and a new one is started.
 */
public class ConnectionStateView extends AppCompatTextView implements ConnectionListener2 {

    static final String TAG = ConnectionStateView.class.getSimpleName();

    private int connectedBackground;
    int connectedTextColor;
    private int offlineBackground;
    int offlineTextColor;
    /**
     * fullHeight is read in pixels from the layout_height attribute and is the translation that
     * hides the view entirely; minimizedTranslation leaves the minimized height showing.
     */
    float fullHeight;
    float minimizedTranslation;

    private AnimatorSet animatorSet;
    /**
     * Code of a state to show after the current animation ends, using the values listed in
     * applyPendingState; 0 means none.
     */
    private int pendingState;

    public ConnectionStateView(Context context) {
        super(context);
        init(context, null);
    }

    public ConnectionStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ConnectionStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        connectedBackground = Color.BLUE;
        connectedTextColor = Color.WHITE;
        offlineBackground = Color.RED;
        offlineTextColor = Color.WHITE;
        fullHeight = 0;
        // Without attributes both offsets stay 0, so translation neither hides nor minimizes the
        // view.
        minimizedTranslation = fullHeight;
        if (attrs != null) {
            TypedArray style = context.obtainStyledAttributes(attrs, AppResources.Styleable.ConnectionStateView);
            connectedBackground = style.getColor(AppResources.Styleable.ConnectionStateView_connectedBackground, connectedBackground);
            connectedTextColor = style.getColor(AppResources.Styleable.ConnectionStateView_connectedTextColor, connectedTextColor);
            offlineBackground = style.getColor(AppResources.Styleable.ConnectionStateView_offlineBackground, offlineBackground);
            offlineTextColor = style.getColor(AppResources.Styleable.ConnectionStateView_offlineTextColor, offlineTextColor);
            // layout_height is a framework attribute outside the view's own styleable set, so it
            // is read through a separate array with a default of 0.
            TypedArray attributeArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_height});
            fullHeight = attributeArray.getDimensionPixelSize(0, 0);
            attributeArray.recycle();
            // For example, a layout height of 96 px and a minimizedHeight of 24 px give 72, so a
            // translation of -72 leaves the bottom 24 px on screen.
            minimizedTranslation = fullHeight - style.getDimension(AppResources.Styleable.ConnectionStateView_minimizedHeight, 0);
            style.recycle();
        }
        // Starts fully above its own top, out of sight.
        setTranslationY(-fullHeight);
    }

    @Override
    public final synchronized void showOnline(boolean animated) {
        Logger2.debug2(TAG, "Show connection online with animation " + animated);
        // A run still in progress is ended first so its listeners cannot hide the view or fire
        // hooks after this call.
        if (animatorSet != null && animatorSet.isStarted()) {
            resetAnimation();
        }
        // Without animation the view is hidden at once and only the end hook runs; the start hook
        // is not called.
        if (!animated) {
            hideImmediately();
            ConnectionStateView.this.onOnlineEnd();
            return;
        }

        final Animator visibilityAnimator = createSlideInAnimator();
        final Animator colorAnimator = createColorAnimator(connectedBackground);
        // Slides from 0 to fully hidden. Its start delay counts from the end of the slide-in, so
        // the banner stays down for about 1200 ms.
        final ObjectAnimator slideOutAnimator = ObjectAnimator.ofFloat(this, "translationY", 0, -fullHeight);
        slideOutAnimator.setDuration(500);
        slideOutAnimator.setStartDelay(1200);

        animatorSet = new AnimatorSet();
        // The slide-in and the color fade run together, and the slide-out follows the slide-in.
        animatorSet.play(visibilityAnimator).with(colorAnimator);
        animatorSet.play(slideOutAnimator).after(visibilityAnimator);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationStart(Animator animation) {
                Logger2.debug2(TAG, "Show connection online animation start");
                ConnectionStateView.this.onOnlineStart();
                ConnectionStateView.this.setTextColor(connectedTextColor);
                ConnectionStateView.this.setText(AppResources.StringRes.msg_connection_status_view_connected);
                ConnectionStateView.this.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onAnimationEnd(Animator animation) {
                Logger2.debug2(TAG, "Show connection online animation end");
                ConnectionStateView.this.setText("");
                // The online run ends with the view gone, then any pending state is applied before
                // the end hook runs.
                ConnectionStateView.this.setVisibility(View.GONE);
                ConnectionStateView.this.applyPendingState();
                ConnectionStateView.this.onOnlineEnd();
            }

            @Override
            public final void onAnimationCancel(Animator animation) {
                ConnectionStateView.this.hideImmediately();
                ConnectionStateView.this.onOnlineCancel();
            }

            @Override
            public final void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }

    @Override
    public final synchronized void showOffline(boolean animated) {
        Logger2.debug2(TAG, "Show connection offline, with animation: " + animated);
        if (animatorSet != null && animatorSet.isStarted()) {
            resetAnimation();
        }
        if (!animated) {
            // Without animation the offline banner appears at once in its minimized position, with
            // the offline color and no text.
            setBackgroundColor(offlineBackground);
            setTextColor(offlineTextColor);
            setText("");
            setTranslationY(-minimizedTranslation);
            setVisibility(View.VISIBLE);
            ConnectionStateView.this.onOfflineEnd();
            return;
        }

        final Animator visibilityAnimator = createSlideInAnimator();
        final Animator colorAnimator = createColorAnimator(offlineBackground);
        // The offline slide-out stops at -minimizedTranslation, leaving the minimized strip
        // visible.
        final ObjectAnimator slideOutAnimator = ObjectAnimator.ofFloat(this, "translationY", 0, -minimizedTranslation);
        slideOutAnimator.setDuration(500);
        slideOutAnimator.setStartDelay(1200);

        animatorSet = new AnimatorSet();
        animatorSet.play(visibilityAnimator).with(colorAnimator);
        animatorSet.play(slideOutAnimator).after(visibilityAnimator);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationStart(Animator animation) {
                Logger2.debug2(TAG, "Show offline animation start");
                ConnectionStateView.this.onOfflineStart();
                ConnectionStateView.this.setTextColor(offlineTextColor);
                ConnectionStateView.this.setText(AppResources.StringRes.msg_connection_status_view_offline);
                ConnectionStateView.this.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onAnimationEnd(Animator animation) {
                Logger2.debug2(TAG, "Show offline animation end");
                ConnectionStateView.this.setText("");
                // Unlike the online end, visibility stays VISIBLE here so the minimized strip
                // remains.
                ConnectionStateView.this.applyPendingState();
                ConnectionStateView.this.onOfflineEnd();
            }

            @Override
            public final void onAnimationCancel(Animator animation) {
                ConnectionStateView.this.setText("");
                // A cancelled offline run is left in the minimized position rather than hidden.
                ConnectionStateView.this.setTranslationY(-minimizedTranslation);
                ConnectionStateView.this.onOfflineCancel();
            }

            @Override
            public final void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }

    public final synchronized void cancelAnimation() {
        if (animatorSet != null && animatorSet.isStarted()) {
            // Cancelling a started set calls onAnimationCancel and then onAnimationEnd on its
            // listeners, so both the cancel and end handlers of the current run execute.
            animatorSet.cancel();
        }
    }

    private Animator createSlideInAnimator() {
        // Starts from the current translation, so an offline banner that is already minimized
        // slides down from there without jumping.
        final ObjectAnimator result = ObjectAnimator.ofFloat(this, "translationY", getTranslationY(), 0);
        result.setDuration(100);
        return result;
    }

    private Animator createColorAnimator(int color) {
        // The background must be a ColorDrawable, as setBackgroundColor leaves it. With no
        // background yet, the fade starts and ends at the target color.
        int from = getBackground() != null ? ((ColorDrawable) getBackground()).getColor() : color;
        // This resolves to ValueAnimator.ofObject with no target; the update listener below
        // applies each frame's color.
        final ValueAnimator result = ObjectAnimator.ofObject(new ArgbEvaluator(), from, color);
        result.setDuration(100);
        result.addUpdateListener(this::applyBackgroundColor);
        return result;
    }

    private void applyBackgroundColor(ValueAnimator animation) {
        int color = (Integer) animation.getAnimatedValue();
        setBackgroundColor(color);
    }

    final synchronized void applyPendingState() {
        // Replays a recorded state once and then clears it. Both animated end handlers call this,
        // so the recorded state follows the one just shown.
        if (pendingState > 0) {
            // 1: online, 2: offline, 3: offline animated, 4: online animated
            switch (pendingState) {
                case 1:
                    showOnline(false);
                    break;

                case 2:
                    showOffline(false);
                    break;

                case 3:
                    showOffline(true);
                    break;

                case 4:
                    showOnline(true);
                    break;
                default:
                    break;
            }
            pendingState = 0;
        }
    }

    private void resetAnimation() {
        // Clears any pending state and hides the view. Listeners are removed before end() and
        // cancel(), so the old run's end and cancel handlers never run, and end() first jumps its
        // animators to their final values.
        pendingState = 0;
        setText("");
        setVisibility(View.GONE);
        animatorSet.removeAllListeners();
        animatorSet.end();
        animatorSet.cancel();
    }

    /**
     * Hides the view at once: empty text, translated fully out of sight and gone.
     */
    final void hideImmediately() {
        setText("");
        setTranslationY(-fullHeight);
        setVisibility(View.GONE);
    }

    /**
     * Hooks for subclasses, empty here. Start hooks run when an animated set starts, and end hooks
     * run after an animated run or a non-animated call. Cancel hooks run only when a run is
     * cancelled while its listeners are still attached.
     */
    protected void onOnlineStart() {

    }

    protected void onOnlineEnd() {

    }

    protected void onOnlineCancel() {

    }

    protected void onOfflineStart() {

    }

    protected void onOfflineEnd() {

    }

    protected void onOfflineCancel() {

    }
}
