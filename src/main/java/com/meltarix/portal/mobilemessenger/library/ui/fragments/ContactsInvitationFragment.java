/*
 * Lets the user pick contacts through the inherited picker and texts each picked recipient's phone
 * number a message that carries the user's own phone. The chip callbacks keep the action bar title
 * and the send button in step with how many recipients are picked. Pressing send first checks the
 * network. It then sends the texts one after another off the main thread. The total count opens a
 * result dialog and an analytics event, while a failure restores the button through the error
 * path. Running sends are kept in subscriptions and dropped in onDestroyView().
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;
import com.meltarix.portal.k9ui.chips.RecipientChipView;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.manager.ChatMessageSender;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.Completable;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Invitation screen built on the contact picker. Each chosen recipient's phone number is sent a
 * text containing the user's own phone. The result dialog's positive button calls finish on getActivity().
 */
public final class ContactsInvitationFragment extends ContactsSelectionFragment implements View.OnClickListener, InfoDialogFragment.OnDialogButtonListener {

    /**
     * Holds the running invitation streams so that onDestroyView() can clear them in one call.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Taken from the host activity in onActivityCreated() and used by updateInviteTitle() to show
     * how many recipients are picked.
     */
    private ActionBar actionBar;

    /**
     * Bound in onViewCreated(); setSendingState() swaps these two while texts are being sent.
     */
    ProgressBar progressBar;
    Button sendButton;

    /**
     * Both are filled by the inject call in onCreate(): userSettings supplies the phone put into
     * the text, and invitationService sends each text as a Completable.
     */
    @Inject public UserPreferences userSettings;
    @Inject public ChatMessageSender invitationService;

    // creation: injects the dependencies
    @Override public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        MessengerLibrary.INSTANCE.getComponent().inject(this);
    }

    // inflates the invitation layout
    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_contacts_invitation, container, false);
    }

    // view created: binds the progress bar and the send button
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        MessengerUtils.setToolbarElevation(this, 0);

        progressBar = (ProgressBar) view.findViewById(R.id.invite_progress);
        sendButton = (Button) view.findViewById(R.id.btn_send_invitation);
        sendButton.setOnClickListener(this);

        // A fresh screen has no recipient picked yet, so it starts disabled; updateInviteTitle()
        // enables it once the first chip is added.
        if (savedInstanceState == null) {
            // initially disabled
            sendButton.setEnabled(false);
        }
    }

    // activity created: takes the activity's action bar
    @Override public final void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The host must be an AppCompatActivity, or this cast throws.
        actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override public final void onClick(View view) {

        if (view.getId() == R.id.btn_send_invitation) {
            // The progress bar shows before the network check; when offline, showInviteError()
            // puts the button back.
            setSendingState(true);
            if (MessengerUtils.isNetworkAvailable(getActivity())) {
                List<String> invitees = new ArrayList<>();
                for (RecipientChipView.Recipient recipient : recipientsContainer.getRecipients()) {
                    invitees.add(recipient.phoneNumber);
                }
                // The text is built once and the same message goes to every invitee, with the
                // user's phone filled into the string resource.
                final String text = getString(R.string.msg_contactsinvitation_sms_text, new Object[]{userSettings.getPhone()});

                // concatMap sends the texts one at a time, each emitting its invitee after its
                // Completable finishes. count() emits once after the last send, so onInvitesSent
                // gets the total on the main thread; for example, three chips give three
                // sequential sends and a count of 3. If a send fails, the stream ends with that
                // error, later invitees are not sent, and onInviteFailed runs. subscribeOn(io)
                // starts the chain off the main thread.
                subscriptions.add(
                        Observable
                                .from(invitees)
                                .concatMap(invitee -> inviteContacts(text, invitee).andThen(Observable.just(invitee)))
                                .observeOn(AndroidSchedulers.mainThread())
                                .count()
                                .doOnNext(this::onInvitesSent)
                                .subscribeOn(Schedulers.io())
                                .subscribe(
                                        ContactsInvitationFragment::logInviteSuccess,
                                        this::onInviteFailed
                                )
                );
            } else {
                showInviteError();
            }
        }
    }

    /**
     * Wraps the sender call for one number; concatMap in onClick() calls it once per invitee, in
     * chip order.
     */
    private Completable inviteContacts(String text, String invitee) {

        return invitationService.sendTextMessage(invitee, text);
    }

    /**
     * Final success step, reached after onInvitesSent has shown the dialog; it only logs the
     * count.
     */
    private static void logInviteSuccess(Integer count) {

        Logger2.debug(ContactsInvitationFragment.class.getSimpleName(), "Successfully invited " + count + "contacts");
    }

    /**
     * Error callback of the send chain: restores the button through showInviteError() and logs the
     * failure.
     */
    private void onInviteFailed(Throwable error) {

        showInviteError();
        Logger2.error(ContactsInvitationFragment.class.getSimpleName(), "Invitation failed");
    }

    /**
     * Nothing is excluded; loading mode 2, chosen below, does not pass this list to its loaders
     * anyway.
     */
    @Override protected final List<String> getExcludedRecipients() {

        return Collections.emptyList();
    }

    @Override protected final boolean showsRecipientsView() {

        return true;
    }

    /**
     * Passed as the mode argument of the ContactListAdapter built in
     * ContactsSelectionFragment.onViewCreated().
     */
    @Override protected final int getAdapterMode() {

        return 2;
    }

    /**
     * Mode 2 makes createCursorLoader() query by the user's phone, using findChatsByPair when a
     * filter is typed and findChatsByUser otherwise.
     */
    @Override protected final int getLoadingMode() {

        return 2;
    }

    /**
     * Both chip callbacks keep the base class's adapter handling and then refresh the title and
     * the button.
     */
    @Override public final void onRecipientRemoved(RecipientChipView.Recipient recipient) {

        super.onRecipientRemoved(recipient);
        updateInviteTitle();
    }

    @Override public final void onRecipientAdded(RecipientChipView.Recipient recipient) {
        super.onRecipientAdded(recipient);
        updateInviteTitle();
    }

    /**
     * Zero chips give the plain title and a disabled button. Otherwise the count goes into the
     * numbered title: two chips fill 2 into it and enable sending.
     */
    private void updateInviteTitle() {

        int selected = recipientsContainer.getRecipients().size();
        if (selected == 0) {
            actionBar.setTitle(R.string.msg_contactsinvitation_invite);
            sendButton.setEnabled(false);
        } else {
            actionBar.setTitle(getString(R.string.msg_contactsinvitation_invite_number, new Object[]{selected}));
            sendButton.setEnabled(true);
        }
    }

    /**
     * Runs on the main thread with the number of texts sent. It hides the progress bar, opens the
     * result dialog showing that number and records it as the analytics value, so 3 becomes "3".
     */
    private void onInvitesSent(int count) {

        Logger2.debug(ContactsInvitationFragment.class.getSimpleName(), "Invited successfully");

        setSendingState(false);
        InfoDialogFragment fragment = InfoDialogFragment.newInstance(
                R.drawable.ic_invitation,
                getString(R.string.msg_contactsinvitation_title_invited),
                getString(R.string.msg_contactsinvitation_message_invited, new Object[]{count})
        );
        // This fragment implements the dialog's button listener and is set as the dialog's target
        // with request code 0.
        fragment.setTargetFragment(ContactsInvitationFragment.this, 0);
        fragment.show(getParentFragmentManager(), "info_dialog");

        Analytics.trackEventWithAttributes(
                "event",
                "invited",
                "value", String.valueOf(count));

    }

    private void showInviteError() {

        setSendingState(false);
        // Does nothing when getView() is null. The sending state has already been reset either way.
        if (getView() != null) {
            Snackbar snackbar = Snackbar.make(getView(), R.string.msg_contactsinvitation_error, 0);
            MessengerUtils.styleSnackbar(snackbar, getActivity());
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout while the progress bar
     * shows.
     */
    private void setSendingState(boolean sending) {
        progressBar.setVisibility(sending ? View.VISIBLE : View.GONE);
        sendButton.setVisibility(sending ? View.INVISIBLE : View.VISIBLE);
    }

    // view destroyed: restores the toolbar elevation and drops the running invitations
    @Override public final void onDestroyView() {

        // Puts back the elevation that onViewCreated(View, Bundle) set to 0. Clearing unsubscribes pending
        // invitations, so their callbacks no longer touch this view.
        MessengerUtils.setToolbarElevation(this, getResources().getDimensionPixelSize(R.dimen.default_appbar_elevation));
        subscriptions.clear();
        super.onDestroyView();
    }

    @Override public final void onNegative(int requestCode) {

    }

    /**
     * The positive button of the result dialog closes the host activity; the negative button above
     * does nothing and leaves the user on the picker.
     */
    @Override public final void onPositive(int requestCode) {

        getActivity().finish();
    }
}
