/*
 * Asks the user whether to turn on automatic downloads, using an info dialog configured entirely
 * through its argument bundle. newInstance resolves every text from the given context up front and
 * stores it with an icon and a non-closeable flag. The injected preferences record the answer:
 * confirming enables automatic download, and both confirming and cancelling mark the dialog as
 * shown.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.content.Context;
import android.os.Bundle;

import javax.inject.Inject;

import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

public final class DownloadDialogFragment extends InfoDialogFragment {

    @Inject
    public UserPreferences presenter;

    public static DownloadDialogFragment newInstance(final Context context) {

        final DownloadDialogFragment fragment = new DownloadDialogFragment();
        final Bundle args = new Bundle();

        // Strings are resolved here, with the caller's context, so the bundle carries finished
        // texts rather than resource ids.
        final String title = context.getString(AppResources.StringRes.msg_download_dialog_title);
        final String message = context.getString(AppResources.StringRes.msg_download_dialog_message);

        final String positiveButtonText = context.getString(
                AppResources.StringRes.msg_download_dialog_confirm);

        final String negativeButtonText = context.getString(
                AppResources.StringRes.msg_download_dialog_dismiss);

        args.putInt("icon_res_id", AppResources.DrawableRes.ic_automatic_download_smiley);

        args.putString("title", title);
        args.putString("message", message);

        args.putString("positive_button_text", positiveButtonText);
        args.putString("negative_button_text", negativeButtonText);
        args.putBoolean("closeable_dialog", false);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection fills presenter; onConfirm and onCancelled both dereference it, so this must
        // run before either can fire.
        MessengerLibrary.INSTANCE.getComponent().inject(this);
    }

    @Override
    protected void onConfirm() {
        presenter.setAutomaticDownloadEnabled(true);
        presenter.markAutomaticDownloadDialogShown();
    }

    @Override
    protected void onCancelled() {
        // Recorded on both paths, so declining still counts as the dialog having been shown.
        presenter.markAutomaticDownloadDialogShown();
    }
}
