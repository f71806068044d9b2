/*
 * Animator listener that show() sets on the chooser's slide-in. It makes the chooser visible when
 * the slide starts. When the slide ends or is cancelled, it re-attaches the snap helper, flattens
 * newlines in the label text and shows the play button on the centered item.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.animation.Animator;
import android.view.View;

import com.meltarix.portal.mobilemessenger.library.ui.adapter.RealEmotionChooserAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.misc.SimpleAnimatorListener;

public final class RealEmotionChooserView$4 extends SimpleAnimatorListener {

    final RealEmotionChooserView chooser;

    public RealEmotionChooserView$4(RealEmotionChooserView emotionChooserView) {
        super();
        chooser = emotionChooserView;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        chooser.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        // A cancelled slide-in still runs the end steps, so the snap helper is attached either
        // way.
        onAnimationEnd(animation);
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Attach comes first because flattenNewlines and getSnappedViewHolder find the centered
        // holder through the snap helper field, which is null before the first attach.
        chooser.attachSnapHelper();
        chooser.flattenNewlines();
        RealEmotionChooserAdapter.RealEmotionViewHolder.showPlayButton(chooser.getSnappedViewHolder());
    }
}
