/*
 * Full-size placeholder shown while contacts load: it inflates its own layout, takes its
 * background colour from the theme, and lets callers show or hide the loading message.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;

public class LoadingContactsView extends RelativeLayout {
    public View loadingMessageView;

    public LoadingContactsView(Context context) {
        super(context);
        init();
    }

    public LoadingContactsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingContactsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public LoadingContactsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Inflates the layout into this view and looks up the message view at once, so views built
        // in code can use setShowLoadingMessage right after construction.
        View.inflate(getContext(), AppResources.Layout2.view_loading_contacts, this);
        loadingMessageView = findViewById(AppResources.Id.loading_contacts_message_view);

        // The colour is resolved from the secondaryBackgroundColor theme attribute through the
        // themed context, so it follows the app theme rather than a fixed value.
        setBackgroundColor(MessengerUtils.getThemeColor(MessengerUtils.getThemedContext(getContext()),
                AppResources.Attr.secondaryBackgroundColor));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Set again when this view is inflated from XML. setShowLoadingMessage needs it.
        loadingMessageView = findViewById(AppResources.Id.loading_contacts_message_view);
    }

    public void setShowLoadingMessage(boolean showLoadingMessage) {
        // INVISIBLE rather than GONE keeps the message's space, so toggling it does not shift the
        // rest of the layout.
        loadingMessageView.setVisibility(showLoadingMessage ? VISIBLE : INVISIBLE);
    }
}
