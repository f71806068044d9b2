/*
 * Provides the chat's image loading: a Picasso instance extended with two request handlers.
 * ImageRequestHandler serves freemessenger message-image URIs and uses this loader as its
 * MessageDataSource. GifRequestHandler serves http or https links ending in .gif through a disk
 * GifCache in the gifCache folder under mediaDir. Users share one service connection by reference
 * count: the first bind connects, and the unbind that brings the count back to zero disconnects.
 * loadGif and getCachedGif hand out raw GIF streams for animated decoding, and loadGif decrypts a
 * message's saved file.
 */
package com.meltarix.portal.mobilemessenger.library.image2;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.squareup.picasso.Picasso;
import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.crypto.DecryptingInputStream;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.crypto.EncryptedFileProvider;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Single;

/**
 * The loader for MM's chat images, including gifs.
 * Bind and unbind methods are synchronized.
 */
public class ChatImageLoader implements MessageDataSource {
    private static final String TAG = ChatImageLoader.class.getSimpleName();

    final Context context;
    final ChatMessageStore repository;
    private final ServiceConnection service;
    private final Object lock = new Object();
    private AtomicInteger bindCount;
    final CryptoHelper tracker;
    private final MediaMimeTypes settings;
    GifCache gifCache;

    /**
     * An instance of {@link Picasso} to do the base work which ChatImageLoader is built upon.
     */
    public final Picasso picasso;

    /**
     * Constructor
     *
     * @param context The {@link Context} to use.
     * @param repository The {@link ChatMessageStore} to use.
     */
    public ChatImageLoader(Context context, ChatMessageStore repository, ServiceConnection service,
            GifDownloader downloader, File mediaDir, CryptoHelper tracker,
            MediaMimeTypes settings) {
        this.settings = settings;
        Logger2.debug2(TAG, "Creating instance");
        this.context = context;
        this.repository = repository;
        // The cache folder is created on first use. If it is missing and cannot be made,
        // construction fails with an unchecked exception.
        File gifDir = new File(mediaDir, "gifCache");
        if (!gifDir.exists() && !gifDir.mkdirs()) {
            throw new RuntimeException(new IOException("Failed to create gif cache folder!"));
        }
        this.gifCache = new GifCache(gifDir);
        // Picasso asks each added handler's canHandleRequest. These two accept different schemes,
        // so a URI reaches at most one of them.
        Picasso.Builder builder = new Picasso.Builder(context)
                .addRequestHandler(new ImageRequestHandler(this, service))
                .addRequestHandler(new GifRequestHandler(downloader, gifCache));
        picasso = builder.indicatorsEnabled(false)
                .loggingEnabled(false)
                .build();
        bindCount = new AtomicInteger(0);
        this.service = service;
        this.tracker = tracker;
    }

    /**
     * Builds an Uri, identifying a file in current implementation
     */
    public static Uri buildImageUri(long messageId, XFile.FileType fileType) {
        return new Uri.Builder()
                .scheme("freemessenger")
                .authority("com.meltarix.portal.mobilemessenger")
                .appendPath("image")
                .appendPath(fileType.getString())
                .appendPath(String.valueOf(messageId))
                .build();
    }

// ACCESS

    /**
     * We have different use cases that may need ChatImageLoader. E.g. Activities or views. When one
     * of them gets ChatImageLoader instance, they will need to bind it, and when they finish, they
     * need to unbind it.
     * <p>
     * On the first bind {@link ChatImageLoader} will connect to {@link ServiceConnection}.
     * <p>
     * On unbind {@link ChatImageLoader} will disconnect from the {@link ServiceConnection}, if bind
     * count reaches zero.
     */
    public final void bind() {
        Logger2.debug2(TAG, "Called bind from: " + Thread.currentThread().getStackTrace()[3].getClassName());
        // The lock makes the count change and the connect or disconnect a single step, so a bind
        // racing an unbind cannot connect and disconnect out of order.
        synchronized (lock) {
            if (bindCount.incrementAndGet() == 1) {
                Logger2.debug2(TAG, "Binding to service: " + bindCount);
                service.connect(this.context);
            }
        }
    }

    public final void unbind() {
        Logger2.debug2(TAG, "Called unbind from: " + Thread.currentThread().getStackTrace()[3].getClassName());
        synchronized (lock) {
            // Trace: bind, bind, unbind leaves 1 and the connection stays up. The next unbind
            // reaches 0 and disconnects. A further unbind goes to -1 and is reset to 0 without
            // calling disconnect again.
            final int count = bindCount.decrementAndGet();
            if (count == 0) {
                Logger2.debug2(TAG, "Unbinding from service: " + bindCount);
                service.disconnect();
            } else if (count < 0) {
                bindCount.set(0);
            }
        }
    }

    /**
     * Returns null on a cache miss, and also when reading the cache fails, after logging. The
     * caller closes a non-null stream.
     */
    public final InputStream getCachedGif(String key) {
        try {
            return gifCache.getStream(key);
        } catch (IOException e) {
            Logger2.warn(TAG, "Failed to load gif: " + key, e);
            return null;
        }
    }

    @Override
    public final Single<List<XFile>> loadMessageFiles(long messageId) {
        Logger2.debug2(TAG, "Loading message files for: " + messageId);
        // The repository query is deferred until subscription and runs on the subscribing thread.
        // ImageRequestHandler blocks on it from Picasso's worker thread.
        return Single.fromCallable(() -> fetchFiles(messageId));
    }

    private List fetchFiles(long messageId) throws Exception {
        return repository.getFiles(messageId);
    }

    @Override
    public final Single<String> loadSender(long messageId) {
        Logger2.debug2(TAG, "Load message sender: " + messageId);
        // Any exception from findLocal or getFrom becomes the Single's error.
        return Single.fromCallable(() -> fetchSender(messageId));
    }

    private String fetchSender(long messageId) throws Exception {
        return repository.findLocal(messageId).getFrom();
    }

    @Override
    public final InputStream openInputStream2(Uri uri)
            throws FileNotFoundException {
        // ImageRequestHandler opens CryptoFileProvider content URIs through this method.
        return context.getContentResolver().openInputStream(uri);
    }

    final InputStream loadGif(XFile xFile) throws IOException {
        // Only GIF MIME types are accepted, and any other file is rejected before any disk access.
        if (!MediaMimeTypes.isGif(xFile.getMimeType())) {
            throw new IllegalArgumentException("File is not a gif type: " + xFile);
        }
        DecryptingInputStream stream = null;
        // saveFile is called first so that the XFile's local file can be resolved. A null file
        // leaves stream null and ends in the IllegalStateException below.
        File file = repository.saveFile(xFile).getLocalFileIfExists();
        if (file != null) {
            Uri uri = EncryptedFileProvider.getContentUri(context, file);
            // The saved file is opened read-only through EncryptedFileProvider's content URI and
            // wrapped in a DecryptingInputStream that uses the tracker.
            ParcelFileDescriptor descriptor = context.getContentResolver()
                    .openFileDescriptor(uri, "r");
            if (descriptor != null) {
                stream = new DecryptingInputStream(descriptor, tracker);
            }
        }
        if (stream == null) {
            throw new IllegalStateException("Failed to obtain stream for gif image");
        }
        return stream;
    }
}
