/*
 * Applies a color filter to menu item icons, one submenu level deep, and after layout to the
 * action bar's overflow button. The button is found by walking the view tree for an ImageButton
 * whose class simple name is OverflowMenuButton.
 */
package com.meltarix.portal.mobilemessenger.library.avatar;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.ColorInt;

public final class MenuTinter {
    public static void tintMenu(final Activity activity, final Menu menu, @ColorInt final int color) {
        tintMenuItems(activity, menu, color);
    }

    private static void tintMenuItems(final Activity activity, final Menu menu, @ColorInt final int color) {
        // Only direct submenu items are tinted; deeper nesting is not visited.
        for (int i = 0, size = menu.size(); i < size; i++) {
            final MenuItem item = menu.getItem(i);
            tintIcon(item, color);
            if (item.hasSubMenu()) {
                final SubMenu subMenu = item.getSubMenu();
                for (int j = 0; j < subMenu.size(); j++) {
                    final MenuItem subItem = subMenu.getItem(j);
                    tintIcon(subItem, color);
                }
            }
        }
        // The home view only serves as something to post on; posting delays the overflow search
        // until after the pending layout pass. Without a home view, the overflow button stays
        // untinted.
        final View homeView = activity.findViewById(android.R.id.home);
        if (homeView != null) {
            // An alpha of 0 means the button's image alpha is left unchanged.
            homeView.post(() -> tintOverflowButton(activity, color, 0));
        }
    }

    public static void tintIcon(final MenuItem item, @ColorInt final int color) {
        final Drawable drawable = item.getIcon();
        if (drawable != null) {
            // mutate() keeps the filter off other drawables that share the same resource state.
            drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Depth-first search. The varargs act as an optional root: the first call passes none and
     * starts at the framework action_bar view if getIdentifier finds it (it returns 0 otherwise),
     * or else at the root of the content view. Recursive calls pass the child group.
     */
    private static ImageButton findOverflowButton(final Activity activity, final ViewGroup... optionalRoot) {
        final ViewGroup rootView;
        if (optionalRoot.length == 0) {
            final int actionBarId = activity.getResources().getIdentifier("action_bar", "id", "android");
            final ViewGroup actionBar = actionBarId != 0 ? activity.findViewById(actionBarId) : null;
            if (actionBar != null) { //action bar found
                rootView = actionBar;
            } else { //action bar not found, try to find overflow button at the most top view

                final View contentView = activity.findViewById(android.R.id.content);
                rootView = (ViewGroup) contentView.getRootView();
            }
        } else {
            rootView = optionalRoot[0];
        }
        ImageButton overflow = null;
        for (int i = 0, childCount = rootView.getChildCount(); i < childCount; i++) {
            final View child = rootView.getChildAt(i);
            if (child instanceof ImageButton && child.getClass().getSimpleName().equals("OverflowMenuButton")) {
                overflow = (ImageButton) child;
            } else if (child instanceof ViewGroup) {
                // A recursive miss returns null, so the loop continues; the first match found
                // stops the search.
                overflow = findOverflowButton(activity, (ViewGroup) child);
            }
            if (overflow != null) {
                break;
            }
        }
        return overflow;
    }

    private static void tintOverflowButton(final Activity activity, @ColorInt final int color, final int imageAlpha) {
        final ImageButton overflow = findOverflowButton(activity);
        if (overflow != null) {
            overflow.setColorFilter(color);
            if (imageAlpha > 0) {
                overflow.setImageAlpha(imageAlpha);
            }
        }
    }
}
