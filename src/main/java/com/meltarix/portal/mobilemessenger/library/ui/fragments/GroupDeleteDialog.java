/*
 * Asks the user to confirm deleting a group, using InfoDialogFragment's buttons and listener but a
 * layout with an extra checkbox. Checkbox changes reach the listener only when it implements
 * OnCheckboxCheckedListener. Cancelling the dialog is reported like a negative click, and both
 * paths pass the target request code.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.meltarix.portal.mobilemessenger.library.AppResources;

public final class GroupDeleteDialog extends InfoDialogFragment implements CompoundButton.OnCheckedChangeListener {

    private static final String KEY_CHECKBOX = "checkbox";

    private String checkboxText;

    /**
     * Extends the base listener so that one host can receive both the button results and the
     * checkbox changes.
     */
    public interface OnCheckboxCheckedListener extends OnDialogButtonListener {
        void onCheckboxChanged(int resourceId, boolean checked);
    }

    /**
     * No closeable flag is stored, so the base class reads false and shows no close icon.
     */
    public static GroupDeleteDialog newInstance(final Context context) {
        final GroupDeleteDialog dialog = new GroupDeleteDialog();

        final Bundle arguments = new Bundle();
        arguments.putInt(KEY_ICON_RES_ID, AppResources.DrawableRes.ic_messenger_message_warning);
        arguments.putString(KEY_TITLE, context.getString(AppResources.StringRes.msg_groupdelete_title));
        arguments.putString(KEY_MESSAGE, context.getString(AppResources.StringRes.msg_groupdelete_message));
        arguments.putString(KEY_CHECKBOX, context.getString(AppResources.StringRes.msg_groupdelete_checkbox));
        arguments.putString(KEY_POSITIVE, context.getString(AppResources.StringRes.msg_groupdelete_delete));
        arguments.putString(KEY_NEGATIVE, context.getString(AppResources.StringRes.msg_groupdelete_cancel));

        dialog.setArguments(arguments);

        return dialog;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        // Read here so that it is set before onCreateDialog inflates the content view that uses
        // it.
        checkboxText = arguments.getString(KEY_CHECKBOX);
    }

    @Override
    protected View inflateContentView(final int layoutId) {
        // The layout id passed in is ignored and this layout is always used. The base class still
        // fills the icon, title and message in it.
        final View contentView = super.inflateContentView(AppResources.Layout2.fragment_group_delete_confirmation_dialog);

        final CheckBox checkbox = contentView.findViewById(AppResources.Id.infor_dialog_checkbox);
        checkbox.setText(checkboxText);
        checkbox.setOnCheckedChangeListener(this);

        return contentView;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (listener instanceof OnCheckboxCheckedListener) {
            ((OnCheckboxCheckedListener) listener).onCheckboxChanged(getTargetRequestCode(), isChecked);
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Cancelling by back press or by touching outside the dialog does not go through the
        // negative button, so it is forwarded here as onNegative.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onNegative(getTargetRequestCode());
        }
    }
}
