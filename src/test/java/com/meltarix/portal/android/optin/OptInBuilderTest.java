/*
 * Runs both opt-in dialog fragments under Robolectric, inside a host activity that supplies the
 * OptInCallback, and checks the texts they show and the callbacks their buttons fire. Each test
 * fills an OptInBuilder and calls validate and then applyDefaults. It passes the builder's bundle
 * to the fragment as arguments, shows the fragment, and idles the main looper so the transaction
 * and the dialog's creation run. The host records each callback as a fixed label, so a test can
 * assert which callback fired and with which mode.
 */
package com.meltarix.portal.android.optin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Both opt-in dialogs built from OptInBuilder, shown in an activity that provides the callback. */
@RunWith(RobolectricTestRunner.class)
public class OptInBuilderTest {

    /** The host the dialogs take their callback from; it records each call. */
    public static class HostActivity extends AppCompatActivity implements OptInCallbackProvider {
        /**
         * Filled in the order the callbacks arrive.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public OptInCallback getCallback() {
            // Each method appends its own fixed label, and the assertions compare against these
            // labels rather than against the method names.
            return new OptInCallback() {
                @Override public void onPositiveClick(int mode) { calls.add("privacy " + mode); }
                @Override public void onNegativeClick(int mode) { calls.add("cancel " + mode); }
                @Override public void onLinkClick(int mode) { calls.add("agree " + mode); }
                @Override public void onButtonClick(int mode) { calls.add("shown " + mode); }
                @Override public void onDismiss() { calls.add("checkbox"); }
                @Override public void onResult(boolean doNotShowAgain, int mode) { calls.add("decline " + doNotShowAgain + " " + mode); }
            };
        }
    }

    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh, fully set-up
     * activity whose call list starts empty.
     */
    private final HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();

    /**
     * Takes every text from framework resources, so the tests need no strings of their own; the
     * positive button is left for each test to set or to leave to its default.
     */
    private OptInBuilder builder() {
        return new OptInBuilder().setTitleRes(android.R.string.dialog_alert_title).setMessageRes(android.R.string.untitled)
                .setIconRes(android.R.drawable.ic_dialog_info).setLinkTextRes(android.R.string.search_go)
                .setLinkRes(android.R.string.httpErrorBadUrl);
    }

    /**
     * Throws a NullPointerException when the dialog has no view with that id.
     */
    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void bottomSheetShowsTextsAndReportsAgreement() {
        OptInBuilder builder = builder().setPositiveButtonRes(android.R.string.ok);
        builder.validate();
        // No negative button text was set, so applyDefaults makes the sheet show
        // default_opt_in_button_neg, which is checked below.
        builder.applyDefaults();
        OptInDialogFragment fragment = new OptInDialogFragment();
        fragment.setArguments(builder.toBundle());
        fragment.show(host.getSupportFragmentManager(), "sheet");
        // show commits the fragment asynchronously; idling the main looper runs that transaction,
        // so getDialog no longer returns null.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = fragment.getDialog();
        assertEquals(host.getString(android.R.string.dialog_alert_title), text(dialog, R.id.optInTitleTextView));
        assertEquals(host.getString(android.R.string.untitled), text(dialog, R.id.optInTextTextView));
        assertEquals(host.getString(android.R.string.search_go), text(dialog, R.id.optInLinkTextView));
        assertEquals(host.getString(android.R.string.ok), text(dialog, R.id.optInPositiveButton));
        assertEquals(host.getString(R.string.default_opt_in_button_neg), text(dialog, R.id.optInNegativeButton));
        dialog.findViewById(R.id.optInPositiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button must record the agree label with MODE_TWO, the label that
        // onLinkClick writes, so this is the callback the sheet fires on agreement.
        assertTrue(host.calls.toString(), host.calls.contains("agree " + OptInMode.MODE_TWO));
    }

    @Test
    public void popupShowsCheckboxAndReportsDecline() {
        OptInBuilder builder = builder();
        builder.validate();
        // Set after validate and before applyDefaults, so these choices are already in place when
        // the defaults are filled in and the bundle is built.
        builder.layoutRes = R.string.default_opt_in_dialog_checkbox;
        builder.dismissible = false;
        builder.applyDefaults();
        OptInDialogFragment2 fragment = new OptInDialogFragment2();
        fragment.setArguments(builder.toBundle());
        fragment.show(host.getSupportFragmentManager(), "popup");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals(host.getString(android.R.string.dialog_alert_title), text(dialog, R.id.optInTitleTextView));
        CheckBox checkBox = dialog.findViewById(R.id.optInCheckBox);
        assertEquals(host.getString(R.string.default_opt_in_dialog_checkbox), checkBox.getText().toString());
        assertEquals(host.getString(R.string.default_opt_in_button_pos),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        checkBox.performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The whole list must be exactly these three calls in this order: onButtonClick(1), then
        // onDismiss, then onResult with doNotShowAgain true, because the checkbox was ticked
        // first.
        assertEquals("[shown 1, checkbox, decline true 1]", host.calls.toString());
    }
}
