/*
 * Both thumbnail extractors are run against real encryption and storage. crypto keeps its master
 * key in private shared preferences. storage is a CacheManager whose temp directory is emptied
 * synchronously. The video test makes Robolectric's media retriever serve one red 64x48 frame, and
 * expects the stored thumbnail, once decrypted, to equal that frame's JPEG bytes. The picture test
 * writes a 1000x800 PNG and expects Picasso's 500x400 scaling. decrypted reads a stored file back
 * as plaintext, which both tests compare against.
 */
package com.meltarix.portal.mobilemessenger.library.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.crypto.KeyExchange;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.crypto.Curve25519Implementation;
import com.meltarix.portal.mobilemessenger.gateway.crypto.PrefsMasterKeyStorage;
import com.meltarix.portal.mobilemessenger.host.AppDirectories;
import com.meltarix.portal.mobilemessenger.library.avatar.BitmapUtils;
import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;
import com.squareup.picasso.Picasso;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Executors;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/** Chat images as the sender stores them: thumbnails made from the picked media, kept encrypted. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailExtractorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final KeyExchange keyExchange = new KeyExchange(new Curve25519Implementation());
    private final CryptoHelper crypto = new CryptoHelper(new PrefsMasterKeyStorage(
            context.getSharedPreferences("free_messenger", Context.MODE_PRIVATE), keyExchange),
            keyExchange, context.getFilesDir());
    /**
     * Built during the field initialisers, before any test method runs.
     */
    private final CacheManager storage = emptiedCacheManager(context);

    @After
    public void forgetVideos() {
        // The descriptor transform is static in Robolectric, so it is cleared to keep the next
        // test from seeing the clip.
        DataSource.setFileDescriptorTransform(null);
    }

    /** A picked video is transcoded and its thumbnail is a frame of it, stored encrypted. */
    @Test
    public void videoGetsItsThumbnailFromAFrameStoredEncrypted() throws Exception {
        // Gives StatFs figures for the temp directory that the extraction writes into.
        ShadowStatFs.registerStats(storage.getTempDirectory(), 100_000, 100_000, 100_000);
        File video = new File(context.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // The file's content doesn't matter: the retriever picks its frame by the data source
            // name the transform returns.
            out.write(keyExchange.randomBytes(4096));
        }
        // every descriptor the retriever is handed shows this one frame
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("clip"), -1, frame);
        // The expected bytes are the JPEG of an immutable copy of the frame; the thumbnail must
        // match them byte for byte.
        byte[] expected = IOUtils.toByteArray(BitmapUtils.toJpegStream(frame.copy(Bitmap.Config.ARGB_8888, false)));

        XFile thumbnail = new VideoThumbnailExtractor(context, crypto, storage, EventBus.getDefault())
                .extractThumbnail(Uri.fromFile(video));

        assertEquals(XFile.FileType.THUMBNAIL, thumbnail.getType());
        assertEquals("image/jpeg", thumbnail.getMimeType());
        assertArrayEquals(expected, decrypted(thumbnail));
        // The recorded decrypted size must equal the plaintext JPEG length.
        assertEquals((long) expected.length, (long) thumbnail.getTotalSizeDecrypted());
    }

    /** A picked picture is scaled down through Picasso to the 500-pixel thumbnail, stored encrypted. */
    @Test
    public void pictureThumbnailIsScaledDownThroughPicassoAndStoredEncrypted() throws Exception {
        File picture = new File(context.getFilesDir(), "photo.png");
        // Halving 1000x800 gives the 500x400 that the assertions expect.
        Bitmap photo = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageThumbnailExtractor extractor = new ImageThumbnailExtractor(context, crypto, storage,
                new Picasso.Builder(context).build());

        // Picasso refuses to load synchronously on the main thread
        XFile thumbnail = Executors.newSingleThreadExecutor()
                .submit(() -> extractor.extractThumbnail(Uri.fromFile(picture))).get();

        assertEquals(XFile.FileType.THUMBNAIL, thumbnail.getType());
        // Decodes the plaintext, using the stored decrypted size as the length.
        Bitmap stored = BitmapFactory.decodeByteArray(decrypted(thumbnail), 0, thumbnail.getTotalSizeDecrypted().intValue());
        assertEquals(500, stored.getWidth());
        assertEquals(400, stored.getHeight());
    }

    /**
     * Made as the app makes it at its start, where it empties its temp directory on an io thread:
     * here that is done at once, or it could remove the transcoder's output written there since.
     */
    private static CacheManager emptiedCacheManager(Context context) {
        // With the io scheduler made immediate, the constructor's temp-directory emptying finishes
        // before it returns; the finally block removes the hook even if construction throws.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        try {
            return new CacheManager(context, new AppDirectories(context));
        } finally {
            RxJavaHooks.reset();
        }
    }

    private byte[] decrypted(XFile file) throws Exception {
        // The local file holds ciphertext; decryptStream turns it back into the bytes the
        // extractor encoded.
        try (InputStream in = crypto.decryptStream(new FileInputStream(file.getLocalFileIfExists()))) {
            return IOUtils.toByteArray(in);
        }
    }
}
