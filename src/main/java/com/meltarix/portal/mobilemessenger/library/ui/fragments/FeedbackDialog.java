/*
 * Shows a two-step rating prompt built on InfoDialogFragment: the first positive click swaps the
 * dialog to a "like" screen, and the second opens the app's store page. dialogState moves from
 * STATE_NEUTRAL to STATE_LIKE to STATE_CLOSED. It is saved across recreation, and it decides both
 * which content onCreateDialog builds and whether onDismiss reports an answer. ratingReporter is
 * injected in onCreate and is told when the prompt is shown and when it is answered. Button
 * handlers are attached in an on-show listener so that clicks do not dismiss the dialog on their
 * own.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.meltarix.portal.emojify.EmojiTextView;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListener;

import javax.inject.Inject;

public final class FeedbackDialog extends InfoDialogFragment {

    /**
     * The three state values are only compared for equality, never combined or ordered.
     */
    private static final int STATE_NEUTRAL = 1;
    private static final int STATE_LIKE = 2;
    private static final int STATE_CLOSED = 4;

    @Inject
    public PlaybackListener ratingReporter;

    int dialogState;

    private ImageView iconView;
    private EmojiTextView titleView;
    private EmojiTextView messageView;
    private View closeView;

    /**
     * The null message makes the base class hide the message view. The closeable flag makes it
     * show the close icon, which showLikeContent hides again later.
     */
    public static FeedbackDialog newInstance(final Context context) {
        final FeedbackDialog dialog = new FeedbackDialog();
        final Bundle arguments = new Bundle();
        arguments.putInt(KEY_ICON_RES_ID, AppResources.DrawableRes.ic_feedback_smiling);
        arguments.putString(KEY_TITLE, context.getString(AppResources.StringRes.msg_rating_rate_title));
        arguments.putString(KEY_MESSAGE, null);
        arguments.putString(KEY_POSITIVE, context.getString(AppResources.StringRes.msg_rating_rate));
        arguments.putString(KEY_NEGATIVE, context.getString(AppResources.StringRes.msg_rating_dismiss));
        arguments.putBoolean(KEY_CLOSEABLE, true);
        dialog.setArguments(arguments);

        return dialog;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessengerLibrary.INSTANCE.getComponent().inject(this);

        // Without saved state, or with no value stored under the key, the dialog starts in
        // STATE_NEUTRAL.
        dialogState = savedInstanceState != null ? savedInstanceState.getInt(KEY_DIALOG_STATE, STATE_NEUTRAL) : STATE_NEUTRAL;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflation must come before showLikeContent below, because the overridden
        // inflateContentView fills the view fields that setContent writes to.
        builder.setView(inflateContentView(AppResources.Layout2.fragment_info_dialog));
        // The null click listener is replaced by setButtonListeners once the dialog is shown.
        builder.setNegativeButton(negativeButtonText, null);

        // When recreated in the like step, the like content and button text are restored here.
        // ratingReporter.onPromptShown() runs only outside that step.
        if (dialogState == STATE_LIKE) {
            showLikeContent();
            builder.setPositiveButton(AppResources.StringRes.msg_rating_like_button, null);
        } else {
            builder.setPositiveButton(positiveButtonText, null);

            ratingReporter.onPromptShown();
        }

        final AlertDialog dialog = builder.create();
        // The buttons can only be fetched once the dialog is shown, so handlers are attached here.
        // Replacing a button's own click listener skips AlertDialog's default dismiss-on-click,
        // which lets the first positive click keep the dialog open.
        dialog.setOnShowListener(di -> setButtonListeners(dialog, di));

        return dialog;
    }

    private void setButtonListeners(final AlertDialog dialog, final DialogInterface dialogInterface) {
        final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(view -> onRatingButtonClick(positiveButton, view));
        final Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(this::onCloseClick);
    }


    /**
     * The first click (from STATE_NEUTRAL) only swaps the content and the button text. The second
     * (from STATE_LIKE) closes the dialog and opens the store. A click in any other state does
     * nothing.
     */
    private void onRatingButtonClick(final Button positiveButton, final View v) {
        switch (dialogState) {
            case STATE_NEUTRAL:
                dialogState = STATE_LIKE;
                showLikeContent();
                positiveButton.setText(AppResources.StringRes.msg_rating_like_button);
                break;

            case STATE_LIKE:
                // The state is set first so that onDismiss, which checks for STATE_CLOSED, calls
                // ratingReporter.onPromptAnswered().
                dialogState = STATE_CLOSED;
                dismiss();
                // The store id comes from a string resource. The market scheme is tried first; if
                // no app handles it, the https store page is tried, and if that also fails a toast
                // is shown instead.
                final String packageName = getString(AppResources.StringRes.messenger_store);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (final ActivityNotFoundException anfe) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    } catch (final ActivityNotFoundException anfe2) {
                        Toast.makeText(getContext(), AppResources.StringRes.msg_welcome_no_browser_installed, Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    private void onCloseClick(final View view) {
        // Only this path and the second positive click set STATE_CLOSED. Any other dismissal
        // leaves an earlier state, and onDismiss then skips onPromptAnswered().
        dialogState = STATE_CLOSED;
        dismiss();
    }

    @Override
    protected View inflateContentView(final int layoutId) {
        final View contentView = super.inflateContentView(layoutId);
        iconView = contentView.findViewById(AppResources.Id.info_dialog_icon);
        titleView = contentView.findViewById(AppResources.Id.info_dialog_title);
        messageView = contentView.findViewById(AppResources.Id.info_dialog_message);
        closeView = contentView.findViewById(AppResources.Id.info_close);
        return contentView;
    }

    private void showLikeContent() {
        // redraw with the like message and without the close button
        setContent(AppResources.DrawableRes.ic_feedback_partyhat, AppResources.StringRes.msg_rating_like_title, AppResources.StringRes.msg_rating_like_message);
    }

    private void setContent(final int iconId, final int titleId, final int messageId) {
        iconView.setImageResource(iconId);
        titleView.setText(titleId);
        messageView.setText(messageId);
        // The base class hid the message view because this dialog's message argument is null, so
        // it has to be made visible again here.
        messageView.setVisibility(View.VISIBLE);
        closeView.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the step after recreation and onCreateDialog can
        // rebuild the like screen.
        outState.putInt(KEY_DIALOG_STATE, dialogState);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dialogState == STATE_CLOSED) {
            ratingReporter.onPromptAnswered();
        }
    }
}
