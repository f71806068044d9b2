/*
 * Shows an info dialog about time zones, configured through the arguments set in newInstance and
 * laid out with the shared info dialog layout. Building the dialog sets the show-time-zone-dialog
 * preference to false before any button is pressed. The positive button is rewired once the dialog
 * is shown, so it calls timeZoneService.getProfile(true) on an IO thread and dismisses at once.
 * Success records an analytics event, and failure asks listener2, if set, to show an error
 * message.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.notify.UserProfile;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import javax.inject.Inject;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public final class TimeZoneDialogFragment extends InfoDialogFragment {

	@Inject
	public UserPreferences preferences;
	@Inject
	public UserProfile timeZoneService;

	/**
	 * Optional; when it is null, a failure in getProfile shows nothing.
	 */
	ErrorMessageListener listener2;

	public static TimeZoneDialogFragment newInstance(Context context) {
		TimeZoneDialogFragment fragment = new TimeZoneDialogFragment();
		Bundle args = new Bundle();
		args.putInt("icon_res_id", R.drawable.ic_timezone);
		args.putString("title", context.getString(R.string.msg_time_zone_dialog_title));
		args.putString("message", context.getString(R.string.msg_time_zone_dialog_message));
		args.putString("positive_button_text",
			context.getString(R.string.msg_time_zone_dialog_confirm));
		args.putString("negative_button_text",
			context.getString(R.string.msg_time_zone_dialog_dismiss));
		args.putBoolean("closeable_dialog", true);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MessengerLibrary.INSTANCE.getComponent().inject(this);
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final View dialogView = inflateContentView(R.layout.fragment_info_dialog);

		builder.setView(dialogView);
		// Both buttons get null listeners here; the positive one is replaced when the dialog is
		// shown.
		builder.setNegativeButton(this.negativeButtonText, null);
		builder.setPositiveButton(this.positiveButtonText, null);

		preferences.setShowTimeZoneDialog(false);

		final AlertDialog dialog = builder.create();
		// AlertDialog creates its buttons only when shown, so getButton is used inside the show
		// listener; a click listener set directly on the button replaces the default one that
		// dismisses the dialog.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface interface1) {
				TimeZoneDialogFragment.this.onShow(dialog, interface1);
			}
		});
		return dialog;
	}

	private void onShow(AlertDialog dialog, DialogInterface dialogInterface) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCloseClick(v);
			}
		});
	}

	private void onCloseClick(View view) {
		// There is no observeOn, so both callbacks run on the IO thread; dismiss runs right after
		// subscribing, without waiting for the result.
		timeZoneService.getProfile(true)
			.subscribeOn(Schedulers.io()).subscribe(new Action1() {
				public void call(Object profile) {
					onTimeZoneEnabled((Profile) profile);
				}
			}, new Action1() {
				public void call(Object error) {
					onEnableError((Throwable) error);
				}
			});
		dismiss();
	}

	/**
	 * The returned profile is ignored; only the analytics event is recorded.
	 */
	private static void onTimeZoneEnabled(Profile timeZone) {
		Analytics.trackEvent("event.dialog", "timezone.enable");
	}

	private void onEnableError(Throwable err) {
		if (listener2 != null) {
			listener2.showMessage(R.string.msg_time_zone_dialog_error);
		}
	}

	interface ErrorMessageListener {
		void showMessage(int messageResId);
	}
}
