/*
 * Copies the original-size picture of a message into a FreeMessage folder under the public
 * Pictures directory and asks the media scanner to index it. saveToGallery chains the steps: load
 * the message's files, pick the ORIGINAL one, copy it under a name made of the chat addressee and
 * the current time, broadcast, and emit the absolute path. A missing original or an IO failure
 * ends the Single with an error.
 */
package com.meltarix.portal.mobilemessenger.library.avatar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.library.crypto.CryptoFileProvider;
import com.meltarix.portal.mobilemessenger.library.image2.MessageDataSource;
import com.meltarix.portal.mobilemessenger.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Single;
import rx.exceptions.Exceptions;

@Singleton
public final class PictureSaver {
    /**
     * Resolved once, when the class is loaded.
     */
    private static final File picturesDir = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "FreeMessage");
    private final Context context;
    private final MessageDataSource fileRepository;
    private final TimeSource clock;
    private final DateFormat timestampFormat;

    @Inject
    public PictureSaver(final Context context, final MessageDataSource fileRepository, TimeSource clock) {
        // The application context is kept so this singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.fileRepository = fileRepository;
        this.clock = clock;
        timestampFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", MessengerUtils.getPreferredLocale(context.getResources()));
    }

    public final Single<String> saveToGallery(final long messageId, final String chatAddressee) {
        return fileRepository.loadMessageFiles(messageId)
                .flatMap(files -> findOriginalFile(messageId, files))
                .map(file -> buildTargetFile(chatAddressee, file))
                .doOnSuccess(this::notifyMediaScanner)
                .map(file -> file.getAbsolutePath());
    }

    /**
     * For a JID, the part before '@' is used, so "name@domain" gives "name-<timestamp>.jpg". Any
     * other addressee loses only its first character, so "xroom" gives "room-<timestamp>.jpg".
     */
    private File buildTargetFile(final String chatAddressee, final File sourceFile) {
        try {
            if (!picturesDir.exists()) {
                picturesDir.mkdirs();
            }
            final long time = clock.getTimeMillis();
            final String timestamp = timestampFormat.format(time);
            final String targetName;
            if (Chat.isJid(chatAddressee)) {
                final String addressee = chatAddressee.substring(0, chatAddressee.indexOf('@'));
                targetName = String.format("%s-%s.jpg", addressee, timestamp);
            } else {
                final String addressee = chatAddressee.substring(1);
                targetName = String.format("%s-%s.jpg", addressee, timestamp);
            }

            return copyFile(sourceFile, targetName);
        } catch (final IOException ioError) {
            // Wraps the checked IOException so it can leave map(); the Single then ends with an
            // error.
            throw Exceptions.propagate(ioError);
        }
    }

    /**
     * The first ORIGINAL entry wins; a list without one gives a FileNotFoundException that
     * includes the message ID.
     */
    private static Single<File> findOriginalFile(final long messageId, final List<XFile> files) {
        for (final XFile file : files) {
            if (file.getType() == XFile.FileType.ORIGINAL) {
                return Single.just(file.getLocalFileIfExists());
            }
        }
        return Single.error(new FileNotFoundException("Couldn't find picture file for message with ID " + messageId));
    }

    private File copyFile(final File sourceFile, final String targetName) throws IOException {
        // The source is read through the repository using a CryptoFileProvider content Uri built
        // by appending the absolute path, not read directly from disk.
        final Uri fileUri = Uri.parse(CryptoFileProvider.contentUri + sourceFile.getAbsolutePath());
        final InputStream inputStream = fileRepository.openInputStream2(fileUri);
        final BufferedInputStream src = new BufferedInputStream(inputStream);
        final File target = new File(picturesDir, targetName);
        try {
            // If a file with that name already exists, it is overwritten, since FileOutputStream
            // truncates it; two saves for the same addressee in the same second share one name.
            target.createNewFile();
            final OutputStream outputStream = new FileOutputStream(target);
            final BufferedOutputStream dst = new BufferedOutputStream(outputStream);
            try {
                StreamUtils.copy(src, dst);
            } finally {
                // The inner finally closes the output even when the copy fails, and the outer one
                // then closes the input.
                StreamUtils.close(dst);
            }
        } finally {
            StreamUtils.close(src);
        }
        return target;
    }

    private void notifyMediaScanner(final File file) {
        final Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        final Uri fileContentUri = Uri.fromFile(file);
        mediaScannerIntent.setData(fileContentUri);
        context.sendBroadcast(mediaScannerIntent);
    }
}
