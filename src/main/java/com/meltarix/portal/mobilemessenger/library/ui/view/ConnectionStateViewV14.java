/*
 * Connection banner that also recolors an attached action bar to match the state. Each constructor
 * loads the drawables once, after the superclass is built. While the online banner runs, the
 * overridden hooks switch the action bar to the online drawable, then restore the default action
 * bar background when that run ends or is cancelled. Every offline hook keeps the offline drawable
 * in place. Until setActionBar supplies a bar, the hooks do nothing.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;

public class ConnectionStateViewV14 extends ConnectionStateView {

    private ActionBar actionBar;
    private Drawable restoredBackground;
    /**
     * A separate field from the superclass's private color field of the same name.
     */
    private Drawable offlineBackground;
    private Drawable onlineBackground;

    public ConnectionStateViewV14(Context context) {
        super(context);
        initDrawables(context);
    }

    public ConnectionStateViewV14(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initDrawables(context);
    }

    public ConnectionStateViewV14(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        initDrawables(context);
    }

    public void setActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    @Override
    protected final void onOnlineStart() {
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(onlineBackground);
        }
    }

    @Override
    protected final void onOnlineEnd() {
        // Puts back ab_background, so the online color shows only while the online banner runs.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(restoredBackground);
        }
    }

    @Override
    protected final void onOnlineCancel() {
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(restoredBackground);
        }
    }

    @Override
    protected final void onOfflineStart() {
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(offlineBackground);
        }
    }

    @Override
    protected final void onOfflineEnd() {
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(offlineBackground);
        }
    }

    @Override
    protected final void onOfflineCancel() {
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(offlineBackground);
        }
    }

    private void initDrawables(Context context) {
        restoredBackground = ContextCompat.getDrawable(context, AppResources.DrawableRes.ab_background);
        // The offline and online drawables are resolved from the same theme attribute, each
        // through its own getDrawable call.
        offlineBackground = ContextCompat.getDrawable(context, MessengerUtils.getThemeResourceId(context, AppResources.Attr.navigationBarBarTintColor));
        onlineBackground = ContextCompat.getDrawable(context, MessengerUtils.getThemeResourceId(context, AppResources.Attr.navigationBarBarTintColor));
    }
}
