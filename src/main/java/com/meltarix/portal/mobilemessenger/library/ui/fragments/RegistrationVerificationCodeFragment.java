/*
 * Drives the screen where the user types an SMS verification code or asks for a new one, either to
 * register a new account or to change the phone of an existing one, chosen by the
 * update_phone_flow argument. The factory methods put the registration state and flags into
 * arguments, and onCreate reads them back. onCreateView then wires the input, the resend link and
 * the Done button, and either starts a countdown or shows the too-many-attempts message.
 * submitCode and requestCode start Rx calls on the IO scheduler whose results arrive on the main
 * thread in onCodeVerified or onCodeRequested, with pendingSubscription holding the one call in
 * flight. Flags and a timestamp saved in instance state let the fragment repeat an interrupted
 * call and shorten the countdown by the time it was away.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.meltarix.portal.mobilemessenger.crypto.MessageEncryptor;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationFlowStatuses;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager.CurrentRegistrationState;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenResult;
import com.meltarix.portal.mobilemessenger.library.AppResources.Attr;
import com.meltarix.portal.mobilemessenger.library.AppResources.Dimen;
import com.meltarix.portal.mobilemessenger.library.AppResources.Id;
import com.meltarix.portal.mobilemessenger.library.AppResources.Layout2;
import com.meltarix.portal.mobilemessenger.library.AppResources.StringRes;
import com.meltarix.portal.mobilemessenger.library.avatar.FontCache;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.model.VerificationCodeReceivedEvent;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.misc.RegistrationView;
import com.meltarix.portal.mobilemessenger.library.ui.misc.TextAppearanceDrawable;
import com.meltarix.portal.mobilemessenger.library.ui.view.ProgressButton;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Fragment for entering / resending phone verification code.
 * Enables user to register/activate account (if {@link #updatePhoneFlow} is {@code false}),
 * or update phone number for existing account (if {@link #updatePhoneFlow} is {@code true} )
 */
public final class RegistrationVerificationCodeFragment extends BaseRegistrationFragment {

    /**
     * Reset right before a new-account code is sent, so the public key that goes with the code
     * comes from freshly generated keys; resetVerification also resets it.
     */
    @Inject
    public MessageEncryptor keyGenerator;

    @Inject
    public InputMethodManager imm;

    @Inject
    public RegistrationManager registrationManager;

    @Inject
    public UserPreferences accountPreferences;

    /**
     * Supplies the timestamps saved in onSaveInstanceState and compared in onActivityCreated.
     */
    @Inject
    public TimeSource clock;

    private EditText editVerificationCode;
    private TextAppearanceDrawable codeIconDrawable;
    private View countdownLayout;
    /**
     * Package-private, like resendView, so CountdownHandler can write the remaining time into it.
     */
    TextView countdownText;
    TextView resendView;
    private View tooManyAttemptsMessage;
    private View tooManyAttemptsHint;
    private ProgressButton btnDone;

    // state restored from arguments and saved instance state
    RegistrationManager.CurrentRegistrationState registrationState;
    boolean updatePhoneFlow;
    private boolean tooManyAttemptsFlow;
    /**
     * True from requestCode until onCodeRequested runs; saved and restored so onResume can request
     * again.
     */
    boolean newSmsCodeRequested;
    /**
     * True from submitCode until onCodeVerified runs; saved and restored so onResume can submit
     * again.
     */
    boolean smsCodeVerifying;

    /**
     * Outlives the view, because onDestroyView only marks it paused, so a recreated view continues
     * the same countdown instead of restarting at 60.
     */
    private CountdownHandler countdownHandler;
    /**
     * The request currently in flight; while it is subscribed, canSubmit refuses and auto-received
     * codes are ignored.
     */
    private Subscription pendingSubscription;

    /**
     * Re-enables input and clears smsCodeVerifying. A token result is stored as login token,
     * refresh token, user id, phone and brand domain, and the module is enabled and read-only mode
     * turned off. The activity's progress is then shown only for a new registration. Without a
     * token result, an error message is shown and nothing is stored.
     */
    private Action1<CurrentRegistrationState> onCodeVerified = new Action1<CurrentRegistrationState>() {
        @Override
        public void call(final CurrentRegistrationState newState) {
            setInputEnabled(true);
            smsCodeVerifying = false;
            TokenResult result = newState.getTokenResult();
            if (result != null) {
                accountPreferences.setToken(result.getLoginToken());
                accountPreferences.setRefreshToken(result.getRefreshToken());
                // USER_ID, PHONE and BRAND are written straight to the underlying preferences,
                // each with its own edit and asynchronous apply.
                accountPreferences.preferences.edit().putString("USER_ID", result.getUserID()).apply();
                MessengerLibrary.INSTANCE.setModuleEnabled(accountPreferences.context, true);
                accountPreferences.setReadOnlyMode(false);

                accountPreferences.preferences.edit().putString("PHONE", registrationState.getPhone()).apply();
                accountPreferences.setRegistrationSmsRegistered(false);

                accountPreferences.preferences.edit().putString("BRAND", registrationState.getBrand().domain).apply();

                final FragmentActivity activity = getActivity();
                // The progress indicator stays hidden in the update-phone flow and shows for a new
                // registration.
                if (activity != null && activity instanceof RegistrationView) {
                    ((RegistrationView) activity).setProgressVisible(!updatePhoneFlow);
                }
            } else {
                showMessage(StringRes.msg_registrationverification_error);
            }
        }
    };

    /**
     * Clears newSmsCodeRequested whatever the outcome. If the inherited handleTooManyAttempts
     * check reports the limit, the countdown gives way to the too-many-attempts message. Otherwise
     * only a PHONE_NUMBER_VERIFICATION_CODE_REQUESTED status replaces registrationState, and any
     * other status shows an error.
     */
    private final Action1<CurrentRegistrationState> onCodeRequested = new Action1<CurrentRegistrationState>() {
        @Override
        public void call(final CurrentRegistrationState newState) {
            newSmsCodeRequested = false;
            if (handleTooManyAttempts(newState)) {
                showTooManyAttemptsMessage();
            } else {
                if(newState.getRegistrationFlowStatuses() == RegistrationFlowStatuses.PHONE_NUMBER_VERIFICATION_CODE_REQUESTED){
                    registrationState = newState;
                    // Stores the new state under the same key read in onCreate(), so a recreated fragment
                    // starts from it rather than from the original state.
                    getArguments().putSerializable("current_registration_state", newState);
                } else {
                    showMessage(StringRes.msg_registrationverification_error);
                }
            }
        }
    };

    /**
     * Normal entry point, with too_many_attempts_reached_flow false so the countdown starts.
     */
    public static RegistrationVerificationCodeFragment newInstance(
            CurrentRegistrationState newState,
            boolean updatePhoneFlow) {
        RegistrationVerificationCodeFragment f = new RegistrationVerificationCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("current_registration_state", newState);
        bundle.putBoolean("update_phone_flow", updatePhoneFlow);
        bundle.putBoolean("too_many_attempts_reached_flow", false);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Same arguments as newInstance except too_many_attempts_reached_flow is true, so the screen
     * opens on the too-many-attempts message with no countdown.
     */
    public static RegistrationVerificationCodeFragment newTooManyAttemptsInstance(
            final CurrentRegistrationState newState, final boolean updatePhoneFlow) {
        RegistrationVerificationCodeFragment f = new RegistrationVerificationCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("current_registration_state", newState);
        bundle.putBoolean("update_phone_flow", updatePhoneFlow);
        bundle.putBoolean("too_many_attempts_reached_flow", true);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection comes first because the fields it fills, such as clock, are used by later
        // lifecycle callbacks.
        MessengerLibrary.INSTANCE.getComponent().inject(this);
        Bundle arguments = getArguments();
        // Without arguments, registrationState stays null and both flow flags stay false.
        if (arguments != null) {
            registrationState =
                    (CurrentRegistrationState) arguments.getSerializable("current_registration_state");
            updatePhoneFlow = arguments.getBoolean("update_phone_flow", false);
            tooManyAttemptsFlow = arguments.getBoolean("too_many_attempts_reached_flow", false);
        }

        codeIconDrawable = new TextAppearanceDrawable(getActivity());
        String codeIconText = getString(StringRes.msg_registrationverification_code);
        // Falls back to an empty label if the string lookup returns null.
        codeIconDrawable.text = codeIconText == null ? "" : codeIconText;
        codeIconDrawable.updateLayout();
        codeIconDrawable.setTextColor(ColorStateList
                .valueOf(MessengerUtils.getThemeColor(getContext(), Attr.modalPrimaryTextColor)));
        codeIconDrawable.setTextSize(getResources().getDimension(Dimen.text_size_medium));
        codeIconDrawable.setTypefaceStyle(null, Typeface.BOLD);
        // The two in-flight flags come only from saved state, so a fresh instance starts with both
        // false.
        if (savedInstanceState != null) {
            newSmsCodeRequested = savedInstanceState.getBoolean("isNewSmsCodeRequested", false);
            smsCodeVerifying = savedInstanceState.getBoolean("isSmsCodeVerifying", false);
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                        final ViewGroup container,
                        final Bundle savedInstanceState) {
        View view = inflater.inflate(
                Layout2.fragment_registration_verification_code, container, false);
        editVerificationCode = (EditText) view.findViewById(Id.editVerificationCode);
        FontCache.applyFont(editVerificationCode, "Roboto-Medium.ttf");
        // Keeps the code formatted as three characters, a dash, then the rest.
        editVerificationCode.addTextChangedListener(new DashFormatWatcher());
        editVerificationCode.setOnEditorActionListener(this::onEditorAction);
        // The bold text label is drawn at the left edge inside the input.
        editVerificationCode.setCompoundDrawablesWithIntrinsicBounds(codeIconDrawable, null, null, null);

        countdownLayout = view.findViewById(Id.verification_code_countdown_layout);
        countdownText = (TextView) view.findViewById(Id.verification_code_countdown);
        countdownText.setVisibility(View.VISIBLE);
        resendView = (TextView) view.findViewById(Id.verification_code_resend);
        resendView.setOnClickListener(this::onResendClicked);

        tooManyAttemptsMessage = view.findViewById(Id.registration_too_many_attempts_message);
        tooManyAttemptsHint = view.findViewById(Id.registration_too_many_attempts_hint);
        tooManyAttemptsMessage.setVisibility(View.GONE);
        tooManyAttemptsHint.setVisibility(View.GONE);

        btnDone = (ProgressButton) view.findViewById(Id.btnDone);
        btnDone.setOnClickListener(this::onDoneClicked);

        // Sets the initial Done state from the current input; afterwards the text watcher keeps it
        // updated.
        updateDoneButtonState();

        // In the too-many-attempts flow no handler is created, so the resend link is never
        // revealed by a countdown.
        if (!tooManyAttemptsFlow) {
            // Reusing an existing handler keeps its secondsLeft; tick restarts the loop from that
            // value.
            if (countdownHandler == null) {
                countdownHandler = new CountdownHandler(this, registrationState.getPhone());
            }
            countdownHandler.tick();
        } else {
            showTooManyAttemptsMessage();
        }

        return view;
    }

    private boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // Only the keyboard's Done action submits and is consumed; other actions return false and
        // keep default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitCode();
            return true;
        }
        return false;
    }

    private void onResendClicked(final View v) {
        Analytics.trackAction("newcoderequest");
        requestCode();
    }

    /**
     * Starts counting down to the point when user may request another verification code.
     */
    private void startCountdown() {
        // Clears the old handler's queued ticks so two loops never both decrement and write the
        // countdown text.
        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
        }
        // A new handler restarts the countdown from 60 seconds.
        countdownHandler = new CountdownHandler(this, registrationState.getPhone());
        countdownHandler.tick();
    }

    private void onDoneClicked(final View v) {
        submitCode();
    }

    void updateDoneButtonState() {
        // Enabled when the trimmed text has any character, so a lone "-" also enables it.
        btnDone.setEnabled(editVerificationCode.getText().toString().trim().length() > 0);
    }

    void showTooManyAttemptsMessage() {
        // Hiding the whole countdown layout also hides the resend link inside it.
        countdownLayout.setVisibility(View.GONE);
        tooManyAttemptsMessage.setVisibility(View.VISIBLE);
        tooManyAttemptsHint.setVisibility(View.VISIBLE);
    }

    /**
     * Sets up the title and back button
     */
    @Override
    protected void initViews(View v) {
        super.initViews(v);
        titleView.setText(StringRes.msg_registrationverification_header);
        homeButton.setVisibility(View.VISIBLE);
        homeButton.setOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(final View v) {
        getFragmentManager().popBackStack();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so received codes are delivered only while
        // the fragment is resumed.
        EventBus.getDefault().register(this);
        Analytics.trackPageView(
                "verification" + (updatePhoneFlow ? ".update" : ".new"));

        // If both flags are set, only submitCode runs on this resume.
        if (smsCodeVerifying) {
            // app was killed on code verification: verify code again upon going back to this screen
            submitCode();
        } else if (newSmsCodeRequested) {
            // app was killed on code request: try to request code again
            requestCode();
        }

        // The loop marks itself paused when it finds the fragment not resumed, so it is restarted
        // here. A loop whose next tick is still queued is left running.
        if (countdownHandler != null && countdownHandler.paused) {
            countdownHandler.paused = false;
            countdownHandler.tick();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Results arriving after this point are dropped. newSmsCodeRequested and smsCodeVerifying
        // stay set, so onResume() repeats the call when the fragment returns.
        if (pendingSubscription != null) {
            pendingSubscription.unsubscribe();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (countdownHandler != null) {
            // The queued tick stops at its next run, and onResume restarts it once the fragment
            // returns.
            countdownHandler.paused = true;
        }
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // recalculate pause duration and countdown timer current value
            final long saved = savedInstanceState.getLong("count_down_timestamp", clock.getTimeMillis());

            final long current = clock.getTimeMillis();
            // timestamp might decrease due to some clock modifications, so it can be even equal
            if (current > saved && countdownHandler != null) {
                // Example: saved at 100000 ms and resumed at 125500 ms gives 25500 ms, which is 25
                // whole seconds, so 40 seconds left becomes 15. The result can go below zero, and
                // tick then treats it as finished.
                countdownHandler.secondsLeft -= TimeUnit.MILLISECONDS.toSeconds(current - saved);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isNewSmsCodeRequested", newSmsCodeRequested);
        outState.putBoolean("isSmsCodeVerifying", smsCodeVerifying);
        // The save time lets onActivityCreated() measure how long the fragment was away.
        outState.putLong("count_down_timestamp", clock.getTimeMillis());
    }

    @Override
    public void hideProgress() {
        // Re-enabling input also hides the Done button's progress.
        setInputEnabled(true);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final VerificationCodeReceivedEvent payload) {
        // A code received while a request is still subscribed is dropped. Otherwise it is filled
        // into the input and submitted as if typed.
        if (pendingSubscription == null || pendingSubscription.isUnsubscribed()) {
            editVerificationCode.setText(payload.code);
            submitCode();
        }
    }

    @Override
    protected void resetVerification() {
        keyGenerator.reset();
    }

    private void hideKeyboard() {
        // Uses the input's window token with no flags to close the soft keyboard.
        imm.hideSoftInputFromWindow(editVerificationCode.getWindowToken(), 0);
    }

    private void submitCode() {
        // Stops without a running activity, without network, or while a request is still
        // subscribed.
        if (!canSubmit()) {
            return;
        }

        hideKeyboard();
        // Disables input and shows progress until onCodeVerified or hideProgress re-enables them.
        setInputEnabled(false);

        // Example: " ab1-23c " trims to "ab1-23c", uppercases to "AB1-23C" and loses dashes to
        // "AB123C".
        final String code =
                editVerificationCode.getText().toString().trim().toUpperCase().replace("-", "");
        // A phone update verifies against the current state and generates no new keys.
        if (updatePhoneFlow) {
            smsCodeVerifying = true;
            pendingSubscription = registrationManager
                    .updateExistingAccountPhoneVerifyCode(registrationState, code)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(onCodeVerified, errorAction);
        } else {
            // Generate new keys right before sending the verification code.
            keyGenerator.reset();

            // The key bytes are sent as single-line Base64, since NO_WRAP adds no line breaks.
            byte[] pubkey = keyGenerator.getPublicKeyBytes();

            // Set before subscribing and saved in onSaveInstanceState(), so a process killed mid-request submits
            // again in onResume(). onCodeVerified clears it.
            smsCodeVerifying = true;
            pendingSubscription = registrationManager
                    .registerNewAccountVerifyCode(registrationState, code, Base64.encodeToString(pubkey, Base64.NO_WRAP))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(onCodeVerified, errorAction);
        }
    }

    private void requestCode() {
        // Cancels whatever is in flight, including a code verification, whose result is then never
        // delivered.
        if (pendingSubscription != null) {
            pendingSubscription.unsubscribe();
        }
        // Hides the resend link and restarts the countdown before the server answers.
        resendView.setVisibility(View.GONE);
        startCountdown();
        // Saved in onSaveInstanceState() so onResume() requests again after the process was killed. onCodeRequested clears
        // it.
        newSmsCodeRequested = true;
        if (updatePhoneFlow) {
            pendingSubscription = registrationManager
                    .updateExistingAccountPhoneRequestCode(
                            registrationState.getLtsToken(),
                            registrationState.getBrand(),
                            registrationState.getPhone())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(onCodeRequested, errorAction);
        } else {
            pendingSubscription = registrationManager
                    .registerNewAccountRequestCode(registrationState.getPhone())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(onCodeRequested, errorAction);
        }
    }

    void setInputEnabled(final boolean inputEnabled) {
        // Progress is visible exactly when input is disabled.
        btnDone.setProgressVisible(!inputEnabled);
        editVerificationCode.setEnabled(inputEnabled);
        editVerificationCode.setFocusable(inputEnabled);
        editVerificationCode.setFocusableInTouchMode(inputEnabled);
        editVerificationCode.setClickable(inputEnabled);
    }

    /**
     * The activity check runs first, so the offline message is shown only with an activity
     * present; an in-flight request returns false silently.
     */
    private boolean canSubmit() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            Logger2.debug2("Registration", "Activity is gone");
            return false;
        }

        if (!MessengerUtils.isNetworkConnectedOrConnecting(activity)) {
            showMessage(StringRes.msg_registrationverification_error_offline);
            return false;
        }

        if (pendingSubscription != null && !pendingSubscription.isUnsubscribed()) {
            return false;
        }

        return true;
    }


    /**
     * Runs the resend countdown on the message queue of the thread that creates it, which is the
     * fragment's lifecycle thread. It holds the fragment only weakly, so queued ticks do not keep
     * a destroyed fragment alive. The two format strings are read once at construction and take
     * the phone number plus the seconds left.
     */
    static final class CountdownHandler extends Handler {
        boolean paused;
        /**
         * Starts at 60 and can also be reduced by onActivityCreated after a restore.
         */
        int secondsLeft = 60;
        final String phone;
        final WeakReference<RegistrationVerificationCodeFragment> fragmentRef;
        String counterFormat;
        String confirmFormat;

        CountdownHandler(RegistrationVerificationCodeFragment fragment, String phone) {
            this.phone = phone;
            this.fragmentRef = new WeakReference<>(fragment);
            this.counterFormat = fragment.getString(StringRes.msg_registrationverification_counter);
            this.confirmFormat = fragment.getString(StringRes.msg_registrationverification_confirmation);
        }

        /**
         * Updates countdown timer / resend button state and reschedules for itself until timer finishes.
         */
        final void tick() {
            // The first run is posted at once, so the first value shown is 59.
            post(new Runnable() {
                @Override
                public void run() {
                    final RegistrationVerificationCodeFragment fragment = fragmentRef.get();
                    // The loop ends here and is marked paused when the fragment is gone, not
                    // resumed, or the countdown is paused. Only a later tick() call starts it again.
                    if (fragment == null || !fragment.isResumed() || paused) {
                        paused = true;
                        return;
                    }
                    // Example: at 2 it shows 1 and reschedules, then shows 0 and reschedules. At 0
                    // it shows the confirmation text and the resend link, and stops rescheduling.
                    if (secondsLeft > 0) {
                        secondsLeft--;
                        fragment.countdownText.setText(String.format(counterFormat, phone, secondsLeft));
                        // Reposts this same runnable, which rechecks the fragment and paused state
                        // each second.
                        postDelayed(this, TimeUnit.SECONDS.toMillis(1));
                    } else {
                        fragment.countdownText.setText(String.format(confirmFormat, phone));
                        fragment.resendView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Keeps the typed code in the form "123-45", with a dash after the third character.
     */
    final class DashFormatWatcher implements TextWatcher {
        boolean dashDeletePending;
        int lastDelta;

        DashFormatWatcher() {
            super();
        }

        @Override
        public void beforeTextChanged(final CharSequence cs, final int start, final int count,
                                      final int after) {
            // Detects deleting the character after the dash. Example: "123-4" with "4" removed has
            // start 4, length 5, after 0 < count 1 and a dash at index 3, so the dash is removed
            // too and "123" remains.
            dashDeletePending = start == 4 && cs.length() == 5 && after < count && cs.charAt(3) == '-';
            // Characters added minus characters removed, so 1 for a single typed character and
            // negative for deletions.
            lastDelta = after - count;
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before,
                                  final int count) {
            updateDoneButtonState();
        }

        @Override
        public void afterTextChanged(final Editable e) {
            if (dashDeletePending) {
                e.delete(3, 4);
            } else if (lastDelta == 1 && e.length() == 3) {
                e.append('-');
            } else if (lastDelta > 0) {
                String s = e.toString();
                String s2 = s.replace("-", "");
                // Below three characters no dash is added, so "1-2" becomes "12".
                if (s2.length() >= 3)
                    s2 = s2.substring(0, 3) + "-" + s2.substring(3);
                // Replacing only on a difference keeps the re-entrant call from the replace from
                // looping, since its second pass finds the text already formatted.
                if (!s2.equals(s))
                    e.replace(0, s.length(), s2);
            }
        }
    }
}
