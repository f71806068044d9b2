/*
 * Hides a floating action menu's main button and its icon when the list scrolls down fast, and
 * shows them again on any upward scroll. The private button is fetched by reflection. If it is
 * found, each view is scaled around its centre by its own animation, guarded by a one-element
 * boolean array that the animator listeners set and clear. If the lookup fails, the menu's own
 * showMenuButton and hideMenuButton do the work. A show or hide call made while that view is still
 * animating is ignored.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import android.animation.Animator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.lang.reflect.Field;

public final class FabScrollController extends RecyclerView.OnScrollListener {

    /**
     * Half the platform's short animation time, so the button pops in and out quickly.
     */
    private final int animDuration;

    // Set while the corresponding view is animating
    final boolean[] fabAnimating = new boolean[1];
    final boolean[] menuIconAnimating = new boolean[1];

    private final FloatingActionMenu menu;
    public final FloatingActionButton menuButton;
    final View menuIcon;

    public FabScrollController(final FloatingActionMenu menu) {
        this.menu = menu;
        // This is null when the reflective lookup fails, and showButtons and hideButtons branch on
        // that.
        this.menuButton = findMenuButton(menu);
        this.menuIcon = menu.getMenuIconView();
        this.animDuration = menu.getResources().getInteger(android.R.integer.config_shortAnimTime) / 2;
    }

    private static FloatingActionButton findMenuButton(final FloatingActionMenu menu) {
        //HACK: mMenuButton is private
        try {
            // getDeclaredField looks only at the runtime class itself, so a subclass of
            // FloatingActionMenu lands in the catch and yields null.
            Field field = menu.getClass().getDeclaredField("mMenuButton");
            field.setAccessible(true);
            return (FloatingActionButton) field.get(menu);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public final void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Only downward steps of more than 70 px per event hide the buttons. For example, dy = 40
        // changes nothing, while dy = -1 already shows them.
        if (dy > 70) {
            hideButtons();
        } else if (dy < 0) {
            showButtons();
        }
    }


    public final void showButtons() {
        if (menuButton != null) {
            showView(menuButton, fabAnimating);
            showView(menuIcon, menuIconAnimating);
        } else {
            menu.showMenuButton(true);
        }
    }

    public final void hideButtons() {
        if (menuButton != null) {
            hideView(menuButton, fabAnimating);
            hideView(menuIcon, menuIconAnimating);
        } else {
            menu.hideMenuButton(true);
        }
    }

    private void hideView(final View view, final boolean[] animating) {
        // A view that is animating, missing or already not VISIBLE is left alone, so repeated
        // scroll events start no new animations.
        if (animating[0] || view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }

        resetPivot(view);

        // The scale is reset to full size so the shrink always starts from 1 even if an earlier
        // show was cut short.
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);

        view.animate().scaleX(0.0f).scaleY(0.0f).setDuration(animDuration).setListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
                animating[0] = true;
            }

            @Override
            public void onAnimationEnd(Animator animation ) {
                animating[0] = false;
                // The view becomes INVISIBLE only after it has shrunk to zero, so it keeps its
                // layout space and showView can detect it later.
                view.setVisibility(View.INVISIBLE);
            }
        });
    }

    private static void resetPivot(final View view) {
        // The pivot goes to the centre, with integer division, so scaling shrinks toward and grows
        // from the middle.
        view.setPivotX(view.getWidth() / 2);
        view.setPivotY(view.getHeight() / 2);
    }

    private void showView(final View view, final boolean[] animating) {
        if (animating[0] || view == null || view.getVisibility() == View.VISIBLE) {
            return;
        }

        resetPivot(view);

        // The view starts at scale 0 and is made VISIBLE only once the animation starts, so it
        // never flashes at full size.
        view.setScaleX(0.0f);
        view.setScaleY(0.0f);

        view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(animDuration).setListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating[0] = true;
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating[0] = false;
            }
        });

    }
}
