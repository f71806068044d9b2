package com.meltarix.portal.mobilemessenger.library.image2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.meltarix.portal.mobilemessenger.StartedAppRule;
import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.data.GiphyItem;
import com.meltarix.portal.mobilemessenger.library.model.MessageUri;
import com.meltarix.portal.mobilemessenger.library.service.UploadService;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.activities.MediaSendingConfirmationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.PictureActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.VideoActivity;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.GiphyChooserAdapter;
import com.squareup.picasso.MemoryPolicy;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import pl.droidsonroids.gif.GifDrawable;

/**
 * The chat images: a picture message's full image loads back through Picasso's request
 * handlers from the encrypted store; a GIF from the GIF search loads through the GIF request handler
 * and cache. The full-screen picture saves it to the gallery; a picked video is previewed, a video
 * message plays decrypted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class ChatImageLoaderTest {
    /** The app started and its user signed in, as the sending path needs; its stand-in server serves the GIFs. */
    @Rule
    public final StartedAppRule app = new StartedAppRule();

    @After
    public void forgetVideos() {
        DataSource.setFileDescriptorTransform(null);
    }

    /** A PNG picture sent to bob by the signed-in user's sending path; the stored message. */
    private static ChatMessage sentPicture(File picture, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return sent(picture, "image/png");
    }

    /** A file sent to bob by the signed-in user's sending path, which stores the message with its files encrypted; the stored message. */
    private static ChatMessage sent(File picture, String mimeType) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UploadService.startUpload(context, Uri.fromFile(picture), mimeType, "bob@standin.local", "USER", false);
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // the service hands the intent to its own worker thread
        Robolectric.buildIntentService(UploadService.class, upload).create().get().onStartCommand(upload, 0, 1);
        long end = System.currentTimeMillis() + 20_000;
        // an upload still running from an earlier test in this JVM may post its own MessageUri
        while (EventBus.getDefault().getStickyEvent(MessageUri.class) == null
                || !Uri.fromFile(picture).equals(EventBus.getDefault().getStickyEvent(MessageUri.class).uri)) {
            assertTrue("not stored in time", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        return EventBus.getDefault().getStickyEvent(MessageUri.class).message;
    }

    @Test
    public void pictureMessagesFullImageLoadsDecryptedThroughPicasso() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        ChatMessage message = sentPicture(picture, 900, 600);
        byte[] stored = Files.readAllBytes(message.getOriginalFile().getLocalFileIfExists().toPath());
        assertFalse("stored encrypted, not as the JPEG it is", stored[0] == (byte) 0xFF && stored[1] == (byte) 0xD8);

        ChatImageLoader loader = MessengerLibrary.INSTANCE.getComponent().imageLoader();
        Uri full = ChatImageLoader.buildImageUri(message.getId(), XFile.FileType.ORIGINAL);
        // Picasso refuses to load synchronously on the main thread. The provider decrypts into a
        // pipe, which Robolectric makes of a temp file: a reader may reach its end before the
        // decryption has written all of it, and a cut picture decodes at Robolectric's default
        // 100 x 100. So the picture is read again, past the cache, until it comes whole.
        Bitmap loaded = null;
        for (int i = 0; i < 10 && (loaded == null || loaded.getWidth() == 100); i++) {
            loaded = Executors.newSingleThreadExecutor().submit(() -> loader.picasso.load(full)
                    .memoryPolicy(MemoryPolicy.NO_CACHE).get()).get(30, TimeUnit.SECONDS);
        }

        assertNotNull(loaded);
        assertEquals(900, loaded.getWidth());
        assertEquals(600, loaded.getHeight());
    }

    /**
     * The full-screen picture's menu saves the picture into the gallery's folder, named by chat and
     * date, and has the gallery scan it. (Its bytes come through the provider's pipe, which
     * Robolectric makes of a file that the copy may find still empty; the full image test reads
     * them.)
     */
    @Test
    public void theFullScreenPictureIsSavedToTheGallery() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ChatMessage message = sentPicture(new File(context.getFilesDir(), "saved.png"), 90, 60);
        PictureActivity screen = Robolectric.buildActivity(PictureActivity.class,
                PictureActivity.newIntent(context, message.getId(), "bob@standin.local")).setup().get();
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_save_to_gallery));

        Supplier<Intent> scan = () -> shadowOf(context).getBroadcastIntents().stream()
                .filter(sent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())).findFirst().orElse(null);
        StartedAppRule.until(() -> scan.get() != null);
        File saved = new File(scan.get().getData().getPath());
        // (the saver takes the shared folder once per process, in a full run from an earlier test)
        assertEquals(Environment.DIRECTORY_PICTURES + "/FreeMessage", saved.getParentFile().getParentFile().getName() + "/" + saved.getParentFile().getName());
        assertTrue(saved.getName(), saved.getName().startsWith("bob-" + new SimpleDateFormat("yyyyMMdd").format(new Date())));
        assertTrue(saved.exists());
    }

    /** A video message plays from its file, decrypted into the player's temporary file. */
    @Test
    public void aVideoMessagePlaysDecrypted() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // the app's own CacheManager: another one would empty the temp directory again, on an io thread
        ShadowStatFs.registerStats(MessengerLibrary.INSTANCE.getComponent().mediaStorage().getTempDirectory(), 100_000, 100_000, 100_000);
        // the retriever shows one frame, the sending path's thumbnail
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("clip"), -1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        File video = new File(context.getFilesDir(), "clip.mp4");
        byte[] clip = new byte[20_000];
        new Random(3).nextBytes(clip);
        Files.write(video.toPath(), clip);
        ChatMessage message = sent(video, "video/mp4");

        // as the chat screen opens it for a tapped video
        VideoActivity screen = Robolectric.buildActivity(VideoActivity.class,
                new Intent(context, VideoActivity.class).putExtra("msgId", message.getId())).setup().get();
        VideoView player = screen.findViewById(R.id.video);
        StartedAppRule.until(() -> shadowOf(player).getVideoPath() != null);
        assertArrayEquals(clip, Files.readAllBytes(new File(shadowOf(player).getVideoPath()).toPath()));
    }

    /** A picked video is previewed on the confirmation screen by its first frame, with no rotate button. */
    @Test
    public void aPickedVideoIsPreviewedByAFrame() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // the retriever, as the platform's, reads no frame from a closed descriptor
        DataSource.setFileDescriptorTransform((fd, offset) -> fd.valid() ? "clip" : "closed");
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("clip"), -1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        File video = new File(context.getFilesDir(), "picked.mp4");
        Files.write(video.toPath(), new byte[1000]);

        MediaSendingConfirmationActivity screen = Robolectric.buildActivity(MediaSendingConfirmationActivity.class,
                new Intent(context, MediaSendingConfirmationActivity.class)
                        .putExtra("media_uri", Uri.fromFile(video)).putExtra("media_type", "video/mp4")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView preview = screen.findViewById(R.id.media_thumbnail);
        assertTrue(preview.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        assertFalse(screen.findViewById(R.id.btn_rotate_right).isShown());
    }

    /** The GIF chooser's preview: the still picture first, then the GIF, downloaded into the GIF cache and decoded from it. */
    @Test
    @Config(shadows = ShadowGifInfoHandle.class, instrumentedPackages = "pl.droidsonroids.gif")
    public void gifPreviewLoadsThroughTheGifRequestHandlerAndCache() throws Exception {
        String base = app.server.getHttpUrl() + "/giphy/cat1";
        GiphyChooserAdapter adapter = new GiphyChooserAdapter(MessengerLibrary.INSTANCE.getComponent().imageLoader());
        adapter.listener = item -> { };
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.items.add(new GiphyItem("cat1", base + ".png", base + ".gif", base + ".gif"));
        adapter.onBindViewHolder(holder, 0);
        ImageView preview = holder.itemView.findViewById(R.id.giphy_preview_item_image_view);
        long end = System.currentTimeMillis() + 20_000;
        while (!(preview.getDrawable() instanceof GifDrawable)) {
            assertTrue("no GIF shown in time", System.currentTimeMillis() < end);
            // Picasso hands its results on in batches, after a delay of the app's clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertEquals(16, preview.getDrawable().getIntrinsicWidth());
        assertEquals(16, preview.getDrawable().getIntrinsicHeight());
    }
}
