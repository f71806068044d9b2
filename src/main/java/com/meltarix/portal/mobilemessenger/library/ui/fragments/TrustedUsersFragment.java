/*
 * Loads users through a cursor loader into a RecyclerView and handles taps, selection and swipes
 * on the rows. A tap posts a MediaAttachment with the row's contact identifier. Selection events
 * from the event bus start or finish an action mode whose subtitle is the selected name. A swipe
 * or the action-mode untrust item removes trust and offers an undo snackbar that restores the
 * saved key id. The action mode and selected row are saved across recreation and re-applied once
 * the first load finishes. The bus subscription lasts from onResume to onPause.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.meltarix.portal.emojify.EmojiDetector;
import com.meltarix.portal.mobilemessenger.data.TrustedUser;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.ChatRepository;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.avatar.AvatarLoader;
import com.meltarix.portal.mobilemessenger.library.avatar.MenuTinter;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.model.MediaAttachment;
import com.meltarix.portal.mobilemessenger.library.model.ContactSelectedEvent;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ContactListAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.CursorRecyclerAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.misc.RecyclerTapListener;
import com.meltarix.portal.mobilemessenger.library.ui.misc.SwipeActionCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import javax.inject.Inject;

/**
 * Implements a list of all users with trusted keys.
 */
public class TrustedUsersFragment extends Fragment implements
	RecyclerTapListener.ItemClickListener,
	androidx.loader.app.LoaderManager.LoaderCallbacks,
	UntrustListener
{

	public static final String TAG = "ao";
	/**
	 * Keys for the action-mode state written in onSaveInstanceState and read back in
	 * onLoadFinished.
	 */
	private static final String ACTION_MODE = "action_mode_enabled";
	private static final String SELECTED_USER_POS = "selected_user_position";
	private static final String SELECTED_USER_NAME = "selected_user_name";

	@Inject
	public ChatRepository<androidx.loader.content.CursorLoader, Cursor> cursorLoaderProvider;
	@Inject
	public UserDataStore trustedUserStore;
	@Inject
	public AvatarLoader itemFormatter;
	@Inject
	public EventBus eventBus;
	@Inject
	public DisplayNameResolver displayNameResolver;
	@Inject
	public EmojiDetector emojiProcessor;

	private ActionMode actionMode;
	private CursorRecyclerAdapter adapter;
	private ActionModeCallback actionModeCallback;
	private View progressView;
	private RecyclerView recyclerView;
	/**
	 * Kept from onCreate until the first onLoadFinished applies it and clears it, since the
	 * selection can only be restored once rows are loaded.
	 */
	private Bundle savedState;
	private View emptyView;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_trusted_users, container, false);
	}


	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MessengerLibrary.INSTANCE.getComponent().inject(this);
		savedState = savedInstanceState;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		FragmentActivity activity = getActivity();
		if (activity != null) {
			recyclerView = (RecyclerView) view.findViewById(R.id.trusted_users_list);
			recyclerView.setLayoutManager(new LinearLayoutManager(activity));

			// The row adapter is wrapped by CursorRecyclerAdapter, which owns the cursor and
			// selected position that the rest of this class reads.
			ContactListAdapter baseAdapter = new ContactListAdapter(activity, 0, itemFormatter,
				trustedUserStore, displayNameResolver);
			baseAdapter.setEmojiDetector(emojiProcessor);

			adapter = new CursorRecyclerAdapter(activity, baseAdapter, eventBus, displayNameResolver);
			recyclerView.setAdapter(adapter);
			recyclerView.addOnItemTouchListener(new RecyclerTapListener(activity, this));
		}

		// This fragment is passed in as the UntrustListener, so swipe actions lead to
		// onUntrustRequested.
		SwipeActionCallback callback = new SwipeActionCallback(getActivity(), this);
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(recyclerView);

		emptyView = view.findViewById(android.R.id.empty);
		progressView = view.findViewById(android.R.id.progress);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Progress is shown and the empty view hidden until onLoadFinished reports the row count.
		progressView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.INVISIBLE);
		Logger2.debug2(TAG, "calling initLoader()");
		// Loader id 0 with no arguments; initLoader reuses an existing loader of that id instead
		// of creating a new one.
		androidx.loader.app.LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	@Override
	public final androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return this.cursorLoaderProvider.loadAll();
	}

	@Override
	public final void onLoadFinished(androidx.loader.content.Loader loader, Object newData) {
		// The raw LoaderCallbacks type delivers the data as Object, so it is cast back to Cursor.
		Cursor data = (Cursor) newData;
		Logger2.debug2(TAG, "loaded data, count = " + data.getCount());
		progressView.setVisibility(View.INVISIBLE);
		adapter.swapCursor(data);
		emptyView.setVisibility(data.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
		// Restores the selection only after the data is swapped in, then clears savedState so
		// later reloads do not restart the action mode.
		if (savedState != null) {
			if (savedState.getBoolean(ACTION_MODE)) {
				int position = savedState.getInt(SELECTED_USER_POS);
				adapter.setSelectedPosition(position);
				showActionMode(savedState.getString(SELECTED_USER_NAME));
			}
			savedState = null;
		}
	}

	@Override
	public final void onLoaderReset(androidx.loader.content.Loader loader) {
		// Drops the adapter's reference to the cursor the loader is resetting.
		adapter.swapCursor((Cursor) null);
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so bus events are handled only while the
		// fragment is resumed.
		eventBus.register(this);
	}

	@Subscribe
	public void onEvent(ContactSelectedEvent event) {

		// A selection starts or updates the action mode; a deselection finishes it, which clears
		// the selection in onDestroyActionMode.
		if (event.selected) {
			showActionMode(event.displayName);
		} else {
			if (actionMode != null) {
				actionMode.finish();
			}
		}
		Logger2.debug2(TAG, "Starting action mode");
	}

	@Override
	public final void onItemClicked(int position) {
		Cursor cursor = adapter.cursor;
		if (cursor != null) {
			// The adapter shares this cursor, so its position is saved and restored around the
			// lookup; an out-of-range position does nothing.
			int originalPosition = cursor.getPosition();

			if (cursor.moveToPosition(position)) {
				String jid = MessengerUtils.getContactIdentifier(cursor);
				MediaAttachment event = new MediaAttachment(jid);
				eventBus.post(event);

				cursor.moveToPosition(originalPosition);
			}
		}
	}

	/**
	 * The callback is created lazily and reused. A running mode is invalidated so
	 * onPrepareActionMode applies the new subtitle, and the host activity must be an
	 * AppCompatActivity.
	 */
	private void showActionMode(String name) {
		if (actionModeCallback == null) {
			actionModeCallback = new ActionModeCallback();
		}
		actionModeCallback.subtitle = name;
		if (actionMode == null) {
			actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
		} else {
			actionMode.invalidate();
		}
	}

	@Override
	public final void onUntrustRequested(int position) {
		Cursor cursor = adapter.cursor;
		if (cursor != null) {
			int originalPosition = cursor.getPosition();

			if (cursor.moveToPosition(position)) {
				// The row's JID column identifies the user for the lookup, the removal and the
				// undo.
				String jid = cursor.getString(cursor.getColumnIndex("JID"));
				String name = displayNameResolver.getName(jid, null);

				// The trusted record is read before removal so its key id is still available to
				// the undo action.
				TrustedUser backup = trustedUserStore.findTrustedUser(jid);
				trustedUserStore.removeUser(jid);
				final byte[] keyId = backup.getTrustedKeyId();

				// The snackbar needs a view, but the removal and analytics happen even without
				// one.
				if (getView() != null) {
					String message = getString(
						R.string.msg_trustedusers_user_not_trusted_anymore,
						name
					);

					Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);
					// Undo writes the same JID and saved key id back through setUserData.
					snackbar.setAction(R.string.msg_trustedusers_undo, view -> trustUser(jid, keyId, view));
					MessengerUtils.styleSnackbar(snackbar, getActivity());
				}
				cursor.moveToPosition(originalPosition);
				Analytics.trackAction("useruntrusted");
			}
		}
	}

	private void trustUser(String jid, byte[] keyId, View view) {
		trustedUserStore.setUserData(jid, keyId);
		Analytics.trackAction("usertrusted");
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (actionMode != null) {
			outState.putBoolean(ACTION_MODE, true);
			if (actionModeCallback != null) {
				// Only written when a mode is active; the position comes from the adapter and the
				// name from the callback's subtitle.
				outState.putInt(SELECTED_USER_POS, adapter.selectedPosition);
				outState.putString(SELECTED_USER_NAME, actionModeCallback.subtitle);
			}
		}
	}

	@Override
	public final void onPause() {
		eventBus.unregister(this);
		super.onPause();
	}

	final class ActionModeCallback implements ActionMode.Callback {

		/**
		 * The selected user's name, shown as the action mode subtitle and saved with the instance
		 * state.
		 */
		String subtitle;

		@Override
		public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.menu_trusted_users, menu);
			MenuTinter.tintMenu(TrustedUsersFragment.this.getActivity(), menu,
				MessengerUtils.getThemeColor(TrustedUsersFragment.this.getContext(), R.attr.navigationBarTintColor));
			mode.setSubtitle(this.subtitle);
			return true;
		}

		@Override
		public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			mode.setSubtitle(subtitle);
			return true;
		}

		@Override
		public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int id = item.getItemId();
			if (id == R.id.action_untrust) {
				// Untrusts the selected row, then finishes the mode, which resets the selection.
				onUntrustRequested(adapter.selectedPosition);
				mode.finish();
				return true;
			}
			return false;
		}

		@Override
		public final void onDestroyActionMode(ActionMode mode) {
			// Clearing actionMode makes the next showActionMode start a fresh mode instead of
			// invalidating a finished one.
			actionMode = null;
			adapter.setSelectedPosition(RecyclerView.NO_POSITION);
		}
	}
}
