/*
 * Checks that launcher shortcuts for recent chats carry avatar bitmaps. It stores a profile whose
 * picture is a 40x30 PNG, then creates a user chat for that profile and a group chat. It runs the
 * same sync-service refresh the main screen uses, then polls the ShortcutManager until one
 * snapshot of dynamic shortcuts holds icons for both chats. The library component from
 * MessengerLibrary and the application's own component must both be injected, and the data is
 * saved before the refresh so the shortcut build can see it.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.net.Uri;

import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.di.component.AppComponentHolder;
import com.meltarix.portal.mobilemessenger.library.di.AppComponent;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ContactsActivity;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.TrustedUsersFragment;
import com.meltarix.portal.mobilemessenger.ui.activities.StandaloneMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class ChatShortcutUpdaterTest {

    /**
     * The launcher shortcuts of the recent chats carry their avatars: a user's profile
     * picture, cropped round, and for a group the group icon.
     */
    @Test
    public void recentChatShortcutsShowTheUsersPictureAndTheGroupIcon() throws Exception {
        // With @Config this is a StartedApplication, which is why it can be cast to
        // AppComponentHolder further down.
        Application app = RuntimeEnvironment.getApplication();
        AppComponent component = MessengerLibrary.INSTANCE.getComponent();
        File picture = new File(app.getFilesDir(), "bob.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Width and height differ, so the size checks at the end would catch a swapped or
            // squared bitmap: the user's icon is expected to stay 40 by 30.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The fragment is never attached; it is only a target for injection, to reach its
        // trustedUserStore.
        TrustedUsersFragment users = new TrustedUsersFragment();
        component.inject(users);
        Profile bob = new Profile();
        bob.setJid("bob@standin.local");
        bob.setPhone("+4915100000001");
        // The picture is referenced as a file URI string pointing at the PNG written above.
        bob.setPictureLocalFile(Uri.fromFile(picture).toString());
        users.trustedUserStore.saveProfile(bob);
        ContactsActivity contacts = new ContactsActivity();
        component.inject(contacts);
        Chat bobChat = contacts.chatRepository.getOrCreateChat("bob@standin.local", "USER", true);
        Chat group = contacts.chatRepository.getOrCreateChat("room@rooms.standin.local", "GROUP", true);

        // what the main screen refreshes on resume for a signed-in user
        StandaloneMainActivity main = new StandaloneMainActivity();
        ((AppComponentHolder) app).getAppComponent().inject(main);
        // The refresh builds the shortcuts asynchronously, so the result can only be polled for
        // below.
        main.syncServiceProvider.get().refresh();

        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // the first set is rebuilt at once (the chat updates replay the last chat id): one snapshot
        // must hold both
        long end = System.currentTimeMillis() + 20_000;
        List<ShortcutInfo> set = shortcuts.getDynamicShortcuts();
        // The whole list is fetched again on each pass, so the loop ends only when a single
        // snapshot contains both icons; a set holding just one chat keeps it waiting.
        while (icon(set, bobChat) == null || icon(set, group) == null) {
            // This fails the test once the 20-second deadline set above has passed.
            assertTrue("shortcuts not set in time", System.currentTimeMillis() < end);
            Thread.sleep(10);
            set = shortcuts.getDynamicShortcuts();
        }
        Bitmap bobIcon = icon(set, bobChat);
        assertEquals(40, bobIcon.getWidth());
        assertEquals(30, bobIcon.getHeight());
        Bitmap groupIcon = icon(set, group);
        // The group icon is expected at the group drawable's intrinsic width.
        assertEquals(app.getDrawable(com.meltarix.portal.mobilemessenger.library.AppResources.DrawableRes.ic_group_chat)
                .getIntrinsicWidth(), groupIcon.getWidth());
    }

    /**
     * Matches a shortcut id against the chat id written in decimal, so chat id 7 matches shortcut
     * "7". It returns null when no shortcut matches, and the wait loop above relies on that null.
     */
    private static Bitmap icon(List<ShortcutInfo> shortcuts, Chat chat) {
        for (ShortcutInfo shortcut : shortcuts) {
            if (shortcut.getId().equals(Long.toString(chat.getId()))) {
                return shortcut.getIcon().getBitmap();
            }
        }
        return null;
    }
}
