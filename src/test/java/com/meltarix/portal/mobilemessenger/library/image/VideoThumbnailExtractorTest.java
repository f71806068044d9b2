package com.meltarix.portal.mobilemessenger.library.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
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

@RunWith(RobolectricTestRunner.class)
public class VideoThumbnailExtractorTest {

    @After
    public void forgetVideos() {
        DataSource.setFileDescriptorTransform(null);
    }

    /** Job 5: a picked video is transcoded and its thumbnail is a frame of it, stored encrypted. */
    @Test
    public void videoGetsItsThumbnailFromAFrameStoredEncrypted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KeyExchange keyExchange = new KeyExchange(new Curve25519Implementation());
        CryptoHelper crypto = new CryptoHelper(new PrefsMasterKeyStorage(
                context.getSharedPreferences("free_messenger", Context.MODE_PRIVATE), keyExchange),
                keyExchange, context.getFilesDir());
        CacheManager storage = new CacheManager(context, new AppDirectories(context));
        ShadowStatFs.registerStats(storage.getTempDirectory(), 100_000, 100_000, 100_000);

        File video = new File(context.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(keyExchange.randomBytes(4096));
        }
        // every descriptor the retriever is handed shows this one frame
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("clip"), -1, frame);
        byte[] expected = IOUtils.toByteArray(BitmapUtils.toJpegStream(frame.copy(Bitmap.Config.ARGB_8888, false)));

        XFile thumbnail = new VideoThumbnailExtractor(context, crypto, storage, EventBus.getDefault())
                .extractThumbnail(Uri.fromFile(video));

        assertEquals(XFile.FileType.THUMBNAIL, thumbnail.getType());
        assertEquals("image/jpeg", thumbnail.getMimeType());
        try (InputStream in = crypto.decryptStream(new FileInputStream(thumbnail.getLocalFileIfExists()))) {
            assertArrayEquals(expected, IOUtils.toByteArray(in));
        }
        assertEquals((long) expected.length, (long) thumbnail.getTotalSizeDecrypted());
    }
}
