/*
 * Holds the state and helpers behind a PIN lock screen: the two-phase entry state, which prompt
 * the attached view shows, and the PIN stored in shared preferences. The constructor reads the PIN
 * length from resources. refreshFingerprintState returns at once when no view is attached;
 * otherwise it resets the prompt and turns fingerprint off if the manager reports no enrolled
 * fingerprints. verifyPin keeps the first entry and asks for a repeat, showVerifyFailure prompts
 * again after a mismatch, and storePin writes the enabled flag and the PIN in one editor batch.
 */
package com.meltarix.portal.mobilemessenger.fingerprint;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.meltarix.portal.mobilemessenger.R;
import com.meltarix.portal.mobilemessenger.pinlock.PinLockView;

public final class PinLockPresenter extends MvpBasePresenter<PinLockView> {
    private final SharedPreferences preferences;
    public final FingerprintManager fingerprintManager;

    private final Resources resources;

    public boolean fingerprintEnabled;
    public int pinLength;

    public boolean fingerprintRequested;
    public CancellationSignal cancelSignal;
    public int failedAttempts;

    // Two-phase pin entering - user has to enter pin twice, so these attributes helps us to keep temporary state
    public String enteredPin;
    // LockScreenActivity's mode (1 set, 2 change, 3 deactivate, 4 unlock) and whether the old pin was entered in mode 2
    public int mode;
    public boolean oldPinVerified;

    public PinLockPresenter(SharedPreferences preferences, FingerprintManager fingerprintManager, Resources resources) {
        this.preferences = preferences;
        this.fingerprintManager = fingerprintManager;
        this.resources = resources;
        this.pinLength = resources.getInteger(R.integer.pin_length);
    }

    @TargetApi(23)
    public void refreshFingerprintState() {
        PinLockView view = getView();
        if (view == null) {
            return;
        }

        view.hideActionBarUp();
        view.setMessage(R.string.msg_pinlock_enter_pin);

        // The constructor accepts a null manager, so the null test guards the call to
        // hasEnrolledFingerprints. This method only ever clears the flag and never sets it.
        if (this.fingerprintEnabled && fingerprintManager != null && !fingerprintManager.hasEnrolledFingerprints()) {
            this.fingerprintEnabled = false;
        }
    }

    /**
     * This is the first phase of two-phase entry: the pin is kept in enteredPin and the view is
     * cleared so the same pin can be typed again.
     */
    public void verifyPin(PinLockView view, String pin) {
        this.enteredPin = pin;
        view.setMessage(R.string.msg_pinlock_verify_pin);
        view.resetPin();
    }

    /**
     * Static because it touches only the view: it restores the verify prompt, shows the failure
     * text and clears the typed digits.
     */
    public static void showVerifyFailure(PinLockView view) {
        view.setMessage(R.string.msg_pinlock_verify_pin);
        view.showWrongPinError(R.string.msg_pinlock_verify_pin_failed);
        view.resetPin();
    }

    public void storePin(String pin) {
        SharedPreferences.Editor editor = preferences.edit();
        // The enabled flag comes from the PIN itself, so null or "" stores false; storePin(null)
        // also removes the stored PIN key, because putString with null acts as a remove.
        editor.putBoolean(resources.getString(R.string.preference_pin_enabled), pin != null && !pin.isEmpty());
        editor.putString(resources.getString(R.string.shared_pref_stored_pin), pin);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public String loadStoredPin() {
        // A missing key yields "", the same value that storePin treats as disabled.
        return preferences.getString(resources.getString(R.string.shared_pref_stored_pin), "");
    }
}
