/*
 * Shared base for registration screens that turns failed registration requests into snackbar
 * messages, binds the toolbar views and shows a dialog when phone verification reports too many
 * attempts. Subclasses pass errorAction as the error consumer of their Rx subscriptions.
 * handleError first calls the subclass's hideProgress(), then picks a message by error kind and,
 * for registration errors, by registration state, reading some texts from a static state-to-string
 * table. handleTooManyAttempts stores the state in registrationState before opening a dialog that
 * targets this fragment with request code 14001, so a subclass's onPositive can forward that state
 * later.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationError;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationFlowStatuses;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationState;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;

import java.util.EnumMap;

import rx.functions.Action1;

public abstract class BaseRegistrationFragment extends Fragment implements InfoDialogFragment.OnDialogButtonListener {

    protected LinearLayout inputLayout;

    protected Toolbar toolbar;
    protected TextView titleView;
    protected TextView explanationView;
    protected ImageButton homeButton;

    /**
     * Filled once in the static block with five entries and read only through getMessageId.
     */
    private static final EnumMap<RegistrationState, Integer> messageIdByState = new EnumMap<>(RegistrationState.class);

    /**
     * Written by handleTooManyAttempts just before the dialog opens, so it holds the state that
     * caused the dialog when the positive button callback arrives.
     */
    RegistrationManager.CurrentRegistrationState registrationState;

    static {
        messageIdByState.put(RegistrationState.PHONE_NUMBER_INVALID, R.string.msg_registrationphone_error_phone_number_invalid);
        messageIdByState.put(RegistrationState.PHONE_NUMBER_VALIDATION_ERROR, R.string.msg_registrationphone_error_number_invalid);
        messageIdByState.put(RegistrationState.VERIFICATION_CODE_WRONG, R.string.msg_registrationverification_error_wrong_code);
        messageIdByState.put(RegistrationState.VERIFICATION_CODE_ERROR, R.string.msg_registrationverification_error_code_failed);
        messageIdByState.put(RegistrationState.ACCOUNT_CREATION_FAILED,
                R.string.msg_registrationverification_error_account_creation_failed);
    }

    /**
     * One shared error consumer that subclasses hand to every subscribe call, so all request
     * failures take the same path through handleError.
     */
    protected final Action1<Throwable> errorAction = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            handleError(throwable);
        }
    };

    /**
     * Progress is hidden before any branch, so the request never looks pending after a failure.
     * UNEXPECTED and NETWORK kinds get their general texts. A REGISTRATION kind with a non-null
     * state is dispatched by state. Any other kind, a null state or a throwable that is not a
     * RegistrationError falls back to the general error text.
     */
    private void handleError(Throwable throwable) {
        hideProgress();

        boolean ui = false;
        if (throwable instanceof RegistrationError) {
            RegistrationError re = (RegistrationError) throwable;
            if (re.getKind() == RegistrationError.Kind.UNEXPECTED) {
                showMessage(R.string.msg_registrationphone_error_general);
                ui = true;
            } else if (re.getKind() == RegistrationError.Kind.NETWORK) {
                showMessage(R.string.msg_registrationphone_error_network);
                ui = true;
            }

            // if no general error message has been displayed in the cases above,
            // go ahead and check for specific error messages next
            if (!ui) {
                // The state check also guards the switch, because switching on a null enum throws.
                if (re.getKind() == RegistrationError.Kind.REGISTRATION && re.getRegistrationState() != null) {
                    switch (re.getRegistrationState()) {

                        case VERIFICATION_CODE_WRONG:
                            Analytics.trackEventWithAttributes("event", "verification", "label", "failedatt");
                            showMessage(getMessageId(re.getRegistrationState()));
                            break;

                        case CREDENTIALS_WRONG:
                            showMessage(R.string.msg_registrationphone_error_wrong_credentials);
                            break;

                        case PHONE_NUMBER_NOT_YET_VERIFIED:
                            showMessage(R.string.msg_registrationphone_error_number_invalid);
                            break;

                        // This is the only case that also calls resetVerification(), so the
                        // subclass discards the code that failed.
                        case VERIFICATION_CODE_ERROR:
                            Analytics.trackEventWithAttributes("event", "verification", "label", "failed");
                            showMessage(getMessageId(re.getRegistrationState()));
                            resetVerification();
                            break;

                        case ACCOUNT_CREATION_FAILED:
                        case PHONE_NUMBER_INVALID:
                        case PHONE_NUMBER_VALIDATION_ERROR:
                            showMessage(getMessageId(re.getRegistrationState()));
                            break;

                        // These are states where a code was still pending. Because of the
                        // enclosing check, the kind name sent to analytics here is always
                        // REGISTRATION. For example, HTTP status 500 is sent as errcode "500".
                        case WAIT_FOR_VERIFICATION_CODE_SENT_BY_BACKEND:
                        case VERIFICATION_CODE_SENT_BY_BACKEND:
                        case VERIFICATION_CODE_SENT_BY_CLIENT:
                            showMessage(R.string.msg_registrationverification_error_code_failed);
                            Analytics.trackEventWithAttributes("event", "verificationerror", "label", re.getKind().name(), "errcode", Integer.toString(re.getHttpStatusCode()));
                            break;

                        default:
                            showMessage(R.string.msg_registrationphone_error_general);
                            break;
                    }
                } else {
                    showMessage(R.string.msg_registrationphone_error_general);
                }
            }
        } else {
            showMessage(R.string.msg_registrationphone_error_general);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // This lookup runs after initViews, so an initViews override cannot use inputLayout yet.
        inputLayout = (LinearLayout) view.findViewById(R.id.registration_input_layout);
    }

    /** Binds the toolbar views and installs the toolbar as the activity's action bar. */
    protected void initViews(View layout) {
        toolbar = (Toolbar) layout.findViewById(R.id.registration_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        titleView = (TextView) layout.findViewById(R.id.registration_toolbar_text);
        explanationView = (TextView) layout.findViewById(R.id.explanation);
        // The home button is looked up inside the toolbar rather than the whole layout.
        homeButton = (ImageButton) toolbar.findViewById(R.id.home);
    }

    /**
     * When either getActivity() or getView() is null, the message is only logged. A call made after the UI has gone
     * is dropped rather than shown.
     */
    protected final void showMessage(int messageId) {
        if (getActivity() != null && getView() != null) {
            MessengerUtils.styleSnackbar(Snackbar.make(
                            getView(), getResources().getString(messageId), Snackbar.LENGTH_LONG), getActivity());
        } else {
            Logger2.info2("Registration", "No UI to display user message!");
        }
    }

    /**
     * Returns 0 for states that are not in the table. handleError calls this only for the five
     * states the static block puts in the table.
     */
    private static int getMessageId(RegistrationState state) {
        Integer messageId = messageIdByState.get(state);
        return messageId != null ? messageId : 0;
    }

    /**
     * Shows the offline message as a side effect when it returns false, so callers only need to
     * stop.
     */
    protected final boolean isNetworkAvailable() {
        if (!MessengerUtils.isNetworkConnectedOrConnecting(getActivity())) {
            showMessage(R.string.msg_registrationverification_error_offline);
            return false;
        }

        return true;
    }

    /**
     * Checks if the current registration/verification status requires a too many attempts UI
     * to be presented to the user.
     *
     * @param state the new registration state
     * @return {@code true} if a too many attempts error need to be displayed, {@code false} otherwise.
     */

    protected final boolean handleTooManyAttempts(RegistrationManager.CurrentRegistrationState state) {
        if (state.getRegistrationFlowStatuses() == RegistrationFlowStatuses.PHONE_NUMBER_VERIFICATION_TOO_MANY_ATTEMPTS) {
            registrationState = state;
            Analytics.trackEventWithAttributes("event", "verification", "label", "toomany");
            InfoDialogFragment infoDialog = InfoDialogFragment.newInstance(getActivity(), R.drawable.ic_messenger_message_warning, R.string.msg_registrationverification_error_title_code_limit_reached, R.string.msg_registrationverification_error_message_code_limit_reached, R.string.msg_registrationverification_error_use_old_code_code_limit_reached);
            // PhoneNumberFragment.onPositive compares against request code 14001 to recognise this
            // dialog.
            infoDialog.setTargetFragment(this, 14001);
            infoDialog.show(getParentFragmentManager(), "too_many_attempts_info_dialog");
            return true;
        }
        return false;
    }

    /** Resets any invalid/old verification code. */

    protected abstract void resetVerification();

    /**
     * Hides the progress indicator on the UI.
     *
     * Called when a request fails, to give a visual feedback that the request is not pending anymore.
     */

    public abstract void hideProgress();
    @Override
    public void onPositive(int requestCode) {
        // nothing to do on the positive button by default
    }

    /**
     * Marked final, so subclasses cannot react to the negative button.
     */
    @Override
    public final void onNegative(int requestCode) {
        // nothing to do on the negative button
    }
}
