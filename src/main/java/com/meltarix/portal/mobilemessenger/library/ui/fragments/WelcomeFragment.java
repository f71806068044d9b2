/*
 * Shows the onboarding screen, which starts with an account-check indicator and reveals the
 * register button only after a CallbackRegistrar reports a state change. The registrar is looked
 * up in onAttach, from the host context first, and this fragment registers itself with it in each
 * onResume. The register button starts the injected registration activity class, the optional
 * terms link opens the legal note link in a browser, and page views are tracked on view creation
 * and flushed on pause.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import javax.inject.Inject;

import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.storage.CallbackRegistrar;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.storage.StateListener;

public final class WelcomeFragment extends androidx.fragment.app.Fragment implements View.OnClickListener, StateListener {
    /**
     * Null when neither the host nor the parent fragment implements CallbackRegistrar; then no
     * registration happens and the register button stays hidden unless something else calls
     * onStateChanged.
     */
    private CallbackRegistrar callbackRegistrar;

    @Inject
    @javax.inject.Named("registrationActivityClass")
    public Class<? extends androidx.appcompat.app.AppCompatActivity> registrationActivityClass;

    Button registerButton;
    ProgressBar checkProgress;
    TextView checkText;
    TextView termsLink;
    View actionBarMock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessengerLibrary.INSTANCE.getComponent().inject(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context is preferred. getParentFragment() is used only when the context is not a registrar.
        if (context instanceof CallbackRegistrar) {
            callbackRegistrar = (CallbackRegistrar) context;
        } else if (getParentFragment() instanceof CallbackRegistrar) {
            callbackRegistrar = (CallbackRegistrar) getParentFragment();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated through a copy of the inflater bound to a themed context, so its
        // views take the theme from MessengerUtils rather than the container's.
        Context context = MessengerUtils.getThemedContext((Context) getActivity());
        LayoutInflater clonedInflater = inflater.cloneInContext(context);
        return clonedInflater.inflate(AppResources.Layout.fragment_welcome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerButton = view.findViewById(AppResources.Id.messenger_module_register);
        checkProgress = view.findViewById(AppResources.Id.check_existing_account);
        checkText = view.findViewById(AppResources.Id.check_existing_account_text);
        termsLink = view.findViewById(AppResources.Id.main_welcome_tos);
        // The terms link is optional in the layout and is wired only when present.
        if (termsLink != null) {
            termsLink.setOnClickListener(this::onTermsClicked);
        }
        // Hidden until onStateChanged, while the check indicator and its text stay visible.
        registerButton.setVisibility(View.GONE);
        registerButton.setOnClickListener(this);
        actionBarMock = view.findViewById(AppResources.Id.actionbar_mock);
        actionBarMock.setVisibility(View.VISIBLE);
        Analytics.trackPageView("onboarding");
    }

    @Override
    public void onStateChanged() {
        // Touches views bound in onViewCreated, so it must not run before the view exists.
        checkProgress.setVisibility(View.GONE);
        checkText.setVisibility(View.GONE);
        registerButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.Id.messenger_module_register) {
            // Only the register button uses this listener; the id check ignores any other view.
            startActivity(new Intent(getContext(), registrationActivityClass));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (callbackRegistrar != null) {
            // Registration repeats on every resume.
            callbackRegistrar.register(this);
        }
    }

    private void onTermsClicked(View v) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(getString(AppResources.StringRes.registration_legalNoteLink)));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without an app to handle the VIEW intent, startActivity throws and a snackbar
            // explains it; duration 0 is Snackbar.LENGTH_LONG.
            Snackbar.make(getView(), AppResources.StringRes.msg_welcome_no_browser_installed, 0).show();
        }
    }

    @Override
    public void onPause() {
        // Sends tracked analytics before the fragment leaves the foreground.
        Analytics.flush();
        super.onPause();
    }
}
