/*
 * Narrows the inherited contact-selection screen into a picker. It reports that no recipients view
 * is shown and excludes no one. On each row click it lets the superclass handle the click, then
 * posts a recipient built from that row's cursor on the injected EventBus.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

public final class MediaSelectionFragment extends ContactsSelectionFragment {

    @Inject
    public org.greenrobot.eventbus.EventBus eventBus;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills eventBus, which onItemClick needs to post the picked recipient.
        MessengerLibrary.INSTANCE.getComponent().inject(this);
    }

    @Override protected boolean showsRecipientsView() {
        return false;
    }

    @Override
    protected List<String> getExcludedRecipients() {
        // An empty list, so no contact is kept out of the selection.
        return Collections.emptyList();
    }

    @Override
    protected int getAdapterMode() {
        return 1;
    }

    @Override
    protected int getLoadingMode() {
        return 1;
    }

    @Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        super.onItemClick(parent, v, position, id);
        Cursor cursor = getCursorAt(position);
        // The recipient built from the clicked row is handed to eventBus.post after the superclass
        // has handled the click.
        eventBus.post(createRecipient(cursor));
    }
}
