/*
 * Contract between the pin lock presenter and its screen. The presenter drives titles, prompts,
 * pin dots, wrong-pin feedback and fingerprint prompts through it, and finishWithResult ends the
 * flow. The fingerprint methods are marked for API 23.
 */
package com.meltarix.portal.mobilemessenger.pinlock;

import android.annotation.TargetApi;

import com.hannesdorfmann.mosby.mvp.MvpView;

public interface PinLockView extends MvpView {
    void showSnackbar(String message);

    @TargetApi(23)
    void showFingerprintHint(String message, boolean error);

    void setScreenTitle(int titleId);

    void setMessage(int messageId);

    void showWrongPinError(int messageId);

    void hideActionBarUp();

    void setPinLength(int length);

    @TargetApi(23)
    void startFingerprintListening();

    @TargetApi(23)
    void showFingerprintNotDetected();

    @TargetApi(23)
    void showFingerprintDetected();

    void resetPin();

    void finishWithResult();
}
