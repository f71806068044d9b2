package com.meltarix.portal.mobilemessenger.library.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;

import com.meltarix.portal.mobilemessenger.StartedAppRule;
import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.sending.MessageSender;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.service.UploadService;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ContactsInvitationFragment;
import com.meltarix.portal.mobilemessenger.xmpp.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class ChatMessageSenderTest {
    @Rule
    public final StartedAppRule app = new StartedAppRule();

    /**
     * A text, a picture and SMS invitations sent as the chat and invitation screens send
     * them. A text to a contact whose key the server doesn't have yet fails, is marked for a retry
     * and is resent once the contact has been online; an invitation to a number the server refuses
     * fails and is marked failed.
     */
    @Test
    public void sendsTextPictureAndInvitationsAndResendsAFailedText() throws Exception {
        ServiceConnection service = app.connected();
        Device carol = new Device(app.standIn, "+4915100000201");
        // Blocks until the connected service hands over its MessageSender.
        MessageSender sender = service.getService(MessageSender.class).toBlocking().value();

        ChatMessage text = sender.createMessage(carol.jid, "hello", ChatMessage.ChatType.USER);
        try {
            // The failed send surfaces as a RuntimeException out of await; the catch then checks
            // the stored state.
            sender.sendPrivateMessage(text).await(20, TimeUnit.SECONDS);
            fail("Carol has published no key yet");
        } catch (RuntimeException expected) {
            assertEquals(ChatMessage.State.RETRY, app.component.getGatewayDataStore().findLocal(text.getId()).getState());
        }
        app.standIn.online(carol);
        // Waits until carol's key is visible to the signed-in jid before the resend.
        carol.awaitPublicKey(app.jid);
        assertTrue(sender.resendMessage(text).await(20, TimeUnit.SECONDS));
        assertEquals("hello", received(carol, text.getMessageId()).getMessage());

        // the chat screen hands a picked picture to UploadService, which stores it and then, on its
        // second start, hands what waits for upload to FileTransferManager
        File picture = new File(app.context.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Taken before the upload, so the stored message's time can be checked to be no earlier.
        long picked = System.currentTimeMillis();
        UploadService.startUpload(app.context, Uri.fromFile(picture), "image/png", carol.jid, "USER", false);
        // The first start, with start id 1, stores the picture.
        ServiceController<UploadService> uploader = Robolectric.buildService(UploadService.class,
                shadowOf((Application) app.context).getNextStartedService()).create().startCommand(0, 1);
        // Polls up to 100 times, every 100 ms, about 10 seconds in all, for the service to start
        // itself again.
        for (int i = 0; i < 100 && shadowOf((Application) app.context).peekNextStartedService() == null; i++) {
            Thread.sleep(100);
        }
        // Delivers that second intent, with start id 2, which hands what waits for upload on.
        uploader.withIntent(shadowOf((Application) app.context).getNextStartedService()).startCommand(0, 2);
        List<ChatMessage> sent = app.component.getGatewayDataStore().getByThread(text.getChatId());
        // The newest message in the text's chat is the picture message.
        ChatMessage file = received(carol, sent.get(sent.size() - 1).getMessageId());
        assertEquals(ChatMessage.Type.FILE, file.getType());
        // Carol's device holds two files for that message.
        assertEquals(2, carol.messages.getFiles(file.getId()).size());
        assertTrue(sent.get(sent.size() - 1).getTime() >= picked);

        ChatMessageSender invitations = invitationScreen().invitationService;
        assertTrue(invitations.sendTextMessage("+4915100000299", "join me").await(20, TimeUnit.SECONDS));
        // Read from the invitation chat's newest message, since sendTextMessage returns no
        // message.
        assertEquals(ChatMessage.State.SENT, lastMessage("+4915100000299").getState());
        try {
            invitations.sendTextMessage("+49", "join me").await(20, TimeUnit.SECONDS);
            fail("the stand-in refuses a number that short");
        } catch (RuntimeException expected) {
            assertEquals(ChatMessage.State.FAILED, lastMessage("+49").getState());
        }
    }

    private ContactsInvitationFragment invitationScreen() {
        ContactsInvitationFragment screen = new ContactsInvitationFragment();
        // The component's inject supplies the fragment's invitationService, which the test uses
        // without showing the fragment.
        app.component.inject(screen);
        return screen;
    }

    private ChatMessage lastMessage(String chat) {
        // getOrCreateChat maps the phone number and type "USER" to the chat whose id the messages
        // are stored under.
        List<ChatMessage> messages = app.component.getGatewayDataStore()
                .getByThread(app.component.getGatewayMapper().getOrCreateChat(chat, "USER").getId());
        return messages.get(messages.size() - 1);
    }

    private ChatMessage received(Device device, String messageId) throws InterruptedException {
        ChatMessage received = null;
        // Sleeps before each lookup, up to 200 times at 100 ms, about 20 seconds in all.
        for (int i = 0; i < 200 && received == null; i++) {
            Thread.sleep(100);
            received = device.messages.findByKeys(app.jid, messageId);
        }
        // Fails the test if nothing arrived within the polling window.
        assertNotNull(received);
        return received;
    }
}
