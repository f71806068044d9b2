package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.data.PublicKey;
import com.meltarix.portal.mobilemessenger.crypto.CryptoDatabase;
import com.meltarix.portal.mobilemessenger.crypto.MessageEncryptor;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.net.PhoneNumberFormatter;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.avatar.DrawableUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.service.ServiceBinder;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import javax.inject.Inject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Displays identification information of the local user or a contact:
 * <ul>
 * <li>User data: Name and phone number</li>
 * <li>Public key: Fingerprint</li>
 * </ul>
 */
public class FreeMessageIdFragment extends BoundFragment implements View.OnClickListener {
    public static final String TAG = "v";
    /**
     * Bundle argument key for bare JID.
     */
    private static final String ARG_BJID = "bJid";
    @Inject
    public PhoneNumberFormatter idFormatter;
    private String bareJid;
    private boolean isOwnId;
    private boolean keysTrusted;
    private Subscription keySubscription;
    @Inject
    public UserPreferences accountManager;
    @Inject
    public UserDataStore contactRepository;
    @Inject
    public CryptoDatabase publicKeyRepository;
    @Inject
    public MessageEncryptor ownIdProvider;
    @Inject
    public DisplayNameResolver nameResolver;
    TextView userNameView;
    TextView phoneView;
    TextView fingerprintView;
    Button keysMatchButton;
    View trustedSealIcon;
    TextView keysMatchDescription;
    ProgressBar progressBar;
    String publicKeyFingerprint;

    /**
     * Returns a new instance of {@link FreeMessageIdFragment}.
     * <p/>
     * Use the method {@link #createArguments(String)} to set arguments
     */
    public static FreeMessageIdFragment newInstance(Bundle arguments) {
        FreeMessageIdFragment fragment = new FreeMessageIdFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Create initial arguments for {@link FreeMessageIdFragment}.
     * Use the resulting Bundle as arguments for the new fragment instance
     *
     * @param bareJid the bare JID of the user whose id will be checked
     */
    public static Bundle createArguments(String bareJid) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_BJID, bareJid);
        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessengerLibrary.INSTANCE.getComponent().inject(this);

        bareJid = getArguments().getString(ARG_BJID);
        // Own ID means the bare JID equals the account label. Only a contact's ID has a trust
        // state and receives its key from the service.
        isOwnId = accountManager.getLabel().equals(bareJid);
        if (isOwnId) {
            try {
                // If the key can't be derived, publicKeyFingerprint stays null and
                // updateFingerprint keeps the progress bar visible. The snackbar is shown only
                // when getView() is non-null.
                publicKeyFingerprint = StringUtils.toHex(ownIdProvider.getDerivedKey());
            } catch (RuntimeException e) {
                Logger2.error(TAG, "", e);
                if (getView() != null) {
                    MessengerUtils.styleSnackbar(Snackbar.make(getView(),
                            R.string.msg_freemessageid_error_key_not_found,
                            Snackbar.LENGTH_SHORT), getActivity());
                }
            }
        } else {
            keysTrusted = contactRepository.isFlagged(bareJid);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackPageView(isOwnId ? "myid" : "yourid");
        // Refreshes the fingerprint view each time onResume() runs, which covers a key that arrived while
        // isResumed() returned false.
        updateFingerprint();
    }

    @Override
    public void onConnected() {
        super.onConnected();
        // A contact's fingerprint comes only from the service's public key stream. The
        // subscription is held until onDestroy() unsubscribes it.
        if (!isOwnId) {
            ServiceBinder service = boundService;
            service.checkBound();
            keySubscription = service.connection.fetchPublicKey(bareJid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(key -> onPublicKeyReceived(key),
                            throwable -> Logger2.error(TAG, "", new RuntimeException(throwable)));
        }
    }

    private void onPublicKeyReceived(PublicKey key) {
        publicKeyFingerprint = StringUtils.toHex(key.getPublicKeyId());
        // The fingerprint is always stored, but views are touched only when isResumed() returns true.
        if (isResumed()) {
            updateFingerprint();
        }
    }

    @Override
    public void onDestroy() {
        // The subscription is dropped before super.onDestroy() so no key update reaches the views
        // afterwards.
        if (keySubscription != null) {
            keySubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_messenger_id, container, false);

        Toolbar toolbar = result.findViewById(R.id.toolbar);
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        ActionBar toolbarActionBar = activity.getSupportActionBar();
        if (toolbarActionBar != null) {
            toolbarActionBar.setTitle(isOwnId ? R.string.msg_freemessageid_title_my_id
                    : R.string.msg_freemessageid_title_verify_id);
            toolbarActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Bind views
        userNameView = result.findViewById(R.id.user_name);
        phoneView = result.findViewById(R.id.user_phone);
        fingerprintView = result.findViewById(R.id.user_public_fingerprint);
        progressBar = result.findViewById(R.id.progressBar);
        keysMatchButton = result.findViewById(R.id.keys_match);
        keysMatchButton.setOnClickListener(this);
        trustedSealIcon = result.findViewById(R.id.trusted_seal_icon);
        keysMatchDescription = result.findViewById(R.id.keys_match_description);

        // For the own ID, trust controls and the name are hidden. Only phone and fingerprint
        // remain.
        if (isOwnId) {
            userNameView.setVisibility(View.GONE);
            trustedSealIcon.setVisibility(View.GONE);
            keysMatchButton.setVisibility(View.GONE);
            keysMatchDescription.setVisibility(View.GONE);
        } else {
            updateTrustState();
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        @SuppressWarnings("ConstantConditions")
        ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            int color = MessengerUtils.getThemeColor(getContext(),
                    R.attr.navigationBarTintColor);
            Drawable d = DrawableUtils.tint(
                    androidx.core.content.ContextCompat.getDrawable(
                            getContext(),
                            R.drawable.ic_arrow_back), color);
            actionBar.setHomeAsUpIndicator(d);
        }
        if (isOwnId) {
            String formattedPhone = idFormatter.normalizeNumber(accountManager.getPhone(), getResources());
            phoneView.setText(formattedPhone);
        } else {
            // If it is a known user, display the name
            if (contactRepository.isKnownUser(bareJid)) {
                // The phone is read from the stored profile even when the user is unknown.
                userNameView.setText(nameResolver.getName(bareJid, null));
            } else {
                // The user is unknown - so we cannot display his name. Display an explaining text instead:
                userNameView.setText(R.string.msg_freemessageid_unknown);
            }

            Profile profile = contactRepository.findProfile(bareJid);
            phoneView.setText(idFormatter.normalizeNumber(profile.getPhone(), getResources()));
        }
    }

    /**
     * Called when the "fingerprint values are equal" button was clicked.
     *
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.keys_match) {
            // Trusting stores the contact's current public key id as the user value. The flag is
            // then read back rather than assumed, so the UI shows the stored result.
            PublicKey publicKey = publicKeyRepository.getPublicKey(bareJid);
            contactRepository.setUserData(bareJid, publicKey.getPublicKeyId());
            Analytics.trackAction("usertrusted");
            keysTrusted = contactRepository.isFlagged(bareJid);
            updateTrustState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateFingerprint() {
        // With no fingerprint yet, the progress bar stands in for it. Once one is set, it is shown
        // in upper-case groups.
        boolean keyReceived = publicKeyFingerprint != null;

        fingerprintView.setVisibility(keyReceived ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(keyReceived ? View.GONE : View.VISIBLE);

        if (keyReceived) {
            String uppercase = MessengerUtils.formatInGroups(publicKeyFingerprint).toUpperCase();
            fingerprintView.setText(uppercase);
        }
    }

    private void updateTrustState() {
        // Trusted contacts get the seal and a text naming them, and the match button is hidden.
        // Otherwise the button and the explanation are shown.
        if (keysTrusted) {
            String userName = nameResolver.getName(bareJid, null);
            keysMatchButton.setVisibility(View.GONE);
            keysMatchDescription.setText(getString(R.string.msg_freemessageid_trusted_contact, userName));
            trustedSealIcon.setVisibility(View.VISIBLE);
        } else {
            keysMatchButton.setVisibility(View.VISIBLE);
            trustedSealIcon.setVisibility(View.GONE);
            keysMatchDescription.setText(getString(R.string.msg_freemessageid_explanation));
        }
    }
}
