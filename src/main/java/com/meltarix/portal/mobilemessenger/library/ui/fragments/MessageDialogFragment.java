package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Texts and buttons are passed as resource ids. Clicks are reported to a target fragment or the
 * host activity.
 */
public class MessageDialogFragment extends androidx.fragment.app.c_2 {
    public static final String TAG = "b";

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String POSITIVE_BUTTON = "positiveButton";
    private static final String NEGATIVE_BUTTON = "negativeButton";
    private static final String MESSAGE_ARGS = "messageArgs";
    private static final String TITLE_ARG = "titleArg";
    private static final String EXTRAS = "extras";

    /**
     * A negativeButton of -1 means no negative button. extras may be null and is handed back
     * unchanged to the listener.
     */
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
        args.putStringArray(MESSAGE_ARGS, messageArgs);

        fragment.e(args);

        return fragment;
    }

    @Override
    public final Dialog a() {
        final Bundle arguments = q;
        final int title = arguments.getInt(TITLE);
        final int message = arguments.getInt(MESSAGE);

        String titleResult = null;
        // Present only after setTitleArgs. Otherwise the title resource is used without format
        // arguments.
        final String[] titleArgs = arguments.getStringArray(TITLE_ARG);
        titleResult = titleArgs != null ? a(title, (Object[]) titleArgs) : a(title);

        String messageResult = null;
        final String[] mArgs = arguments.getStringArray(MESSAGE_ARGS);
        // An empty varargs call stores an empty array, which still takes the formatting branch.
        messageResult = mArgs != null ? a(message, (Object[]) mArgs) : a(message);

        final Bundle extras = arguments.getBundle(EXTRAS);
        final int positiveButton = arguments.getInt(POSITIVE_BUTTON);
        final int negativeButton = arguments.getInt(NEGATIVE_BUTTON);

        final androidx.appcompat.app.a_2.a_3 builder = new androidx.appcompat.app.a_2.a_3(m());
        // the cancel listener is set directly on the builder's dialog parameters
        builder.a(titleResult)
                .b(messageResult)
                .a(positiveButton, (dialog, which) -> onPositiveClicked(extras, dialog, which))
                .a.s = dialog -> onCancelled(extras, dialog);

        if (negativeButton != -1) {
            builder.b(negativeButton, (dialog, which) -> onNegativeClicked(extras, dialog, which));
        }
        return builder.b();
    }

    private void onPositiveClicked(Bundle extras, DialogInterface dialog, int which) {
        final MessageDialogListener callback = getCallback();
        if (callback == null) {
            return;
        }
        // t is passed as the listener's requestCode argument.
        callback.onDialogButtonClicked(extras, which, t);
    }

    private void onCancelled(Bundle extras, DialogInterface dialog) {
    }

    /**
     * The negative button is reported as onDialogDismissed, without the button index.
     */
    private void onNegativeClicked(Bundle extras, DialogInterface dialog, int which) {
        final MessageDialogListener callback = getCallback();
        if (callback == null) {
            return;
        }
        callback.onDialogDismissed(extras, t);
    }

    /**
     * The target fragment wins over the activity. The result is null when neither implements the
     * listener, and clicks are then dropped.
     */
    private MessageDialogListener getCallback() {
        final androidx.fragment.app.d_2 targetFragment = this.r_2;
        final androidx.fragment.app.e_2 activity = m();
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
     * Writes into the bundle read through q when the dialog is built, so it must be called after
     * newInstance and before that build.
     */
    public final void setTitleArgs(String... titleArgs) {
        q.putStringArray(TITLE_ARG, titleArgs);
    }
}
