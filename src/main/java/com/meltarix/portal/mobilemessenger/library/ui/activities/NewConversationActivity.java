/*
 * Starts either a one-to-one chat or a new group, depending on the intent action, and closes
 * itself once a chat is ready to open. onCreate checks the action, injects dependencies, sends a
 * logged-out user to the fallback activity, and adds the first fragment. After that, control moves
 * through EventBus events, which arrive only between onResume and onPause: a TextHolder carries
 * the group name and moves to member selection, and a RecipientList creates the group on the io
 * scheduler. createGroup then posts a FileAttachment, and the FileAttachment handler opens that
 * chat. The groupName field is shared by the name step and the creation step, and it is kept in
 * the saved state across recreation.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.meltarix.portal.k9ui.chips.RecipientChipView;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.room.RoomManager;
import com.meltarix.portal.mobilemessenger.library.AppResources.Anim;
import com.meltarix.portal.mobilemessenger.library.AppResources.Attr;
import com.meltarix.portal.mobilemessenger.library.AppResources.DrawableRes;
import com.meltarix.portal.mobilemessenger.library.AppResources.Id;
import com.meltarix.portal.mobilemessenger.library.AppResources.Layout2;
import com.meltarix.portal.mobilemessenger.library.AppResources.StringRes;
import com.meltarix.portal.mobilemessenger.library.avatar.DrawableUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.model.FileAttachment;
import com.meltarix.portal.mobilemessenger.library.model.MediaAttachment;
import com.meltarix.portal.mobilemessenger.library.model.RecipientList;
import com.meltarix.portal.mobilemessenger.library.model.TextHolder;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstaller;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ContactsListFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.GroupNameFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MembersSelectionFragment;
import com.meltarix.portal.mobilemessenger.library.ui.misc.Checkable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.schedulers.Schedulers;

public class NewConversationActivity extends AppCompatActivity {
    /**
     * Log tag used when group creation fails.
     */
    static final String TAG = NewConversationActivity.class.getSimpleName();

    @SuppressWarnings("WeakerAccess")
    @Inject
    public ChatGateway chatRepository;
    @Inject
    public EventBus eventBus;
    @Inject
    public ServiceConnection serviceLocator;
    @Inject
    public UserPreferences featureSettings;

    /**
     * Activity started in place of this one when the user is not logged in; it is injected by name
     * rather than by type alone.
     */
    @Inject
    @javax.inject.Named("registrationActivityClass")
    public Class<? extends AppCompatActivity> fallbackActivityClass;

    /**
     * Group name entered by the user, saved across configuration changes.
     */
    String groupName;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Opening animation; onBackPressed plays the matching scale-down when the activity closes.
        overridePendingTransition(Anim.scale_up_bottom_right, Anim.do_nothing);
        setContentView(Layout2.activity_common);

        String action = getIntent().getAction();
        // Any other action, including a null action, finishes the activity before injection, so
        // none of the later setup runs.
        if (!"com.meltarix.portal.mobilemessenger.NEW_CHAT".equals(action)
                && !"com.meltarix.portal.mobilemessenger.NEW_GROUP".equals(action)) {
            finish();
            return;
        }

        // Injection has to happen before featureSettings is read on the next lines.
        MessengerLibrary.INSTANCE.getComponent().inject(this);
        Analytics.trackPageView("new");
        // A logged-out user goes to the fallback activity, and this one finishes without building
        // any UI.
        if (!featureSettings.isLoggedIn()) {
            startActivity(new Intent(this, fallbackActivityClass));
            finish();
            return;
        }

        Toolbar toolbar = findViewById(Id.toolbar);
        Drawable closeButtonResource = ContextCompat.getDrawable(this, DrawableRes.ic_close);
        // The close icon is tinted with the theme's navigation bar tint colour and replaces the
        // default up arrow, so home acts as "close".
        Drawable closeButton = DrawableUtils.tint(closeButtonResource,
                MessengerUtils.getThemeColor(this, Attr.navigationBarTintColor));
        if (toolbar != null) {
            toolbar.setNavigationIcon(closeButton);
        }
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The fragment and pin lock are set up only on first creation; after recreation the
        // fragment manager restores the fragment, and only groupName has to be read back from the
        // bundle, where it may be null.
        if (null == savedState) {
            Fragment fragment;
            if ("com.meltarix.portal.mobilemessenger.NEW_CHAT".equals(action)) {
                fragment = new ContactsListFragment();
            } else if ("com.meltarix.portal.mobilemessenger.NEW_GROUP".equals(action)) {
                fragment = GroupNameFragment.newInstance();
            } else {
                // Not reachable in practice, because the action was already limited to the two
                // values above.
                throw new IllegalArgumentException("Unknown action: " + action);
            }
            getSupportFragmentManager().beginTransaction().add(Id.fragmentContainer, fragment).commit();
            PinLockInstaller.install(MessengerLibrary.INSTANCE.getComponent(), getSupportFragmentManager());
        } else {
            groupName = savedState.getString("group_name", null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Closing through the toolbar reports RESULT_CANCELED to the caller.
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment containerFragment = getSupportFragmentManager()
                .findFragmentById(Id.fragmentContainer);
        // When the current fragment is Checkable and checked, nothing is called here, so the press
        // neither closes the activity nor plays the closing animation.
        if (containerFragment instanceof Checkable && ((Checkable) containerFragment).isChecked()) {
            // Pass back press event to the fragment instead of the activity
        } else {
            super.onBackPressed();
            overridePendingTransition(Anim.do_nothing, Anim.scale_down_bottom_right);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the group name, which may be null, under the same key that onCreate reads back.
        outState.putString("group_name", groupName);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only while the activity is resumed, so events posted while it is
        // paused are not delivered here.
        eventBus.register(this);
    }

    @Override
    public void onPause() {
        eventBus.unregister(this);
        super.onPause();
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onEvent(FileAttachment attachment) {
        // The attachment's id is used as the chat id to open; createGroup posts this event after
        // saving the group chat.
        startActivity(ChatActivity.viewChatIntent(this, attachment.id));
        finish();
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onEvent(MediaAttachment attachment) {
        // The media path is used as the contact address of a "USER" chat. If no chat is returned,
        // a new-chat intent is opened for that path; otherwise the existing chat is viewed by its
        // id.
        Chat chat = chatRepository.getOrCreateChat(attachment.path, "USER", false);
        if (chat == null) {
            startActivity(ChatActivity.newChatIntent(this, attachment.path));
        } else {
            startActivity(ChatActivity.viewChatIntent(this, chat.getId()));
        }
        finish();
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onEvent(TextHolder bus) {
        // The text may be empty or null; createGroup sets a title only for a non-empty name.
        groupName = bus.text;
        MembersSelectionFragment membersSelectionFragment = MembersSelectionFragment.newInstance();

        // Member selection goes on the back stack, so back returns to the name step. The tag lets
        // showCreateError find this fragment later.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(Id.fragmentContainer, membersSelectionFragment, MembersSelectionFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onEvent(RecipientList recipientList) {
        // Only the jid of each recipient is passed to the room; the list is sized to the recipient
        // count.
        final List<String> participants = new ArrayList<>(recipientList.recipients.size());
        for (RecipientChipView.Recipient recipient : recipientList.recipients) {
            participants.add(recipient.jid);
        }

        // The RoomManager's result is discarded by toCompletable, and createGroup runs on the io
        // scheduler. An error, including an IOException rethrown by createGroup, reaches
        // showCreateError on the main thread.
        this.serviceLocator.getService(RoomManager.class)
                .map(roomManager -> this.createGroup(participants, roomManager))
                .toCompletable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(NewConversationActivity::doNothing, e -> showCreateError(e));

    }

    /**
     * Creates the room under a random UUID id. updateRoomName returns the room jid, which is then
     * used to get or create a "GROUP" chat. Members are added by room id before the chat is saved.
     */
    private RoomManager createGroup(List<String> participants, RoomManager roomManager) {
        try {
            String roomId = UUID.randomUUID()
                    .toString();
            String roomJid = roomManager.updateRoomName(roomId, groupName);
            Chat groupChat = chatRepository.getOrCreateChat(roomJid, "GROUP", true);
            if (!TextUtils.isEmpty(groupName)) {
                groupChat.setTitle(groupName);
            }
            roomManager.addMembers(roomId, participants);

            // The stored count is one more than the selected participants, so picking 3 contacts
            // stores 4.
            groupChat.setNumOfParticipants(participants.size() + 1);
            chatRepository.saveChat(groupChat);

            final FileAttachment attachment = new FileAttachment(groupChat.getId(), groupChat.getName(), "GROUP");
            // Hands the new chat to the FileAttachment handler through the bus, which opens it and
            // finishes this activity.
            eventBus.post(attachment);

            Analytics.trackEventWithAttributes("event", "creategroup",
                    "nmembers", Integer.toString(groupChat.getNumOfParticipants()));
            // The name event fires for any non-null name, including an empty one, even though the
            // title above is set only for a non-empty name.
            if (null != groupName) {
                Analytics.trackEventWithAttributes("event", "group", "label", "name");
            }
            return roomManager;
        } catch (final IOException e) {
            Logger2.error(TAG, e.getLocalizedMessage(), e);
            // The checked IOException is wrapped as unchecked, so the Rx chain delivers it as an
            // error.
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Completion callback; the chat is opened through the posted event, not here.
     */
    private static void doNothing() {
    }

    private void showCreateError(Throwable e) {
        MessengerUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                View rootView = findViewById(Id.fragmentContainer);
                // The container view may be missing; in that case nothing is changed.
                if (null == rootView) {
                    return;
                }
                final Snackbar snackbar = Snackbar.make(rootView, StringRes.msg_newroom_error_creating_room,
                        Snackbar.LENGTH_SHORT);
                MessengerUtils.styleSnackbar(snackbar, NewConversationActivity.this);
                Fragment fragment = getSupportFragmentManager()
                        .findFragmentByTag(MembersSelectionFragment.TAG);
                // Without the member selection fragment, nothing is changed.
                if (null == fragment) {
                    return;
                }
                MembersSelectionFragment membersFragment = (MembersSelectionFragment) fragment;
                // The progress bar is hidden at once, but the start-group button is shown again
                // only after the snackbar is dismissed.
                membersFragment.progressBar.setVisibility(View.GONE);
                Snackbar.Callback callback = new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        membersFragment.startGroupButton.setVisibility(View.VISIBLE);
                    }
                };
                snackbar.addCallback(callback);
            }
        });
    }
}
