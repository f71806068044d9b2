/*
 * Checks that the logout task handed out by the app's component wipes the user's data and opens
 * the start screen. It waits until app start has set a user timezone, then marks a user as logged
 * in by writing USER_ID and TOKEN to the preferences. It creates a chat with a draft and puts a
 * file in the message store's cache directory. It then calls clear() on the tracker injected into
 * MainPreferenceFragment and checks that the draft, the chats, the file and the login are all
 * gone, and that StandaloneMainActivity was started.
 */
package com.meltarix.portal.mobilemessenger.library.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.library.di.AppComponent;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ContactsActivity;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MainPreferenceFragment;
import com.meltarix.portal.mobilemessenger.ui.activities.StandaloneMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class CacheCleanerTest {

    /** The logout task the app's graph hands out wipes the user's data, drafts included. */
    @Test
    public void logoutWipesTheUsersDataDraftsIncludedAndOpensTheStartScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppComponent component = MessengerLibrary.INSTANCE.getComponent();
        UserPreferences user = component.userPreferences();
        long end = System.currentTimeMillis() + 20_000;
        // The timezone id stays null until startup has finished; it is polled every 10 ms for up
        // to 20 seconds.
        while (user.getUserTimezoneId() == null) {
            assertTrue("start timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // commit writes synchronously, so the app counts as logged in before the logout runs.
        user.preferences.edit().putString("USER_ID", "me@standin.local").putString("TOKEN", "t").commit();
        ContactsActivity contacts = new ContactsActivity();
        component.inject(contacts);
        Chat chat = contacts.chatRepository.getOrCreateChat("bob@standin.local", "USER", true);
        contacts.chatRepository.saveDraft(chat.getId(), "see you at");
        // Only the file's existence is checked later, so its 64 bytes are arbitrary filler.
        File media = new File(component.getMessageStore().getCacheDirectory(), "picture.encrypted");
        try (FileOutputStream out = new FileOutputStream(media)) {
            out.write(new byte[64]);
        }

        MainPreferenceFragment settings = new MainPreferenceFragment();
        component.inject(settings);
        // The assertions follow without any wait, so clear() is expected to have done all its work
        // by the time it returns.
        settings.tracker.clear();

        assertNull(contacts.chatRepository.getDraft(chat.getId()));
        assertTrue(contacts.chatRepository.getChatList().isEmpty());
        assertFalse(media.exists());
        assertFalse(user.isLoggedIn());
        // Robolectric records started intents; the next one must target the start screen.
        assertEquals(StandaloneMainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
