package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import static com.meltarix.portal.mobilemessenger.StartedAppRule.until;
import static com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.job.Job;
import com.meltarix.portal.mobilemessenger.FileExchangeUseCaseTest;
import com.meltarix.portal.mobilemessenger.StartedAppRule;
import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.image2.ShadowGifInfoHandle;
import com.meltarix.portal.mobilemessenger.library.service.ScheduledJobsTest;
import com.meltarix.portal.mobilemessenger.library.service.UploadService;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ChatActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.MediaPickerActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.MediaSendingConfirmationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.PictureActivity;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatMessageAdapter;
import com.meltarix.portal.mobilemessenger.xmpp.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import rx.plugins.RxJavaHooks;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class ChatScreenTest {
    @Rule
    public final StartedAppRule app = new StartedAppRule();

    /** A message received over the live connection shows in its chat's screen, whose message box sends the answer; the unknown sender can be added to the contacts. */
    @Test
    public void theChatScreenShowsAReceivedMessageAndSendsTheAnswer() throws Exception {
        Device alice = new Device(app.standIn, "+4915110000001");
        ChatActivity screen = openChatFrom(alice);
        View list = screen.findViewById(R.id.message_list_view);
        until(() -> shown(list, "hello app") != null);

        ((EditText) screen.findViewById(R.id.chat_message_edit_text)).setText("hello alice");
        screen.findViewById(R.id.btnSend).performClick();
        awaitReceived(alice, app.jid, message -> "hello alice".equals(message.getMessage()));

        // alice is not in the address book: the screen offers to add her
        View add = screen.findViewById(R.id.unknown_user_actions_button_add);
        assertTrue(add.isShown());
        add.performClick();
        Intent insert = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("+4915110000001", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    /** Coming back to an open chat (from its profile, a picker) keeps its messages and has them read, and still offers to add the unknown sender. */
    @Test
    public void comingBackToTheChatKeepsItsMessagesAndHasThemRead() throws Exception {
        Device alice = new Device(app.standIn, "+4915110000001");
        ActivityController<ChatActivity> screen = openChat(app, alice);
        until(() -> shown(screen.get().findViewById(R.id.message_list_view), "hello app") != null);
        screen.pause().stop().restart().resume();
        for (int i = 0; i < 10; i++) {
            idle(); // the presenter looks the sender up on resume
        }
        assertTrue(screen.get().findViewById(R.id.unknown_user_actions_button_add).isShown());

        SimplifiedChatsFragment chats = new SimplifiedChatsFragment();
        app.component.inject(chats);
        Chat chat = chats.chatRepository.findChat(alice.jid);
        assertEquals(1, app.component.getGatewayDataStore().getByThread(chat.getId()).size());
        assertEquals(0, chats.chatRepository.countMessages(alice.jid, app.jid));
    }

    /** A chat opened on 20 unread messages shows them with 20 read ones; scrolling up loads the next older ones, without a gap. */
    @Test
    public void scrollingUpAChatOpenedOnUnreadMessagesLoadsTheNextOlderOnes() throws Exception {
        Device alice = new Device(app.standIn, "+4915110000001");
        helloFrom(app, alice);
        SimplifiedChatsFragment chats = new SimplifiedChatsFragment();
        app.component.inject(chats);
        Chat chat = await(() -> chats.chatRepository.findChat(alice.jid));
        for (int i = 1; i < 60; i++) {
            if (i == 40) { // hello and m1..m39 are read
                await(() -> stored(chat, "m39"));
                chats.chatRepository.markAllMessagesSeen(alice.jid);
            }
            ChatMessage message = alice.sender.createMessage(app.jid, i < 40 ? "m" + i : "n" + (i - 39), ChatMessage.ChatType.USER);
            assertTrue(alice.sender.sendPrivateMessage(message).await(20, TimeUnit.SECONDS));
        }
        await(() -> stored(chat, "n20"));
        ChatActivity screen = Robolectric.buildActivity(ChatActivity.class, ChatActivity.viewChatIntent(app.context, chat.getId())).setup().get();
        RecyclerView list = screen.findViewById(R.id.message_list_view);
        ChatMessageAdapter messages = (ChatMessageAdapter) list.getAdapter();
        until(() -> messages.getItems().size() >= 40);

        list.scrollToPosition(messages.getItemCount() - 1);
        // the next page goes on from the 40 shown: m19 is the 41st newest
        until(() -> messages.getItems().stream().anyMatch(item -> "m19".equals(item.message.getMessage())));
    }

    private Boolean stored(Chat chat, String text) {
        return app.component.getGatewayDataStore().getByThread(chat.getId()).stream()
                .anyMatch(message -> text.equals(message.getMessage())) ? true : null;
    }

    /** A message of emoji only is shown large, at its text size on a dense screen too. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void aMessageOfEmojiOnlyIsShownLarge() throws Exception {
        Device alice = new Device(app.standIn, "+4915110000001");
        ChatActivity screen = openChatFrom(alice);
        ChatMessage smile = alice.sender.createMessage(app.jid, "\uD83D\uDE00", ChatMessage.ChatType.USER);
        assertTrue(alice.sender.sendPrivateMessage(smile).await(20, TimeUnit.SECONDS));
        View list = screen.findViewById(R.id.message_list_view);
        until(() -> shown(list, "\uD83D\uDE00") != null);
        assertEquals(screen.getResources().getDimension(R.dimen.emoji_only_message_text_size),
                shown(list, "\uD83D\uDE00").getTextSize(), 1);
    }

    /**
     * A chat opened while the computation threads have run nothing yet (a loaded phone) shows its
     * history, loaded on an io thread and handed to the list on the main thread before them.
     */
    @Test
    public void aChatOpenedBeforeTheComputationThreadsRunShowsItsHistory() throws Exception {
        Chat chat = chatWith(app, new Device(app.standIn, "+4915110000001"));
        StartedAppRule.HeldWork io = new StartedAppRule.HeldWork();
        StartedAppRule.HeldWork computation = new StartedAppRule.HeldWork();
        RxJavaHooks.setOnIOScheduler(scheduler -> io.scheduler);
        RxJavaHooks.setOnComputationScheduler(scheduler -> computation.scheduler);
        try {
            ChatActivity screen = Robolectric.buildActivity(ChatActivity.class, ChatActivity.viewChatIntent(app.context, chat.getId())).setup().get();
            for (int i = 0; i < 10; i++) {
                io.run();
                shadowOf(Looper.getMainLooper()).idle();
            }
            View list = screen.findViewById(R.id.message_list_view);
            until(() -> {
                io.run();
                computation.run();
                return shown(list, "hello app") != null;
            });
        } finally {
            RxJavaHooks.reset();
        }
    }

    /** With the real-emotion catalogue synced, the message box offers its mode; a text sent in it carries the chosen emotion. */
    @Test
    public void aTextSentInRealEmotionModeCarriesTheChosenEmotion() throws Exception {
        assertEquals(Job.Result.SUCCESS, ScheduledJobsTest.run("real-emotion-sync-one-run"));
        Device alice = new Device(app.standIn, "+4915110000001");
        ChatActivity screen = openChatFrom(alice);
        View emotionButton = screen.findViewById(R.id.imgSelectRealEmotion);
        assertEquals(View.VISIBLE, emotionButton.getVisibility());

        emotionButton.performClick();
        until(screen.findViewById(R.id.real_emotion_chooser)::isShown); // the chooser slides in
        ((EditText) screen.findViewById(R.id.chat_message_edit_text)).setText("with feeling");
        screen.findViewById(R.id.btnSend).performClick();
        awaitReceived(alice, app.jid, message -> "with feeling".equals(message.getMessage()) && message.getRealEmotionElementId() != null);
    }

    /** A chat screen that is already open offers the real-emotion mode once the catalogue syncs. */
    @Test
    public void anOpenChatScreenOffersTheRealEmotionModeOnceTheCatalogueSyncs() throws Exception {
        ChatActivity screen = openChatFrom(new Device(app.standIn, "+4915110000001"));
        View emotionButton = screen.findViewById(R.id.imgSelectRealEmotion);
        assertEquals(View.GONE, emotionButton.getVisibility());

        assertEquals(Job.Result.SUCCESS, ScheduledJobsTest.run("real-emotion-sync-one-run"));
        until(() -> emotionButton.getVisibility() == View.VISIBLE);
    }

    /** A GIF picked from the search under the message box is uploaded through UploadService and reaches the partner. */
    @Test
    @Config(shadows = ShadowGifInfoHandle.class, instrumentedPackages = "pl.droidsonroids.gif")
    public void aGifPickedFromTheSearchReachesThePartner() throws Exception {
        Device alice = new Device(app.standIn, "+4915110000001");
        ChatActivity screen = openChatFrom(alice);
        screen.findViewById(R.id.imgGiphy).performClick();
        RecyclerView gifs = screen.findViewById(R.id.view_giphy_recyclerview);
        until(() -> gifs.getChildCount() > 0);
        // the search's first page is held on the io thread while its emptied list is laid out
        StartedAppRule.HeldWork io = new StartedAppRule.HeldWork();
        RxJavaHooks.setOnIOScheduler(scheduler -> io.scheduler);
        try {
            ((EditText) screen.findViewById(R.id.chat_message_edit_text)).setText("cute");
            until(() -> gifs.getAdapter().getItemCount() == 0);
            idle();
        } finally {
            RxJavaHooks.reset();
        }
        until(() -> {
            io.run();
            return gifs.getChildCount() > 0;
        });
        // the two GIFs found by "cute", not the five trending ones
        assertEquals(2, gifs.getAdapter().getItemCount());
        gifs.getChildAt(0).findViewById(R.id.giphy_preview_item_image_view).performClick();

        // the chat screen hands the downloaded GIF to UploadService
        runUploadService();
        awaitReceived(alice, app.jid, message -> "image/gif".equals(message.getMimeType()));
    }

    /** A picture from the picker is shown for confirmation, where it can be rotated; once confirmed it is kept a JPEG, uploaded and reaches the partner. */
    @Test
    public void aPickedPictureIsSentOnceConfirmed() throws Exception {
        Device alice = new Device(app.standIn, "+4915110000001");
        ChatActivity screen = openChatFrom(alice);
        shadowOf((Application) app.context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.imgSelectImage).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        File picture = new File(app.context.getFilesDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // the picker's answer, as MediaPickerActivity gives it
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)).putExtra("media_type", "image/jpeg"));
        idle();

        ShadowActivity.IntentForResult confirmation = shadowOf(screen).getNextStartedActivityForResult();
        MediaSendingConfirmationActivity confirm = Robolectric.buildActivity(MediaSendingConfirmationActivity.class,
                confirmation.intent).setup().get();
        idle();
        View rotate = confirm.findViewById(R.id.btn_rotate_right);
        assertTrue(rotate.isShown());
        rotate.performClick();
        confirm.findViewById(R.id.media_confirm_fab).performClick();
        until(confirm::isFinishing);
        Uri rotated = shadowOf(confirm).getResultIntent().getParcelableExtra("media_uri");
        assertEquals(48, BitmapFactory.decodeFile(rotated.getPath()).getWidth());
        byte[] written = Files.readAllBytes(new File(rotated.getPath()).toPath());
        assertEquals("written as a JPEG", "ffd8", String.format("%02x%02x", written[0], written[1]));
        shadowOf(screen).receiveResult(confirmation.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        runUploadService();
        awaitReceived(alice, app.jid, message -> "image/jpeg".equals(message.getMimeType()));
    }

    /** A picture received from the partner is downloaded for its thumbnail in the chat; a tap opens it full screen. */
    @Test
    public void aReceivedPictureShowsInTheChatAndOpensFullScreen() throws Exception {
        Device alice = new Device(app.standIn, "+4915110000001");
        ChatActivity screen = openChatFrom(alice);
        FileExchangeUseCaseTest.uploadPicture(alice, app.jid, FileExchangeUseCaseTest.diskCipher("alice-disk"), jpeg(50, 40), jpeg(300, 200));
        ImageView[] thumbnail = new ImageView[1];
        until(() -> (thumbnail[0] = shownImage(screen.findViewById(R.id.message_list_view))) != null);

        thumbnail[0].performClick();
        PictureActivity full = Robolectric.buildActivity(PictureActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ImageView picture = full.findViewById(R.id.picture);
        // decoded by Picasso, not its error picture (its size is not checked: the provider's pipe,
        // a file under Robolectric, can be read before it is whole, see ChatImageLoaderTest)
        until(() -> picture.getDrawable() != null && picture.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The message's picture shown on screen; null while none is. */
    private static ImageView shownImage(View view) {
        return (ImageView) find(view, image -> image.getId() == R.id.chat_image && image.isShown()
                && ((ImageView) image).getDrawable() instanceof BitmapDrawable);
    }

    /** Runs UploadService as the system would: the start for the chosen file, then the one it makes for what is pending. */
    private void runUploadService() throws InterruptedException {
        Application application = (Application) app.context;
        for (int started = 0, i = 0; i < 200 && started < 2; i++) {
            idle();
            Intent upload = shadowOf(application).getNextStartedService();
            if (upload != null && upload.getComponent().getClassName().equals(UploadService.class.getName())) {
                Robolectric.buildService(UploadService.class, upload).create().startCommand(0, ++started);
            }
        }
    }

    /** Connects, has alice say hello, and opens the chat screen of her chat. */
    private ChatActivity openChatFrom(Device alice) throws Exception {
        return openChat(app, alice).get();
    }

    /** Connects, has the partner say hello, and opens the chat screen of their chat (created, started, resumed). */
    public static ActivityController<ChatActivity> openChat(StartedAppRule app, Device alice) throws Exception {
        return Robolectric.buildActivity(ChatActivity.class, ChatActivity.viewChatIntent(app.context, chatWith(app, alice).getId())).setup();
    }

    /** Connects, has the partner say hello, and returns the chat that the hello made. */
    private static Chat chatWith(StartedAppRule app, Device alice) throws Exception {
        helloFrom(app, alice);
        SimplifiedChatsFragment chats = new SimplifiedChatsFragment();
        app.component.inject(chats);
        return await(() -> chats.chatRepository.findChat(alice.jid));
    }

    /** Connects the app, brings the partner online and has them send the app "hello app". */
    public static void helloFrom(StartedAppRule app, Device partner) throws Exception {
        app.connect();
        app.standIn.online(partner);
        partner.awaitPublicKey(app.jid);
        ChatMessage hello = partner.sender.createMessage(app.jid, "hello app", ChatMessage.ChatType.USER);
        assertTrue(partner.sender.sendPrivateMessage(hello).await(20, TimeUnit.SECONDS));
    }

    /** Waits, letting the main looper run, for a message in the partner's chat with the given account. */
    public static void awaitReceived(Device partner, String from, Predicate<ChatMessage> expected) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            Chat chat = partner.chats.findChat(from);
            for (ChatMessage message : chat == null ? List.<ChatMessage>of() : partner.messages.getByThread(chat.getId())) {
                if (expected.test(message)) {
                    return;
                }
            }
        }
        throw new AssertionError("the message did not reach " + partner.jid);
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(50);
    }

    /** The text view showing the text on screen, with room to show it; null if none does. */
    public static TextView shown(View view, String text) {
        return (TextView) find(view, textView -> textView instanceof TextView
                && text.contentEquals(((TextView) textView).getText()) && textView.isShown() && textView.getHeight() > 0);
    }

    /** The first view of the tree that matches; null if none does. */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
