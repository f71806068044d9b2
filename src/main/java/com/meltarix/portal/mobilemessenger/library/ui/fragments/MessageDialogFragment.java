/*
 * Shows a simple alert whose title, message and button labels are string resource ids stored in
 * the argument bundle, with optional format arguments for title and message. Button clicks are
 * forwarded, together with the caller's extras bundle and the target request code, to a
 * MessageDialogListener found on the target fragment or, failing that, the hosting activity. The
 * positive button always appears; the negative one appears only when its id is not -1. Cancelling
 * the dialog reports nothing.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class MessageDialogFragment extends androidx.fragment.app.DialogFragment {
    public static final String TAG = "b";

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String POSITIVE_BUTTON = "positiveButton";
    private static final String NEGATIVE_BUTTON = "negativeButton";
    private static final String MESSAGE_ARGS = "messageArgs";
    private static final String TITLE_ARG = "titleArg";
    private static final String EXTRAS = "extras";

    public static MessageDialogFragment newInstance(int title,
                                                    int message,
                                                    int positiveButton,
                                                    int negativeButton,
                                                    Bundle extras,
                                                    String... messageArgs) {

        final MessageDialogFragment fragment = new MessageDialogFragment();
        final Bundle args = new Bundle();

        args.putInt(TITLE, title);
        args.putInt(MESSAGE, message);
        args.putInt(POSITIVE_BUTTON, positiveButton);
        args.putInt(NEGATIVE_BUTTON, negativeButton);
        args.putBundle(EXTRAS, extras);
        // messageArgs is a varargs array, so with no extra arguments it is empty rather than null,
        // and onCreateDialog takes the formatting branch with zero arguments.
        args.putStringArray(MESSAGE_ARGS, messageArgs);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        final int title = arguments.getInt(TITLE);
        final int message = arguments.getInt(MESSAGE);

        String titleResult = null;
        final String[] titleArgs = arguments.getStringArray(TITLE_ARG);
        // Title arguments exist only if setTitleArgs was called; otherwise the plain string is
        // used. Example: a title resource "Saved %1$s items" with args {"3"} gives "Saved 3
        // items".
        titleResult = titleArgs != null ? getString(title, (Object[]) titleArgs) : getString(title);

        String messageResult = null;
        final String[] mArgs = arguments.getStringArray(MESSAGE_ARGS);
        messageResult = mArgs != null ? getString(message, (Object[]) mArgs) : getString(message);

        final Bundle extras = arguments.getBundle(EXTRAS);
        final int positiveButton = arguments.getInt(POSITIVE_BUTTON);
        final int negativeButton = arguments.getInt(NEGATIVE_BUTTON);

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        // the cancel listener is set directly on the builder's dialog parameters
        builder.setTitle(titleResult)
                .setMessage(messageResult)
                .setPositiveButton(positiveButton, (dialog, which) -> onPositiveClicked(extras, dialog, which))
                .setOnCancelListener(dialog -> onCancelled(extras, dialog));

        // Callers pass -1 to get a single-button dialog.
        if (negativeButton != -1) {
           builder.setNegativeButton(negativeButton, (dialog, which) -> onNegativeClicked(extras, dialog, which));
        }
        return builder.create();
    }

    private void onPositiveClicked(Bundle extras, DialogInterface dialog, int which) {
        final MessageDialogListener callback = getCallback();
        if (callback == null) {
            return;
        }
        // which is DialogInterface.BUTTON_POSITIVE here, passed through unchanged.
        callback.onDialogButtonClicked(extras, which, getTargetRequestCode());
    }

    /**
     * Reached on back press or an outside touch; no listener is notified, so callers see no event
     * for a cancel.
     */
    private void onCancelled(Bundle extras, DialogInterface dialog) {
    }

    private void onNegativeClicked(Bundle extras, DialogInterface dialog, int which) {
        final MessageDialogListener callback = getCallback();
        if (callback == null) {
            return;
        }
        // The negative button is reported through onDialogDismissed, which carries no which value.
        callback.onDialogDismissed(extras, getTargetRequestCode());
    }

    private MessageDialogListener getCallback() {
        final androidx.fragment.app.Fragment targetFragment = getTargetFragment();
        final androidx.fragment.app.FragmentActivity activity = getActivity();
        // The target fragment wins over the activity, so a dialog given a target fragment reports
        // there even when the activity also implements the listener.
        if (targetFragment != null && targetFragment instanceof MessageDialogListener) {
            return (MessageDialogListener) targetFragment;
        } else if (activity instanceof MessageDialogListener) {
            return (MessageDialogListener) activity;
        } else {
            // no handling available in caller
            return null;
        }
    }

    /**
     * Writes into the bundle read through getArguments() when the dialog is built, so it must be called after
     * newInstance and before that build.
     */
    public final void setTitleArgs(String... titleArgs) {
        getArguments().putStringArray(TITLE_ARG, titleArgs);
    }
}
