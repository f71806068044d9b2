/*
 * Pin lock screen that acts as both the view and the input source for PinLockPresenter. Typing
 * goes into a hidden EditText, and a TextWatcher updates the dot row on each change. Once the text
 * reaches the presenter's pin length, the watcher checks or stores the pin according to the
 * presenter's mode. onCreate injects dependencies, attaches the view, restores presenter state
 * from the saved bundle and then lets intent extras pick the mode and prompts. onResume starts
 * fingerprint authentication in unlock mode and onPause cancels it. A correct pin or fingerprint
 * ends with RESULT_OK.
 */
package com.meltarix.portal.mobilemessenger.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.snackbar.Snackbar;
import com.meltarix.portal.mobilemessenger.R;
import com.meltarix.portal.mobilemessenger.di.component.AppComponentHolder;
import com.meltarix.portal.mobilemessenger.di.module.PlatformModule;
import com.meltarix.portal.mobilemessenger.fingerprint.PinLockFingerprintCallback;
import com.meltarix.portal.mobilemessenger.fingerprint.PinLockPresenter;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.pinlock.PinLockView;
import com.meltarix.portal.mobilemessenger.ui.fingerprint.FingerprintUi;
import com.meltarix.portal.mobilemessenger.ui.views.PinCodeView;

import javax.inject.Inject;

public class LockScreenActivity extends AppCompatActivity implements PinLockView {

    @Inject
    public PinLockPresenter pinPresenter;
    @Inject
    public FingerprintUi fingerprintUi;
    @Inject
    public InputMethodManager inputMethodManager;

    /**
     * Shows the prompt text set through setMessage, not the toolbar title.
     */
    TextView titleView;
    /**
     * Invisible field that receives the actual keystrokes. Its text is the pin being typed, and
     * pinCodeView only mirrors its length.
     */
    EditText hiddenInput;
    PinCodeView pinCodeView;
    TextView errorView;

    /**
     * One shared watcher instance, so removeTextChangedListener in onPause and during the shake
     * animation detaches exactly the listener that was added.
     */
    PinTextWatcher textWatcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((AppComponentHolder) getApplication())
                .getAppComponent()
                .lockScreenComponent(new PlatformModule())
                .inject(this);

        // The injection above must come first, because pinPresenter, fingerprintUi and
        // inputMethodManager are used from here on.
        setContentView(R.layout.activity_lock_screen);

        Toolbar toolbar = findViewById(R.id.lock_screen_toolbar);
        setSupportActionBar(toolbar);

        // The up arrow is tinted with the theme's modal navigation colour. The title stays hidden
        // until setScreenTitle turns it on.
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            Drawable upIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
            DrawableCompat.setTint(upIcon, MessengerUtils.getThemeColor(this, R.attr.modalNavigationBarTintColor));
            actionBar.setHomeAsUpIndicator(upIcon);
        }

        titleView = findViewById(R.id.txtSomeUserMessage);
        hiddenInput = findViewById(R.id.txtHiddenInput);
        pinCodeView = findViewById(R.id.pincode);

        // Touching the dot row focuses the hidden field and opens the keyboard (see
        // PinTouchListener).
        PinTouchListener touchListener = new PinTouchListener();
        pinCodeView.setOnTouchListener(touchListener);

        errorView = findViewById(R.id.pincode_error_message);
        // The watcher is only created here; it is first attached in onResume.
        textWatcher = new PinTextWatcher();

        // Stops the IME from covering the screen with its full-screen extract editor, for example
        // in landscape.
        hiddenInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        fingerprintUi.bindViews(this, findViewById(android.R.id.content));

        // Attaching first makes presenter.getView() return this activity in the branches below.
        pinPresenter.attachView(this);
        PinLockPresenter presenter = pinPresenter;
        // Saved state is restored before the intent is read, so a recreated screen keeps its step
        // while the extras still decide the mode.
        if (savedInstanceState != null) {
            presenter.oldPinVerified = savedInstanceState.getBoolean("STATE_OLD_PIN_VERIFIED");
            presenter.mode = savedInstanceState.getInt("STATE_MODE");
            presenter.enteredPin = savedInstanceState.getString("STATE_TEMP_PIN");
            presenter.fingerprintEnabled = savedInstanceState.getBoolean("STATE_IS_FINGERPRINT");
        }

        // Modes: 1 = set first pin, 2 = change pin, 3 = deactivate pin, 4 = unlock
        Bundle extras = getIntent().getExtras();
        // Extras are checked in a fixed order, and the first matching key wins and returns. For
        // example, an intent carrying both EXTRA_CHANGE_PIN and EXTRA_VERIFY_PIN_FOR_DEACTIVATION
        // runs mode 2.
        if (extras != null && extras.size() != 0) {
            if (extras.containsKey("EXTRA_REQUEST_FIRST_PIN")) {
                presenter.mode = 1;
                PinLockView view = presenter.getView();
                if (view != null) {
                    view.setScreenTitle(R.string.msg_pinlock_title_set_pin);
                    // A non-empty restored enteredPin means the first entry was typed before
                    // recreation, so the confirm prompt is shown instead of the first prompt.
                    view.setMessage(presenter.enteredPin == null || presenter.enteredPin.isEmpty()
                            ? R.string.msg_pinlock_set_pin : R.string.msg_pinlock_verify_pin);
                }
                return;
            }
            if (extras.containsKey("EXTRA_CHANGE_PIN")) {
                presenter.mode = 2;
                PinLockView view = presenter.getView();
                if (view != null) {
                    view.setScreenTitle(R.string.msg_settings_title_change_pin);
                    // Change-pin prompts follow three steps: the old pin until oldPinVerified is
                    // set, then the new pin while enteredPin is empty, then its confirmation.
                    if (!presenter.oldPinVerified) {
                        view.setMessage(R.string.msg_pinlock_enter_old_pin);
                        return;
                    }
                    if (presenter.enteredPin == null || presenter.enteredPin.isEmpty()) {
                        view.setMessage(R.string.msg_pinlock_enter_new_pin);
                        return;
                    }
                    view.setMessage(R.string.msg_pinlock_verify_pin);
                }
                return;
            }
            if (extras.containsKey("EXTRA_VERIFY_PIN_FOR_DEACTIVATION")) {
                presenter.mode = 3;
                PinLockView view = presenter.getView();
                if (view != null) {
                    view.setScreenTitle(R.string.msg_pinlock_disable_pin);
                    view.setMessage(R.string.msg_pinlock_enter_pin_to_disable);
                }
                return;
            }
            // Extras without any of the three keys mean unlock. The fingerprint flag is taken from
            // the intent, defaults to false and replaces any restored value.
            presenter.fingerprintEnabled = extras.getBoolean("extra_is_fingerprint_lock", false);
            presenter.mode = 4;
            presenter.refreshFingerprintState();
            return;
        }
        // With no extras at all, mode 4 keeps fingerprintEnabled as restored from the bundle, or
        // as the presenter already had it.
        presenter.mode = 4;
        presenter.refreshFingerprintState();
    }

    @Override
    public final void setScreenTitle(int id) {
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(id);
        }
    }

    @Override
    public final void setMessage(int id) {
        titleView.setText(id);
    }

    @Override
    public final void hideActionBarUp() {
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public final void startFingerprintListening() {
        // Puts the fingerprint UI in its idle state. onResume calls this before authentication
        // starts.
        fingerprintUi.show();
        fingerprintUi.showIdle();
    }

    @Override
    public final void showFingerprintHint(String text, boolean error) {
        fingerprintUi.showError(text, error);
    }

    @Override
    public final void showFingerprintNotDetected() {
        showFingerprintHint(getString(R.string.msg_fingerprint_not_detected), true);
    }

    @Override
    public final void showFingerprintDetected() {
        // The fingerprint UI runs onFingerprintSuccess as its completion callback, which finishes
        // with RESULT_OK just as a correct pin does.
        fingerprintUi.showSuccess(getString(R.string.msg_fingerprint_detected), this::onFingerprintSuccess);
    }

    private void onFingerprintSuccess() {
        finishWithResult();
    }

    @Override
    public final void showSnackbar(String text) {
        // The content view is the anchor; if it is not found, no snackbar is built.
        final View rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            Snackbar snackbar = Snackbar.make(rootView, text, Snackbar.LENGTH_SHORT);
            MessengerUtils.styleSnackbar(snackbar, this);
        }
    }

    @Override
    public final void showWrongPinError(int id) {
        errorView.setText(id);
        // The shake is four translationX steps, -50, 50, -35 and back to 0 pixels, played one
        // after another.
        ObjectAnimator move = ObjectAnimator.ofFloat(pinCodeView, "translationX", -50);
        ObjectAnimator move2 = ObjectAnimator.ofFloat(pinCodeView, "translationX", 50);
        ObjectAnimator move3 = ObjectAnimator.ofFloat(pinCodeView, "translationX", -35);
        ObjectAnimator move4 = ObjectAnimator.ofFloat(pinCodeView, "translationX", 0);

        AnimatorSet animSetXY = new AnimatorSet();
        // setDuration on the set applies to each child animation, so the whole shake lasts 4 × 100
        // = 400 ms.
        animSetXY.setDuration(100);
        animSetXY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // While shaking, fingerprint UI is hidden and the watcher is detached so
                // keystrokes are not checked. The dots also take the plain dot colour, and the
                // error text is shown.
                fingerprintUi.hide();
                hiddenInput.removeTextChangedListener(textWatcher);
                PinCodeView pinCode = pinCodeView;
                for (ImageView dot : pinCode.dotViews) {
                    dot.setColorFilter(pinCode.dotColor);
                }
                errorView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // End and cancel both restore, so input is never left without its watcher.
                restoreInput();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                restoreInput();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            private void restoreInput() {
                // The fingerprint prompt returns to idle only when fingerprint unlock is enabled.
                if (pinPresenter.fingerprintEnabled) {
                    fingerprintUi.showIdle();
                }
                errorView.setVisibility(View.INVISIBLE);
                pinCodeView.clearDotTints();
                // The text is cleared before the watcher is reattached, so the clearing does not
                // reach onTextChanged.
                hiddenInput.setText("");
                hiddenInput.addTextChangedListener(textWatcher);
            }
        });
        animSetXY.playSequentially(move, move2, move3, move4);
        animSetXY.start();
    }

    @Override
    public final void setPinLength(int length) {
        int len = length;
        // Negative lengths are clamped; for example, -3 draws 0 dots.
        if (length < 0) {
            len = 0;
        }
        pinCodeView.updateDots(len);
    }

    @Override
    public final void resetPin() {
        // Clears dots and text. If the watcher is attached, the empty text also reaches
        // onTextChanged, which sets length 0 again.
        pinCodeView.updateDots(0);
        hiddenInput.setText("");
    }

    @Override
    public final void finishWithResult() {
        // The keyboard is hidden only while the activity is not already finishing; the result is
        // RESULT_OK either way.
        if (!isFinishing()) {
            inputMethodManager.hideSoftInputFromWindow(
                    hiddenInput.getWindowToken(), 0);
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up behaves as back and sets no result, so the caller gets the activity's default
            // cancelled result.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dots are re-synced to the field's text, since changes while paused were not watched;
        // then the watcher is reattached.
        pinCodeView.updateDots(hiddenInput.length());
        hiddenInput.addTextChangedListener(textWatcher);
        PinLockPresenter presenter = pinPresenter;
        // Fingerprint authentication runs only in unlock mode (4), with fingerprintEnabled set, a
        // fingerprint manager present and API 23 or higher.
        if (presenter.fingerprintEnabled && presenter.fingerprintManager != null && presenter.mode == 4
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PinLockView view = presenter.getView();
            if (view != null) {
                view.startFingerprintListening();
                // A fresh CancellationSignal is kept on the presenter so onPause can stop this
                // scan. The callback reports back to both the presenter and this view.
                presenter.cancelSignal = new CancellationSignal();
                presenter.fingerprintManager.authenticate(null, presenter.cancelSignal, 0,
                        new PinLockFingerprintCallback(presenter, view), null);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching here mirrors the add in onResume; TextView keeps duplicate listeners, so
        // skipping this would check each keystroke twice.
        hiddenInput.removeTextChangedListener(textWatcher);
        PinLockPresenter presenter = pinPresenter;
        // Cancelling and nulling the signal ends a pending fingerprint scan. The null check skips
        // this when onResume started none.
        if (presenter.cancelSignal != null) {
            presenter.cancelSignal.cancel();
            presenter.cancelSignal = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PinLockPresenter presenter = pinPresenter;
        // Keys and types must match the reads in onCreate. enteredPin may be null and is saved as
        // null.
        outState.putBoolean("STATE_OLD_PIN_VERIFIED", presenter.oldPinVerified);
        outState.putInt("STATE_MODE", presenter.mode);
        outState.putString("STATE_TEMP_PIN", presenter.enteredPin);
        outState.putBoolean("STATE_IS_FINGERPRINT", presenter.fingerprintEnabled);
    }

    @Override
    public void onDestroy() {
        // Detaches the view with false for the retain flag before the activity is torn down.
        pinPresenter.detachView(false);
        super.onDestroy();
    }

    protected final class PinTouchListener implements View.OnTouchListener {

        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            // Focus goes to the hidden field first so the keyboard types into it. Returning true
            // consumes the touch.
            hiddenInput.requestFocus();
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
            return true;
        }
    }

    /**
     * Drives every pin check; it is attached only while the screen is resumed and not shaking.
     */
    final class PinTextWatcher implements TextWatcher {

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            PinLockPresenter presenter = pinPresenter;
            // s is the whole current text of the hidden field, not only the changed part.
            String pin = s.toString();
            PinLockView view = presenter.getView();
            if (view != null) {
                if (pin != null && !pin.isEmpty()) {
                    // Only digits are accepted as pin
                    try {
                        // A value too large for int, such as any eleven-digit entry, also fails
                        // parsing and gets the hint.
                        Integer.valueOf(pin);
                    } catch (NumberFormatException e) {
                        view.showWrongPinError(R.string.msg_pinlock_set_pin_hint);
                        return;
                    }
                    view.setPinLength(pin.length());
                    // Checks run only at exactly pinLength characters. Example: with pinLength 4
                    // in mode 4, typing 1, 2, 3 only draws 1 to 3 dots, and the fourth digit
                    // compares "1234" with loadStoredPin().
                    if (pin.length() == presenter.pinLength) {
                        switch (presenter.mode) {
                            case 1:
                                // Before enteredPin is set, the entry goes to verifyPin. After
                                // that, a matching second entry stores the pin and finishes, while
                                // a different one shows the verify failure.
                                if (presenter.enteredPin != null && !presenter.enteredPin.isEmpty()) {
                                    if (presenter.enteredPin.equals(pin)) {
                                        presenter.storePin(presenter.enteredPin);
                                        view.finishWithResult();
                                        return;
                                    }
                                    PinLockPresenter.showVerifyFailure(view);
                                    return;
                                }
                                presenter.verifyPin(view, pin);
                                return;
                            case 2:
                                // Step 1 of a change compares the entry with the stored pin. A
                                // match marks the old pin verified, a mismatch shows the error,
                                // and the field is cleared either way.
                                if (!presenter.oldPinVerified && (presenter.enteredPin == null || presenter.enteredPin.isEmpty())) {
                                    if (presenter.loadStoredPin().equals(pin)) {
                                        presenter.oldPinVerified = true;
                                        view.setMessage(R.string.msg_pinlock_enter_new_pin);
                                    } else {
                                        view.showWrongPinError(R.string.msg_pinlock_old_pin_incorrect);
                                    }
                                    view.resetPin();
                                    return;
                                }
                                // Step 2 hands the first new entry to verifyPin. Step 3 stores it
                                // only if the confirmation equals enteredPin; anything else shows
                                // the verify failure.
                                if (presenter.oldPinVerified && (presenter.enteredPin == null || presenter.enteredPin.isEmpty())) {
                                    presenter.verifyPin(view, pin);
                                    return;
                                }
                                if (presenter.oldPinVerified && presenter.enteredPin != null && !presenter.enteredPin.isEmpty()
                                        && presenter.enteredPin.equals(pin)) {
                                    presenter.storePin(pin);
                                    view.finishWithResult();
                                    return;
                                }
                                PinLockPresenter.showVerifyFailure(view);
                                return;
                            case 3:
                                // A correct pin overwrites the stored pin with an empty string and
                                // finishes. A wrong one shows the error and clears the input.
                                if (presenter.loadStoredPin().equals(pin)) {
                                    presenter.storePin("");
                                    view.finishWithResult();
                                    return;
                                }
                                view.showWrongPinError(R.string.msg_pinlock_pin_not_deactivated);
                                view.resetPin();
                                return;
                            case 4:
                                // Unlock only compares the entry with the stored pin and finishes
                                // on a match.
                                if (presenter.loadStoredPin().equals(pin)) {
                                    view.finishWithResult();
                                    return;
                                }
                                view.showWrongPinError(R.string.msg_pinlock_pin_incorrect);
                                view.resetPin();
                                break;
                            // Any other mode ignores a full-length entry.
                            default:
                                break;
                        }
                    }
                } else {
                    // Empty text, for example after resetPin, only clears the dots.
                    view.setPinLength(0);
                }
            }
        }

        @Override
        public final void afterTextChanged(Editable s) {

        }
    }
}
