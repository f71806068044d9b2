/*
 * Shows an alert dialog whose title and message come from string resource ids stored in the
 * argument bundle by newInstance. The positive button opens the app's settings screen through
 * MessengerUtils.openAppSettings, and the negative button only dismisses. Because the ids live in
 * fragment arguments, the framework can recreate the dialog with the same text.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;

public class PermissionDeniedDialog extends DialogFragment {

    public static final String TAG = "y";

    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TITLE = "title";

    /**
     * Both ids must be valid string resources, since onCreateDialog resolves them with getText. A
     * missing key reads back as 0, which getText cannot resolve.
     */
    public static PermissionDeniedDialog newInstance(int title, int message) {
        PermissionDeniedDialog fragment = new PermissionDeniedDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TITLE, title);
        bundle.putInt(KEY_MESSAGE, message);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int titleId = getArguments().getInt(KEY_TITLE);
        builder.setTitle(builder.getContext().getText(titleId));
        int messageId = getArguments().getInt(KEY_MESSAGE);
        builder.setMessage(builder.getContext().getText(messageId));
        builder.setPositiveButton(AppResources.StringRes.msg_chat_permission_denied_go_to_settings, (dialog, i) -> onGoToSettingsClicked(dialog, i));
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    private void onGoToSettingsClicked(DialogInterface dialog, int which) {
        MessengerUtils.openAppSettings(this);
    }
}
