/*
 * A contact-picking screen built on ContactsSelectionFragment: it injects its dependencies on
 * creation, records a page view and sets the new-chat title on each resume, and on a row tap posts
 * onto the event bus the recipient built from that row's cursor. The remaining overrides fix the
 * parent's behaviour, with no excluded recipients, no recipients view and fixed adapter and
 * loading modes.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import org.greenrobot.eventbus.EventBus;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class ContactsListFragment extends ContactsSelectionFragment {

	public static final String TAG = "al";
	@Inject
	public EventBus eventBus;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Injection runs after super.onCreate, so eventBus is set before any click can reach
		// onItemClick.
		MessengerLibrary.INSTANCE.getComponent().inject(this);
	}

	@Override
	public final void onResume() {
		super.onResume();
		Analytics.trackPageView("contactslist");
		MessengerUtils.setFragmentTitleRes(this, R.string.msg_newconversation_new_chat);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		// The parent's click handling runs first, then the cursor at the tapped position is turned
		// into the posted recipient.
		Cursor cursor = getCursorAt(position);
		this.eventBus.post(createRecipient(cursor));
	}

	@Override
	protected final List<String> getExcludedRecipients() {
		return Collections.emptyList();
	}

	@Override
	protected final boolean showsRecipientsView() {
		return false;
	}

	@Override
	protected final int getAdapterMode() {
		return 1;
	}

	@Override
	protected final int getLoadingMode() {
		return 0;
	}
}
