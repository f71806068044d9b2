/*
 * Copies an item's body into the row's status text view. bindView looks up the view by id and must
 * run first. bind sets the text on every call, so a recycled row never keeps an earlier status.
 */
package com.meltarix.portal.mobilemessenger.library.ui.chatbinders;

import android.view.View;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.library.AppResources;

import javax.inject.Inject;

public final class StatusTextBinder<T extends StatusTextBinder.StatusItem> implements ItemBinder<T> {
    private TextView statusView;

    @Inject
    public StatusTextBinder() {

    }

    @Override
    public final void bindView(final View root) {
        statusView = root.findViewById(AppResources.Id.text_status);
    }

    @Override
    public final void bind(final T statusItem) {
        statusView.setText(statusItem.getBody());
    }

    public interface StatusItem {
        String getBody();
    }
}
