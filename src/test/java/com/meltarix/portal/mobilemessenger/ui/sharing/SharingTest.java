/*
 * Follows content shared from other apps into SharingActivity, where a choice posted on the
 * activity's event bus stands for the user picking a contact or a chat. The share helper checks
 * that the intent resolves to SharingActivity, posts the choice and waits for the chat screen's
 * intent. The chat screen is then built from that intent, and the test polls the data store until
 * the shared text or pictures arrive as messages. Several steps run off the main thread, so loops
 * of up to 200 rounds of 50 ms idle the main looper and sleep between checks.
 */
package com.meltarix.portal.mobilemessenger.ui.sharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;

import androidx.viewpager.widget.ViewPager;

import com.meltarix.portal.mobilemessenger.R;
import com.meltarix.portal.mobilemessenger.StartedAppRule;
import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.library.model.FileAttachment;
import com.meltarix.portal.mobilemessenger.library.model.MediaAttachment;
import com.meltarix.portal.mobilemessenger.library.service.UploadService;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ChatActivity;
import com.meltarix.portal.mobilemessenger.library.ui.misc.IntentUriResolver;
import com.meltarix.portal.mobilemessenger.ui.activities.SharingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class SharingTest {
    @Rule
    public final StartedAppRule app = new StartedAppRule();

    /**
     * A shared text and two shared pictures, each reaching SharingActivity through the manifest's
     * filters; the user picks a chat in the chats tab, and the chat screen is opened for that chat
     * with the text, or with cached copies of both pictures as images.
     */
    @Test
    public void sharedTextAndPicturesReachTheChosenChat() throws Exception {
        // A chat name is the phone number joined to the server domain from resources, in the same
        // form the app's chats use.
        String carol = "+4915100000301@" + app.context.getString(R.string.server_domain);

        // the contacts tab posts the picked contact, whose chat is then created
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
        // The chat id is the last path segment of the opened chat intent's data, and
        // getOrCreateChat must return that same chat for the contact.
        Intent opened = share(text, new MediaAttachment(carol));
        long chatId = Long.parseLong(opened.getData().getLastPathSegment());
        assertEquals(carol, app.component.getGatewayMapper().getOrCreateChat(carol, "USER").getName());
        assertEquals(chatId, app.component.getGatewayMapper().getOrCreateChat(carol, "USER").getId());
        assertEquals("look at this", opened.getStringExtra(Intent.EXTRA_TEXT));
        // the chat screen sends the text into the chat
        ActivityController<ChatActivity> chatScreen = Robolectric.buildActivity(ChatActivity.class, opened).setup();
        // The chat screen sends the text asynchronously, so the store is polled for up to about
        // ten seconds until the first message appears.
        List<ChatMessage> messages = null;
        for (int i = 0; i < 200 && (messages == null || messages.isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            messages = app.component.getGatewayDataStore().getByThread(chatId);
        }
        assertEquals("look at this", messages.get(0).getMessage());
        // The first chat screen is destroyed before the second share, so only the new screen
        // reacts to the pictures.
        chatScreen.pause().stop().destroy();

        ArrayList<Uri> pictures = new ArrayList<>();
        pictures.add(picture("one.png"));
        pictures.add(picture("two.png"));
        Intent several = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures);
        // the chats tab posts the picked chat as SimplifiedChatsFragment.onChatClicked does
        opened = share(several, new FileAttachment(chatId, carol, "USER"));
        // The chat intent carries the cached copies, one per shared picture, each typed as an
        // image and non-empty on disk.
        Parcelable[] files = opened.getParcelableArrayExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.length);
        for (IntentUriResolver.FileAttachment file : IntentUriResolver.FileAttachment.fromParcelableArray(files)) {
            assertEquals(ChatMessage.FileMediaType.IMAGE, file.getFileType());
            assertTrue(new File(file.getFileUri().getPath()).length() > 0);
        }
        // the chat screen hands each copy to UploadService, which stores it in the chat
        chatScreen = Robolectric.buildActivity(ChatActivity.class, opened).setup();
        Application application = (Application) app.context;
        // Robolectric only records started services, so each recorded UploadService start is run
        // by hand, with start ids 1 and 2; other services are skipped.
        for (int sent = 0, i = 0; i < 200 && sent < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent upload = shadowOf(application).getNextStartedService();
            if (upload != null && upload.getComponent().getClassName().equals(UploadService.class.getName())) {
                assertEquals(carol, upload.getStringExtra("CHAT_NAME"));
                Robolectric.buildService(UploadService.class, upload).create().startCommand(0, ++sent);
            }
            Thread.sleep(50);
        }
        chatScreen.pause().stop().destroy();
        // Upload storage ends asynchronously, so the store is polled until the text and both files
        // are there, the text first and the two file messages after it.
        for (int i = 0; i < 200 && messages.size() < 3; i++) {
            Thread.sleep(50);
            messages = app.component.getGatewayDataStore().getByThread(chatId);
        }
        assertEquals(3, messages.size());
        assertEquals(ChatMessage.Type.FILE, messages.get(1).getType());
        assertEquals(ChatMessage.Type.FILE, messages.get(2).getType());
    }

    /** Shared pictures whose copying a pause of the screen cut short are copied again when it resumes, and reach the chat. */
    @Test
    public void sharedPicturesWhoseCopyAPauseCutShortReachTheChatOnResume() throws Exception {
        String dave = "+4915100000303@" + app.context.getString(R.string.server_domain);
        ArrayList<Uri> pictures = new ArrayList<>(List.of(picture("three.png"), picture("four.png")));
        Intent several = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures);
        // The screen is built without the share helper so it can be paused and resumed right after
        // the contact is posted, before the copy can finish.
        ActivityController<SharingActivity> screen = Robolectric.buildActivity(SharingActivity.class, several).setup();
        screen.get().eventBus.post(new MediaAttachment(dave));
        screen.pause().resume();
        // Both pictures must still reach the opened chat, which shows the copy was redone after
        // the resume.
        assertEquals(2, opened().getParcelableArrayExtra(Intent.EXTRA_STREAM).length);
    }

    /**
     * A type the parser doesn't take (text/html) closes the screen before any tab is built; a
     * single shared picture whose stream can't be opened fails the copy: no chat opens, the "sharing failed"
     * toast shows and the screen closes.
     */
    @Test
    public void refusesAnUnsupportedTypeAndFailsOnAPictureWithoutStream() throws Exception {
        Intent html = new Intent(Intent.ACTION_SEND).setType("text/html").putExtra(Intent.EXTRA_TEXT, "<b>hi</b>");
        SharingActivity refused = Robolectric.buildActivity(SharingActivity.class, html).setup().get();
        assertTrue(refused.isFinishing());
        // A null pager adapter shows that the screen finished before building any tab.
        assertNull(((ViewPager) refused.findViewById(R.id.view_pager)).getAdapter());

        // The file is never written, so opening its stream fails and the copy has nothing to read.
        Intent picture = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(app.context.getFilesDir(), "gone.png")));
        SharingActivity screen = Robolectric.buildActivity(SharingActivity.class, picture).setup().get();
        screen.eventBus.post(new MediaAttachment("+4915100000302@" + app.context.getString(R.string.server_domain)));
        // The failure is handled asynchronously, so the screen is polled until it finishes, for up
        // to about ten seconds.
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(screen.isFinishing());
        assertEquals(app.context.getString(R.string.msg_sharing_failed), ShadowToast.getTextOfLatestToast());
        // No activity was started, so no chat screen opened after the failed copy.
        assertNull(shadowOf((Application) app.context).getNextStartedActivity());
    }

    private Intent share(Intent intent, Object choice) throws InterruptedException {
        Application application = (Application) app.context;
        // Restricting the intent to the app's package makes resolveActivity check only this
        // manifest's filters, which must pick SharingActivity.
        intent.setPackage(application.getPackageName());
        assertEquals(SharingActivity.class.getName(),
                application.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ActivityController<SharingActivity> screen = Robolectric.buildActivity(SharingActivity.class, intent).setup();
        // Posting the choice on the screen's event bus does what a tab does when the user picks a
        // contact or a chat.
        screen.get().eventBus.post(choice);
        Intent opened = opened();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
        // Tears the sharing screen down once it has finished, so it does not act on later shares
        // in the same test.
        screen.pause().stop().destroy();
        return opened;
    }

    /** Lets the main looper run until an activity is started; that activity's intent. */
    private Intent opened() throws InterruptedException {
        Intent opened = null;
        // getNextStartedActivity removes the intent it returns, so a later call finds only
        // activities started after this one.
        for (int i = 0; i < 200 && opened == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            opened = shadowOf((Application) app.context).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull("no chat was opened", opened);
        return opened;
    }

    /**
     * Writes a real 64 by 48 PNG into the app's files directory, so the copies made from it are
     * non-empty image files.
     */
    private Uri picture(String name) throws Exception {
        File file = new File(app.context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
