package com.meltarix.portal.mobilemessenger.library.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.meltarix.portal.mobilemessenger.SuccessErrorCallback;
import com.meltarix.portal.mobilemessenger.gateway.net.ContactsProvider;
import com.meltarix.portal.mobilemessenger.gateway.net.PhoneNumberFormatter;
import com.meltarix.portal.mobilemessenger.library.tracking.TrackingInfo;
import com.meltarix.portal.mobilemessenger.xmpp.StandInClients;
import com.meltarix.portal.mobilemessenger.xmpp.Device;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressBookSyncTest {
    @Rule
    public final StandInClients clients = new StandInClients();
    private Device alice;
    private AddressBookSync sync;

    @Before
    public void start() throws Exception {
        alice = new Device(clients, "+4915100000001");
        clients.online(alice);
        // Registers AddressBook under the contacts authority, so the ContactsProvider's queries
        // reach it.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        TrackingInfo tracking = new TrackingInfo(context);
        // Country DE lets a national number such as "0151 00000002" be matched as +4915100000002,
        // as the first assertion checks.
        tracking.setCountryCode("DE");
        sync = new AddressBookSync(context, alice.users, alice.chats, alice.preferences, alice.manager,
                new ContactsProvider(context, new PhoneNumberFormatter(PhoneNumberUtil.createInstance(context))), tracking);
    }

    @After
    public void stop() {
        // PHONES is static, so it is cleared here or the next test would start with these numbers.
        AddressBook.PHONES.clear();
    }

    private boolean runSync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array, so the anonymous callback can hand the outcome back to runSync.
        boolean[] succeeded = new boolean[1];
        new AddressBookSync$1(sync, new SuccessErrorCallback<Boolean, Boolean>() {
            @Override
            public void onSuccess(Boolean hasUsers) {
                succeeded[0] = true;
                done.countDown();
            }

            @Override
            public void onError(Boolean hasUsers) {
                // An error counts down without setting the flag, so runSync returns false.
                done.countDown();
            }
        }).start();
        // Fails after 10 seconds instead of hanging when neither callback fires.
        assertTrue("no sync outcome", done.await(10, TimeUnit.SECONDS));
        return succeeded[0];
    }

    @Test
    public void contactsGoUpAndUsersComeBackAsBuddiesAlsoOnesWhoJoinLater() throws Exception {
        // The first element of register's result is used as bob's jid.
        String bob = clients.register("+4915100000002")[0];
        AddressBook.PHONES.add("0151 00000002");
        AddressBook.PHONES.add("+49 151 00000003");
        assertTrue(runSync());
        assertEquals("+4915100000002", alice.users.findUserDetails(bob).getPhoneNumber());
        // A number with no account still gets an alias, but its jid is null.
        assertNull(alice.users.findByAlias("+4915100000003").getJid());

        String carol = clients.register("+4915100000003")[0];
        assertTrue(runSync());
        // The second sync fills in the jid of the alias carol has registered since.
        assertEquals(carol, alice.users.findByAlias("+4915100000003").getJid());
    }

    /** Robolectric's stand-in for the contacts provider: one contact per phone number. */
    public static final class AddressBook extends ContentProvider {
        public static final List<String> PHONES = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, so it has whatever columns the sync asked
            // for.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Email queries get an empty cursor, so no contact has an email.
            if (uri.getPath().endsWith("emails")) {
                return cursor;
            }
            for (int i = 0; i < PHONES.size(); i++) {
                List<Object> row = new ArrayList<>();
                for (String column : projection) {
                    // For index 1, DATA1 holds PHONES.get(1), DISPLAY_NAME is "Contact 1", and
                    // every column ending in "_id" is "1"; all other columns are null.
                    row.add(column.equals(ContactsContract.Data.DATA1) ? PHONES.get(i)
                            : column.equals(ContactsContract.Contacts.DISPLAY_NAME) ? "Contact " + i
                            : column.endsWith("_id") ? String.valueOf(i) : null);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every method other than query is a no-op: null for getType and insert, 0 for delete
            // and update.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
