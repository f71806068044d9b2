/*
 * Shows an indeterminate, cancelable progress dialog whose message is the title given to
 * newInstance, and passes a user cancel to the target fragment or else to the host activity.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public final class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance(String title) {
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        Bundle args = new Bundle(1);
        args.putString("arg_title", title);
        progressDialogFragment.setArguments(args);

        return progressDialogFragment;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(true);
        // A missing argument gives an empty message.
        progressDialog.setMessage(getArguments().getString("arg_title", ""));
        // Cancelable, so Back cancels the dialog and reaches onCancel below.
        progressDialog.setCancelable(true);

        return progressDialog;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Fragment target = getTargetFragment();
        FragmentActivity activity = getActivity();

        // Cancel is forwarded to exactly one listener. The target fragment is preferred if it implements
        // OnCancelListener; otherwise the activity is used if it does.
        if (target != null && target instanceof DialogInterface.OnCancelListener) {
            ((DialogInterface.OnCancelListener)target).onCancel(dialog);
        }
        else if (activity != null && activity instanceof DialogInterface.OnCancelListener) {
            ((DialogInterface.OnCancelListener)activity).onCancel(dialog);
        }
    }
}
