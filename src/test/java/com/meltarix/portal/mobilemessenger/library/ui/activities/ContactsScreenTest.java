package com.meltarix.portal.mobilemessenger.library.ui.activities;

import static com.meltarix.portal.mobilemessenger.StartedAppRule.until;
import static com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatScreenTest.awaitReceived;
import static com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatScreenTest.helloFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.meltarix.portal.mobilemessenger.StartedAppRule;
import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.data.AddressBookSyncTest;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.CursorRecyclerAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.OtherUserProfileFragment;
import com.meltarix.portal.mobilemessenger.ui.activities.StandaloneProfileActivity;
import com.meltarix.portal.mobilemessenger.xmpp.Device;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rx.plugins.RxJavaHooks;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class ContactsScreenTest {
    @Rule
    public final StartedAppRule app = new StartedAppRule();

    @After
    public void forgetAddressBook() {
        AddressBookSyncTest.AddressBook.PHONES.clear();
    }

    /** An address-book contact who uses the messenger is listed on the contacts screen; a tap opens a new chat with them, whose first message reaches them. */
    @Test
    public void aTappedContactGetsANewChatWhoseFirstMessageReachesThem() throws Exception {
        Device bob = new Device(app.standIn, "+4915110000002");
        app.standIn.online(bob);
        Robolectric.setupContentProvider(AddressBookSyncTest.AddressBook.class, ContactsContract.AUTHORITY);
        AddressBookSyncTest.AddressBook.PHONES.add("+49 151 10000002");
        shadowOf((Application) app.context).grantPermissions(Manifest.permission.READ_CONTACTS);
        app.connect();

        ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.contact_list_view);
        // the contact is listed by number first, with bob's account once the server has answered the sync
        until(() -> list.getChildCount() == 1 && bob.jid.equals(jidOfRow((Cursor) list.getAdapter().getItem(0))));
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();

        // no chat with bob yet: a new one opens, which the first message makes
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertTrue(opened.filterEquals(ChatActivity.newChatIntent(app.context, bob.jid)));
        assertTrue(screen.isFinishing());
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, opened).setup().get();
        bob.awaitPublicKey(app.jid);
        ((EditText) chat.findViewById(R.id.chat_message_edit_text)).setText("hello bob");
        chat.findViewById(R.id.btnSend).performClick();
        awaitReceived(bob, app.jid, message -> "hello bob".equals(message.getMessage()));
        assertNotNull(screen.chatRepository.findChat(bob.jid));
    }

    /** A partner's key confirmed on the key screen, reached from their profile, lists them among the verified contacts. */
    @Test
    public void aContactWhoseKeyIsConfirmedIsListedAsVerified() throws Exception {
        Device alice = new Device(app.standIn, "+4915110000001");
        helloFrom(app, alice);
        app.connected(); // the profile screen asks for the service: a request during a login is refused
        Activity profileScreen = openProfile(app, alice.jid);
        // the row is live once the profile is loaded (the layout shows it before)
        until(() -> profileScreen.findViewById(R.id.verify_row).hasOnClickListeners());

        profileScreen.findViewById(R.id.verify_row).performClick();
        Activity keyScreen = Robolectric.buildActivity(StandaloneProfileActivity.class,
                shadowOf(profileScreen).getNextStartedActivity()).setup().get();
        until(() -> keyScreen.findViewById(R.id.user_public_fingerprint).isShown()); // the key is fetched
        keyScreen.findViewById(R.id.keys_match).performClick();

        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        ((ViewPager) contacts.findViewById(R.id.view_pager)).setCurrentItem(1);
        RecyclerView verified = contacts.findViewById(R.id.trusted_users_list);
        until(() -> verified.getChildCount() == 1);
        Cursor rows = ((CursorRecyclerAdapter) verified.getAdapter()).cursor;
        assertTrue(rows.moveToFirst());
        assertEquals(alice.jid, jidOfRow(rows));
    }

    /**
     * A profile with no chat behind it, asked for before the app's io threads have run anything (a
     * loaded phone), loads: no later chat change asks for it again.
     */
    @Test
    public void aProfileAskedForBeforeTheIoThreadsRunLoads() throws Exception {
        Device bob = new Device(app.standIn, "+4915110000002");
        app.standIn.online(bob);
        app.connected();
        StartedAppRule.HeldWork io = new StartedAppRule.HeldWork();
        RxJavaHooks.setOnIOScheduler(scheduler -> io.scheduler);
        Activity profileScreen;
        try {
            profileScreen = openProfile(app, bob.jid);
        } finally {
            RxJavaHooks.reset();
        }
        until(() -> {
            io.run();
            return profileScreen.findViewById(R.id.verify_row).hasOnClickListeners();
        });
    }

    /** Opens a contact's profile screen (created, started, resumed), as the app's chat and contact screens open it. */
    public static Activity openProfile(StartedAppRule app, String jid) {
        return Robolectric.buildActivity(StandaloneProfileActivity.class,
                new Intent(app.context, StandaloneProfileActivity.class).putExtra("bFragmentType", 2)
                        .putExtra("bFragmentExtras", OtherUserProfileFragment.newArguments(jid))).setup().get();
    }

    private static String jidOfRow(Cursor row) {
        return row.getString(row.getColumnIndex("JID"));
    }
}
