/*
 * Turns Android fingerprint authentication callbacks into PinLockView calls. An error other than a
 * cancel shows its text as a hint, help text goes to a snackbar, and a match or a non-match each
 * get their own view call; the presenter is kept in a field, but no callback uses it.
 */
package com.meltarix.portal.mobilemessenger.fingerprint;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;

import com.meltarix.portal.mobilemessenger.pinlock.PinLockView;

/**
 * Forwards fingerprint authentication callbacks to the view.
 */
public final class PinLockFingerprintCallback extends FingerprintManager.AuthenticationCallback {
    final PinLockPresenter presenter;
    final PinLockView view;

    public PinLockFingerprintCallback(PinLockPresenter presenter, PinLockView view) {
        this.presenter = presenter;
        this.view = view;
    }

    /**
     * FingerprintManager exists from API 23 on, and TargetApi only quiets lint without adding a
     * runtime check, so the API level must be checked in the code that starts authentication.
     */
    @Override
    @TargetApi(23)
    public void onAuthenticationError(int errMsgId, CharSequence errorMessage) {
        // Error 5 is FINGERPRINT_ERROR_CANCELED. It shows no hint, while every other error shows
        // its message.
        if (errMsgId != 5) {
            view.showFingerprintHint(errorMessage.toString(), false);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        view.showSnackbar(helpString.toString());
    }

    @Override
    @TargetApi(23)
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // The result object isn't read, so every accepted fingerprint leads to the same view call.
        view.showFingerprintDetected();
    }

    @Override
    public void onAuthenticationFailed() {
        view.showFingerprintNotDetected();
    }
}
