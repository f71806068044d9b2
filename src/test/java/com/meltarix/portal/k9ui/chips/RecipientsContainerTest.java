/*
 * Checks that RecipientsContainer shows one chip per added recipient with an avatar that loads
 * asynchronously, and that two clicks on a chip remove its recipient and tell the listeners.
 * Contacts are stored first, through the store a TrustedUsersFragment gets injected: one with a
 * PNG on disk, one without. The chips can then match recipients to them by number. The helpers
 * find chips as children of the recipients_container view group, in the order they were added.
 * They read the letter a TextDrawable placeholder draws by reflection, and they pump the main
 * looper until the avatars arrive.
 */
package com.meltarix.portal.k9ui.chips;

import static com.meltarix.portal.mobilemessenger.gateway.data.MessageStoreTest.contact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.meltarix.portal.k9ui.chips.RecipientChipView.Recipient;
import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.TrustedUsersFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class RecipientsContainerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Chips come and go with their recipients; a contact with a picture
     * shows it, one without shows its initial letter, an unknown number a question mark.
     */
    @Test
    public void chipsShowAvatarsAndASecondClickRemovesOne() throws Exception {
        // A 40 by 30 bitmap, so the width of 40 checked later shows that Bob's chip loaded this
        // file and not a placeholder.
        File picture = new File(context.getFilesDir(), "bob.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TrustedUsersFragment screen = new TrustedUsersFragment();
        // Injection gives the fragment its trustedUserStore from the app component; the fragment
        // itself is never shown.
        MessengerLibrary.INSTANCE.getComponent().inject(screen);
        screen.trustedUserStore.saveContacts(Arrays.asList(
                contact("raw-1", "Bob", "+4915100000001", Uri.fromFile(picture).toString()),
                contact("raw-2", "carol", "+4915100000002", null)), 1);

        RecipientsContainer container = new RecipientsContainer(context);
        List<Recipient> removed = new ArrayList<>();
        container.listeners.add(new RecipientsContainer.RecipientListener() {
            public void onRecipientAdded(Recipient recipient) { }
            public void onRecipientRemoved(Recipient recipient) { removed.add(recipient); }
        });
        // Recipients carry only a name and a number. The stranger's number is in no stored
        // contact, and its name is the number itself.
        Recipient bob = new Recipient("Bob", null, null, "+4915100000001");
        Recipient carol = new Recipient("carol", null, null, "+4915100000002");
        Recipient stranger = new Recipient("+4915100000009", null, null, "+4915100000009");
        container.addRecipient(bob);
        container.addRecipient(carol);
        container.addRecipient(stranger);

        ImageView bobImage = image(container, 0);
        // Avatars load off the main thread, so the test waits for all three: Bob's must be a
        // decoded bitmap, the other two any drawable.
        await(() -> bobImage.getDrawable() instanceof BitmapDrawable
                && image(container, 1).getDrawable() != null && image(container, 2).getDrawable() != null);
        assertEquals(40, ((BitmapDrawable) bobImage.getDrawable()).getBitmap().getWidth());
        // carol is stored in lower case, yet her placeholder draws an upper-case C; the unknown
        // number gets a question mark.
        assertEquals("C", initial(image(container, 1).getDrawable()));
        assertEquals("?", initial(image(container, 2).getDrawable()));
        assertEquals("carol", ((TextView) chip(container, 1).findViewById(AppResources.Id.recipient_name)).getText().toString());

        // The first click only shows the chip's remove control; the recipient stays until the
        // second click.
        chip(container, 0).performClick();
        assertEquals(View.VISIBLE, chip(container, 0).findViewById(AppResources.Id.recipient_remove).getVisibility());
        chip(container, 0).performClick();

        // Removing Bob shifts the other two chips down, and the listener saw exactly one removal.
        assertEquals(Arrays.asList(carol, stranger), container.getRecipients());
        assertEquals(Collections.singletonList(bob), removed);
    }

    private static View chip(RecipientsContainer container, int index) {
        return ((android.view.ViewGroup) container.findViewById(AppResources.Id.recipients_container)).getChildAt(index);
    }

    private static ImageView image(RecipientsContainer container, int index) {
        return chip(container, index).findViewById(AppResources.Id.recipient_image);
    }

    /** The letter the placeholder draws. */
    private static String initial(Drawable placeholder) throws ReflectiveOperationException {
        // The letter sits in TextDrawable's private text field, so it is read by reflection; a
        // drawable of another class fails at the field access.
        Field text = TextDrawable.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(placeholder);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // A 20-second wall-clock limit. Each round advances Robolectric's main looper by 50 ms,
        // then sleeps 10 ms of real time so background loader threads get to run.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Picasso's dispatcher batches results with a delay on the shared clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
