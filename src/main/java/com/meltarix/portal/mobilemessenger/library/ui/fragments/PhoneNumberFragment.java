/*
 * Screen for entering a phone number, either to register a new account or to update the number of
 * an existing one, depending on the arguments the two factory methods set. onCreate resolves a
 * country code and the matching dial code. The view shows the dial code apart from the local
 * digits, and buildPhoneNumber joins the two and validates the result through phoneNumberHelper.
 * That check both enables the continue button and gates submission. submitPhoneNumber starts an Rx
 * request on the io scheduler, observed on the main thread and handled by registrationCallback or
 * the inherited errorAction. The registrationStarted flag survives onPause and recreation, so
 * onResume sends the request again. Results go to the hosting RegistrationView.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.meltarix.portal.mobilemessenger.crypto.MessageEncryptor;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.MailProvider;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.net.CountryResolver;
import com.meltarix.portal.mobilemessenger.gateway.net.PhoneNumberFormatter;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationFlowStatuses;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.avatar.DrawableUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.FontCache;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.PhoneCountryCodes;
import com.meltarix.portal.mobilemessenger.library.data.Country;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.tracking.TrackingInfo;
import com.meltarix.portal.mobilemessenger.library.ui.misc.RegistrationView;
import com.meltarix.portal.mobilemessenger.library.ui.view.ProgressButton;

import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Implements the country selection listener so the picker can pass the chosen country back to
 * onSelectCountry.
 */
public final class PhoneNumberFragment extends BaseRegistrationFragment
        implements CountryPickerFragment.CountrySelectionListener {

    @Inject
    public UserPreferences session;

    @Inject
    public RegistrationManager registrationManager;
    @Inject
    public MessageEncryptor verificationController;
    @Inject
    public PhoneNumberFormatter phoneNumberHelper;
    @Inject
    public InputMethodManager inputMethodManager;
    @Inject
    public TrackingInfo trackingInfo;
    ProgressButton continueButton;

    private EditText phoneInput;
    private EditText countryInput;

    private PhoneNumberFormattingTextWatcher phoneFormatter;

    /**
     * Dial code as entered in the number input UI.
     */
    private String dialCode;

    /**
     * Country code for phone number formatting and tracking.
     */
    private String countryCode;

    private boolean updatePhoneNumber;
    private boolean forcedUpdate;
    private Subscription subscription;

    /**
     * Keep track of whether the registration process has been started by the user and the backend
     * has been asked to send an SMS. Used to preserve the state during configuration changes.
     */
    boolean registrationStarted;

    /**
     * Here updatePhoneNumber is always true. The phoneUpdate argument only chooses the explanation
     * text in initViews.
     */
    public static PhoneNumberFragment newInstanceForUpdate(boolean phoneUpdate) {

        PhoneNumberFragment fragment = new PhoneNumberFragment();
        Bundle arguments = new Bundle(2);
        arguments.putBoolean("updatePhoneNumber", true);
        arguments.putBoolean("forcedPhoneNumberUpdate", phoneUpdate);
        fragment.setArguments(arguments);
        return fragment;

    }

    /**
     * Neither flag is present, so both default to false when read in onCreate(Bundle).
     */
    public static PhoneNumberFragment newInstance() {
        Bundle arguments = new Bundle(1);
        PhoneNumberFragment fragment = new PhoneNumberFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Clearing registrationStarted stops onResume() from resubmitting once a result has arrived.
     * Too-many-attempts goes to the dialog. Only PHONE_NUMBER_VERIFICATION_CODE_REQUESTED moves
     * forward; any other status shows a generic error.
     */
    private final Action1<RegistrationManager.CurrentRegistrationState> registrationCallback =
            new Action1<RegistrationManager.CurrentRegistrationState>() {
                @Override
                public void call(RegistrationManager.CurrentRegistrationState currentRegistrationState) {
                    registrationStarted = false;
                    // Progress is hidden here for successful results; on the error path,
                    // handleError hides it through hideProgress().
                    continueButton.setProgressVisible(false);

                    if (!handleTooManyAttempts(currentRegistrationState)) {
                        if (currentRegistrationState.getRegistrationFlowStatuses() == RegistrationFlowStatuses.PHONE_NUMBER_VERIFICATION_CODE_REQUESTED) {
                            forwardRegistrationState(currentRegistrationState, false);
                        } else {
                            showMessage(R.string.msg_registrationphone_error);
                        }
                    }
                }
            };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must come before phoneNumberHelper is used further down this method.
        MessengerLibrary.INSTANCE.getComponent().inject(this);
        Bundle arguments = getArguments();
        if (arguments != null) {
            updatePhoneNumber = arguments.getBoolean("updatePhoneNumber", false);
            forcedUpdate = arguments.getBoolean("forcedPhoneNumberUpdate", false);
        }

        String countryCode = null;

        // A resolver is only available when the host is a RegistrationView; otherwise, or when it
        // resolves nothing, the region comes from phoneNumberHelper.resolveRegion.
        CountryResolver resolver = getActivity() instanceof RegistrationView
                ? ((RegistrationView) getActivity()).getAppSettings() : null;

        if (resolver != null) {
            countryCode = resolver.resolveCountry(getActivity().getApplicationContext(), phoneNumberHelper);
        }

        if (countryCode == null) {
            countryCode = phoneNumberHelper.resolveRegion(getActivity(), null);
        }

        dialCode = PhoneCountryCodes.getCallingCode(countryCode);
        // When no calling code is found, only the dial code falls back to "+49". countryCode keeps
        // the resolved value, so formatting and tracking still use that country.
        if (dialCode == null) {
            dialCode = "+49";
        }
        this.countryCode = countryCode;

        // Restoring the flag lets onResume() resend the request after the fragment is recreated.
        if (savedInstanceState != null) {
            registrationStarted = savedInstanceState.getBoolean("isRegistrationStarted", false);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Produces "numberinput.update" or "numberinput.new".
        String trackPage = "numberinput"
                + (updatePhoneNumber ? ".update" : ".new");
        Analytics.trackPageView(trackPage);
        // A request that was in flight when the fragment stopped is sent again. The old
        // subscription was dropped in onPause() while the flag stayed true.
        if (registrationStarted) {
            submitPhoneNumber();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // subscription stays null until the first submit.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this key back when the fragment is recreated.
        outState.putBoolean("isRegistrationStarted", registrationStarted);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_registration_phone, container, false);

        phoneInput = (EditText) rootView.findViewById(R.id.editPhone);
        // phoneInput must be bound first. The formatter depends on countryCode, which onCreate(Bundle)
        // has already set.
        updatePhoneFormatter();

        FontCache.applyFont(phoneInput, "Roboto-Medium.ttf");

        // A phone number passed in the arguments starts with the dial code, which is shown
        // separately, so only the rest goes into the input.
        String phoneNumber = (getArguments() != null) ? getArguments().getString("phoneNumber") : null;
        // With dialCode "+49" and the argument "+49123", the input gets "123". A number that does
        // not start with the current dial code is not shown at all.
        if (phoneNumber != null && phoneNumber.startsWith(dialCode)) {
            phoneInput.setText(phoneNumber.substring(dialCode.length()));
        }

        // Re-checks validity after each edit, so the continue button tracks the text as the user
        // types.
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Unused
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unused
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateContinueButton();
            }
        });
        // Only the IME Done action submits. Returning false for other actions leaves them to
        // default handling.
        phoneInput.setOnEditorActionListener(this::onEditorAction);

        countryInput = (EditText) rootView.findViewById(R.id.phoneCountry);
        FontCache.applyFont(countryInput, "Roboto-Medium.ttf");
        // The country field shows the dial code rather than a country name, and tapping it opens
        // the picker.
        countryInput.setText(dialCode);

        countryInput.setOnClickListener(this::showCountryPicker);

        continueButton = (ProgressButton) rootView.findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(this::onContinueClicked);

        updateContinueButton();
        return rootView;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A global layout listener fires on every layout pass, so the explanation's visibility
        // follows later changes to the root view's height.
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> this.updateExplanationVisibility(view));
    }

    private void updateExplanationVisibility(View view) {
        // The isAdded check guards getResources(), which needs the fragment to be attached.
        if (isAdded()) {
            int height = view.getHeight();
            Logger2.debug2("Registration", "Root view height: " + height);

            // The comparison is inclusive, so a root exactly as tall as the dimension still shows
            // the explanation, and one pixel less hides it.
            int visibility = height >= getResources().getDimensionPixelSize(R.dimen.registration_minHeightToShowText)
                    ? View.VISIBLE : View.GONE;

            view.findViewById(R.id.explanation).setVisibility(visibility);
        }
    }

    @Override
    protected final void resetVerification() {
        verificationController.reset();
    }

    private boolean onEditorAction(TextView textView1, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitPhoneNumber();
            return true;
        }

        return false;
    }

    private void updatePhoneFormatter() {
        // The old formatter is removed first, so that after a country change two formatters do not
        // both rewrite the text.
        if (phoneFormatter != null) {
            phoneInput.removeTextChangedListener(phoneFormatter);
        }
        // From Lollipop on, the watcher formats for the selected country in upper case, for
        // example "de" becomes "DE". Older versions use the watcher's default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            phoneFormatter = new PhoneNumberFormattingTextWatcher(countryCode.toUpperCase());
        } else {
            phoneFormatter = new PhoneNumberFormattingTextWatcher();
        }

        phoneInput.addTextChangedListener(phoneFormatter);
    }

    /**
     * Present the country chooser UI, if it is not already on screen.
     *
     * @param view the view that received the click event.
     */
    private void showCountryPicker(View view) {
        // The picker is found by its tag. If a CountryPickerFragment is already under that tag,
        // the tap does nothing, so repeated taps do not stack pickers.
        boolean visible = getActivity() != null && getActivity().getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER_FRAGMENT_TAG") instanceof CountryPickerFragment;

        if (!visible) {
            // Create and show the picker.
            final int title = R.string.msg_registrationcountry_title;
            final CountryPickerFragment newFragment = new CountryPickerFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("dialog_title", title);
            newFragment.setArguments(arguments);
            // The listener is set on the field directly, so the selection comes back to
            // onSelectCountry.
            newFragment.countrySelectionListener = this;

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.slide_up, R.anim.do_nothing, R.anim.do_nothing, R.anim.slide_down);
            transaction.add(R.id.fragmentContainer, newFragment, "COUNTRY_PICKER_FRAGMENT_TAG");
            // The back stack entry lets Back remove the picker, using the slide_down exit
            // animation.
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Handle click on the continue button.
     *
     * @param button the view that received the click.
     */
    private void onContinueClicked(View button) {
        submitPhoneNumber();
    }

    /**
     * Update the continue button state based on whether the input forms a valid phone number.
     */
    void updateContinueButton() {
        String phoneNumber = buildPhoneNumber();
        continueButton.setEnabled(phoneNumber != null);
    }

    /**
     * Create an international phone number from the input fields.
     *
     * @return the phone number in international format or {@code null} if failed
     */
    private String buildPhoneNumber() {
        // Blank or all-whitespace input returns null without calling the formatter.
        String input = phoneInput.getText().toString().trim();

        if (input.isEmpty()) {
            return null;
        }

        // For example, dialCode "+49" and input "123" gives "+49123" for formatValidNumber. A null
        // result from it means the number is rejected, which disables continue and blocks
        // submission.
        String internationalNumber = dialCode + input;
        return phoneNumberHelper.formatValidNumber(internationalNumber);
    }

    /* @see CountrySelectionListener#onSelectCountry(Country) */
    @Override
    public final void onSelectCountry(Country country) {
        String code = country.dialCode;
        // Dial codes without a leading "+" go through the phone_format string resource; codes that
        // already start with "+" are used as they are.
        if (!code.startsWith("+")) {
            code = getString(R.string.msg_registrationphone_phone_format, country.dialCode);
        }
        dialCode = code;
        countryInput.setText(dialCode);

        countryCode = country.code;
        // The formatter is rebuilt for the new country. The button is then re-checked, because the
        // same digits may be valid under one dial code and not under another.
        updatePhoneFormatter();

        updateContinueButton();
    }

    @Override
    public final void hideProgress() {
        continueButton.setProgressVisible(false);
    }


    /**
     * Reached from the continue button, the IME Done action and onResume. An invalid number only
     * shows a message. When the device is offline, isNetworkAvailable has already shown the
     * offline text; in both cases registrationStarted is left as it was.
     */
    private void submitPhoneNumber() {
        String phoneNumber = buildPhoneNumber();
        if (phoneNumber == null) {
            showMessage(R.string.msg_registrationphone_error_number_invalid);
            return;
        }

        if (isNetworkAvailable()) {
            // Set before the request goes out, so a pause or recreation replays it.
            // registrationCallback clears it when a result arrives.
            registrationStarted = true;
            if (updatePhoneNumber) {
                // try to send a re-verification SMS for the updated number
                continueButton.setProgressVisible(true);
                hideKeyboard();
                // The update path authenticates with the stored refresh token, and the mail
                // provider is derived from the session's brand.
                MailProvider provider = MailProvider.fromDomain(session.getBrand());
                subscription = registrationManager.updateExistingAccountPhoneRequestCode(session.getRefreshToken(), provider, phoneNumber)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(registrationCallback, errorAction);
            } else {
                // request verification code and register account at the same time
                trackInput();
                continueButton.setProgressVisible(true);
                hideKeyboard();
                registerNewAccount(phoneNumber);
            }
        }
    }

    private void registerNewAccount(final String phoneNumber) {
        subscription = registrationManager.registerNewAccountRequestCode(phoneNumber)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(registrationCallback, errorAction);
    }

    private void trackInput() {
        // Records the upper-cased country code, the preferred locale and the current time as the
        // sign-up date.
        trackingInfo.setCountryCode(countryCode.toUpperCase());
        Locale locale = MessengerUtils.getPreferredLocale(getResources());
        trackingInfo.setLocale(locale);
        final Date signUpDate = new Date();
        trackingInfo.setSignUpDate(signUpDate);
    }

    private void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
    }

    @Override
    protected final void initViews(View layout) {
        super.initViews(layout);
        Drawable closeIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_close);
        // The close icon is tinted with the theme's modal navigation bar colour before it replaces
        // the home button image.
        closeIcon = DrawableUtils.tint(closeIcon, MessengerUtils.getThemeColor(getContext(), R.attr.modalNavigationBarTintColor));
        homeButton.setImageDrawable(closeIcon);
        homeButton.setOnClickListener(this::onCloseClicked);

        // Title and explanation depend on the flags read from the arguments in onCreate(Bundle).
        if (updatePhoneNumber) {
            titleView.setText(R.string.msg_updatephone_header);
            if (forcedUpdate) {
                explanationView.setText(R.string.msg_verifyphone_subheader);
            } else {
                explanationView.setText(R.string.msg_registrationphone_subheader);
            }
        } else {
            titleView.setText(R.string.msg_registrationphone_header);
            explanationView.setText(R.string.msg_registrationphone_subheader);
        }
    }

    /**
     * Handle click on the close button.
     */
    private void onCloseClicked(View view) {
        Activity activity = getActivity();
        if (activity != null) {
            // Closing works like the system back action; it does nothing when the fragment is
            // detached.
            activity.onBackPressed();
        }
    }

    final void forwardRegistrationState(RegistrationManager.CurrentRegistrationState currentRegistrationState, boolean showPendingDialog) {
        // The state is dropped if the host is not a RegistrationView. updatePhoneNumber is passed
        // so the host can tell the update flow from the registration flow.
        if (getActivity() instanceof RegistrationView) {
            ((RegistrationView) getActivity()).onRegistrationStateChanged(currentRegistrationState,
                    updatePhoneNumber, showPendingDialog);
        }
    }

    @Override
    public final void onPositive(int requestCode) {
        // 14001 matches the request code set in handleTooManyAttempts. The stored state is
        // forwarded with showPendingDialog true, whereas the normal success path passes false.
        if (requestCode == 14001) {
            forwardRegistrationState(registrationState, true);
        }
    }
}
