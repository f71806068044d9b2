/*
 * Receives a message dialog's button results with the caller's extras and request code.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.os.Bundle;

public interface MessageDialogListener {
    void onDialogButtonClicked(Bundle extras, int which, int requestCode);

    void onDialogDismissed(Bundle extras, int requestCode);
}
