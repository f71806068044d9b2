/*
 * Builds a simple alert with an icon, a title, an optional message, a positive button and an
 * optional negative button, all read from the fragment arguments. The static factories write those
 * arguments, onCreate reads them into fields, and onCreateDialog turns them into an AlertDialog
 * through inflateContentView. Subclasses override inflateContentView to swap or extend the
 * content. A button click first calls the onConfirm or onCancelled hook, then the listener
 * resolved in onAttach or set by setListener, passing the target request code so that a host can
 * tell its dialogs apart.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;

/**
 * A light, reusable info dialog displaying a message with a positive and an optional negative button.
 */
public class InfoDialogFragment extends DialogFragment {

    /**
     * These argument keys are shared with subclasses. KEY_DIALOG_STATE is not read here;
     * FeedbackDialog uses it for its saved instance state.
     */
    protected static final String KEY_ICON_RES_ID = "icon_res_id";
    protected static final String KEY_TITLE = "title";
    protected static final String KEY_MESSAGE = "message";
    protected static final String KEY_POSITIVE = "positive_button_text";
    protected static final String KEY_NEGATIVE = "negative_button_text";
    protected static final String KEY_CLOSEABLE = "closeable_dialog";
    protected static final String KEY_DIALOG_STATE = "dialog_state";

    /**
     * resourceId carries the fragment's target request code from getTargetRequestCode.
     */
    public interface OnDialogButtonListener {

        void onPositive(int resourceId);

        void onNegative(int resourceId);
    }

    /**
     * Passing no button texts yields an OK positive button and no negative button.
     */
    public static InfoDialogFragment newInstance(final Context context, final int iconResId, final int titleResId, final int messageResId) {
        return newInstance(iconResId, context.getString(titleResId), context.getString(messageResId));
    }

    public static InfoDialogFragment newInstance(final Context context, final int iconResId, final int titleResId,
                                                 final int messageResId, final int positiveResId) {
        return newInstanceWithButtons(iconResId, context.getString(titleResId), context.getString(messageResId), context
            .getString(positiveResId), null);
    }

    public static InfoDialogFragment newInstance(final Context context, final int iconResId, final int titleResId,
                                                 final int messageResId, final int positiveResId, final int negativeResId) {
        return newInstanceWithButtons(iconResId, context.getString(titleResId), context.getString(messageResId), context
            .getString(positiveResId), context.getString(negativeResId));
    }

    public static InfoDialogFragment newInstance(final int iconResId, final String title, final String message) {
        return newInstanceWithButtons(iconResId, title, message, null, null);
    }

    /**
     * Every factory in this class ends up here, and each stores closeable as false, so these
     * dialogs never show the close icon. Subclasses put their own flag.
     */
    private static InfoDialogFragment newInstanceWithButtons(final int iconResId, final String title,
                                                             final String message, final String positiveText, final String negativeText) {
        final InfoDialogFragment dialog = new InfoDialogFragment();
        final Bundle arguments = new Bundle();
        arguments.putInt(KEY_ICON_RES_ID, iconResId);
        arguments.putString(KEY_TITLE, title);
        arguments.putString(KEY_MESSAGE, message);
        arguments.putString(KEY_POSITIVE, positiveText);
        arguments.putString(KEY_NEGATIVE, negativeText);
        arguments.putBoolean(KEY_CLOSEABLE, false);
        dialog.setArguments(arguments);
        return dialog;
    }

    protected OnDialogButtonListener listener;
    protected int iconResId;
    protected String title;
    protected String message;
    protected String positiveButtonText;
    protected String negativeButtonText;
    protected boolean closeable;

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        // The activity takes precedence over the parent fragment, and that over the target
        // fragment the dialog was shown for. If none implements the interface, an existing
        // listener is left as is.
        if (context instanceof OnDialogButtonListener) {
            listener = (OnDialogButtonListener) context;
        } else if (getParentFragment() instanceof OnDialogButtonListener) {
            listener = (OnDialogButtonListener) getParentFragment();
        } else if (getTargetFragment() instanceof OnDialogButtonListener) {
            listener = (OnDialogButtonListener) getTargetFragment();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iconResId = getArguments().getInt(KEY_ICON_RES_ID);
        title = getArguments().getString(KEY_TITLE);
        message = getArguments().getString(KEY_MESSAGE);
        final String positiveText = getArguments().getString(KEY_POSITIVE);
        // A missing positive text falls back to the platform OK label, so the base dialog always
        // has a positive button.
        positiveButtonText = positiveText == null ? getString(android.R.string.ok) : positiveText;
        // A null negative text leaves the dialog without a negative button in onCreateDialog.
        negativeButtonText = getArguments().getString(KEY_NEGATIVE);
        closeable = getArguments().getBoolean(KEY_CLOSEABLE);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(inflateContentView(AppResources.Layout2.fragment_info_dialog));
        // Clicking a builder button also dismisses the dialog after the handler below has run.
        builder.setPositiveButton(positiveButtonText, this::onPositiveClick);
        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, this::onNegativeClick);
        }
        return builder.create();
    }

    /**
     * The subclass hook runs before the listener, so a subclass can act on the click even when no
     * listener is set.
     */
    private void onPositiveClick(final DialogInterface dialog, final int which) {
        onConfirm();
        if (listener != null) {
            listener.onPositive(getTargetRequestCode());
        }
    }

    private void onNegativeClick(final DialogInterface dialog, final int which) {
        onCancelled();
        if (listener != null) {
            listener.onNegative(getTargetRequestCode());
        }
    }

    /**
     * Overrides call this so that the icon, title, message and close icon are still set up.
     */
    @SuppressLint("InflateParams")
    protected View inflateContentView(final int layoutId) {
        // Inflated with a themed context from MessengerUtils and no parent, since the builder
        // attaches the view itself.
        final View contentView = LayoutInflater.from(MessengerUtils.getThemedContext((Context) getActivity())).inflate(layoutId, null);
        final ImageView iconView = contentView.findViewById(AppResources.Id.info_dialog_icon);
        iconView.setImageResource(iconResId);
        if (closeable) {
            final ImageView close = contentView.findViewById(AppResources.Id.info_close);
            close.setImageResource(AppResources.DrawableRes.ic_close);
            close.setVisibility(View.VISIBLE);
            // The close icon only dismisses the dialog. It calls neither hook nor listener, so a
            // host sees no result for it.
            close.setOnClickListener(this::onCloseClick);
        }
        final TextView titleView = contentView.findViewById(AppResources.Id.info_dialog_title);
        titleView.setText(title);
        final TextView messageView = contentView.findViewById(AppResources.Id.info_dialog_message);
        messageView.setText(message);
        // Both null and empty messages hide the view entirely rather than leaving a blank text
        // line.
        if (message == null || message.length() == 0) {
            messageView.setVisibility(View.GONE);
        }
        return contentView;
    }

    @Override
    public final void onDetach() {
        // Because of this, a listener set by setListener does not outlive detachment. After
        // recreation, the listener comes only from onAttach or from a new setListener call.
        listener = null;
        super.onDetach();
    }

    /**
     * If this is called before attachment, onAttach replaces the listener when the activity, the
     * parent fragment or the target fragment implements the interface.
     */
    public final void setListener(final OnDialogButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Called when the positive button is clicked.
     */
    protected void onConfirm() {
    }

    /**
     * Called when the negative button is clicked.
     */
    protected void onCancelled() {
    }

    private void onCloseClick(final View view) {
        dismiss();
    }
}
