package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.ChatRepository;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.FileLookup;
import com.meltarix.portal.mobilemessenger.library.crypto.CryptoBase;
import com.meltarix.portal.mobilemessenger.library.crypto.EncryptedFileProvider;
import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstaller;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import javax.inject.Inject;

import fi.iki.elonen.NanoHTTPD;

/**
 * Video display activity.
 *
 * @see DecryptThread
 */
public class VideoActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, View.OnClickListener {

    /**
     * Video player.
     */

    private VideoView videoView;

    /**
     * Media controls.
     */

    private MediaController mediaController;

    /**
     * Video file.
     */

    private XFile videoFile;

    private Button decryptButton;

    /**
     * Temporary video file.
     *
     * @see #deleteTempFile
     */

    private File tempFile;

    /**
     * Decryption thread.
     *
     * @see DecryptThread
     */

    private DecryptThread decryptThread;

    /**
     * Cache manager.
     *
     * @see #onCreate
     */
    @Inject
    public CacheManager fileStorage;
    /**
     * File cipher.
     *
     * @see #onCreate
     */
    @Inject
    public CryptoHelper fileCipher;
    /**
     * Chat message queries.
     *
     * @see #onCreate
     */
    @Inject
    public ChatRepository<androidx.loader.content.CursorLoader, Cursor> messageQuery;
    /**
     * Set once playback was retried via a content URI instead of a file path.
     */

    private boolean retried;

    private volatile boolean destroyed;

    private CryptoBase connection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MessengerLibrary.INSTANCE.getComponent().inject(this);

        tempFile = new File(fileStorage.getTempDirectory(), "play.temp");
        deleteTempFile();

        long messageId = getIntent().getLongExtra("msgId", -1);
        ChatMessage chatMessage = messageQuery.findMessage(messageId);
        if (chatMessage == null) {
            showErrorAndFinish(AppResources.StringRes.msg_chat_error_displaying_video);
            return;
        }
        try {
            final XFile original = FileLookup.findFile(chatMessage, XFile.FileType.ORIGINAL);
            if (original != null) {
                setContentView(AppResources.Layout2.activity_video);
                this.videoFile = XFile.findFileWithType(chatMessage.getFiles(), XFile.FileType.ORIGINAL);
                videoView = findViewById(AppResources.Id.video);
                videoView.setOnPreparedListener(this);
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);

                final long fileSize = this.videoFile.getTotalSizeDecrypted() == null
                        ? -1 : this.videoFile.getTotalSizeDecrypted();

                Logger2.debug2("Video", "Playing video with size " + String.valueOf(fileSize));

                final StatFs statFs = new StatFs(fileStorage.getTempDirectory().getAbsolutePath());
                if (statFs.getFreeBytes() < fileSize) {
                    showErrorAndFinish(AppResources.StringRes.msg_chat_error_decoding_video);
                } else {
                    decryptThread = new DecryptThread();
                    decryptThread.start();

                    decryptButton = findViewById(AppResources.Id.buttonDecrypt);
                    decryptButton.setVisibility(View.GONE);
                    decryptButton.setOnClickListener(this);

                    mediaController = new MediaController(this);
                    mediaController.setMediaPlayer(videoView);
                    videoView.setMediaController(mediaController);
                }
            } else {
                showErrorAndFinish(AppResources.StringRes.msg_chat_error_displaying_video);
            }

        } catch (IOException e) {
            Logger2.error("Video", "Could not prepare video", e);
            showErrorAndFinish(AppResources.StringRes.msg_chat_error_displaying_video);
        }

        if (savedInstanceState == null) {
            PinLockInstaller.install(MessengerLibrary.INSTANCE.getComponent(), this.getSupportFragmentManager());
        }
    }

    /**
     * Deletes the temporary video file.
     *
     * @see #onCreate
     * @see #onDestroy
     */

    private void deleteTempFile() {
        if (tempFile.exists()) {
            boolean isDeleted = tempFile.delete();
            Logger2.debug2("Video", "File deleted: " + isDeleted);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackPageView("mediafullscreen");
    }

    private void showErrorAndFinish(int errorStringId) {
        Toast.makeText(this, errorStringId, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        if (decryptThread != null) {
            decryptThread.interrupt();
        }
        deleteTempFile();
        if (connection != null) {
            NanoHTTPD server = connection;
            try {
                server.stop();
            } catch (Exception e) {
                Logger2.error("Video", "Could not stop all connections", e);
            }
        }
        if (videoView != null) {
            videoView.setOnPreparedListener(null);
            videoView.setOnCompletionListener(null);
            videoView.setOnErrorListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Logger2.debug2("Video", "Video prepared: " + mediaPlayer.getVideoWidth() + "x" + mediaPlayer.getVideoHeight());
        Logger2.debug2("Video", "Video length: " + formatTime(mediaPlayer.getDuration()));
        Logger2.debug2("Video", "Video buffer: " + videoView.getBufferPercentage() + "%");
        MediaPlayer.TrackInfo[] trackInfos = mediaPlayer.getTrackInfo();
        if (trackInfos != null) {
            for (MediaPlayer.TrackInfo trackInfo : trackInfos) {
                Logger2.debug2("Video", "Video track " + trackInfo);
            }
        }
        findViewById(AppResources.Id.progressBar).setVisibility(View.GONE);
        videoView.start();
    }

    /**
     * Formats a time code to a string.
     *
     * @param ms time passed (in milliseconds)
     * @return string ("m:ss" format)
     */

    private static String formatTime(int ms) {
        final int sec = ms / 1000;
        final int min = sec / 60;
        final int secs = sec % 60;
        final String secsStr = secs < 10 ? (":0" + secs) : (":" + secs);
        return min + secsStr;
    }

    @Override
    public void onClick(View v) {
        if (v == decryptButton) {
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
            File output = new File(Environment.getExternalStorageDirectory(), timeStamp);
            output = new File(output.getParent(), output.getName() + "_video");
            try {
                fileCipher.decryptFile(videoFile.getLocalFileIfExists(), output);
                Toast.makeText(getApplicationContext(), output.getAbsolutePath(), Toast.LENGTH_LONG).show();
            } catch (GeneralSecurityException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decryption thread.
     *
     * @see #onCreate
     * @see #showDecryptedVideo
     * @see #onDestroy
     */

    final class DecryptThread extends Thread {

        /**
         * Occurred error.
         *
         * @see #showDecryptedVideo
         */

        Exception decryptError;

        /**
         * Decrypts the video into the temporary file.
         *
         * @see #onCreate
         */

        @Override
        public final void run() {
            final String tag = "Video";
            Logger2.debug2(tag, "Starting decrypter thread...");
            final long t = System.currentTimeMillis();
            try {
                fileCipher.decryptFile(videoFile.getLocalFileIfExists(), tempFile);
                final long delta = System.currentTimeMillis() - t;
                Logger2.debug2(tag, "Decrypted " + (tempFile.length() / 1024) + " KByte file in " + delta + " ms");
            } catch (GeneralSecurityException | IOException e) {
                decryptError = e;
                Logger2.warn(tag, "Could not decrypt video", e);
            }
            if (!destroyed) {
                final DecryptThread thread = this;
                runOnUiThread(() -> thread.showDecryptedVideo());
            }
        }

        /**
         * Shows a decrypted video.
         *
         * @see #run
         */

        private void showDecryptedVideo() {
            if (!destroyed) {
                if (decryptError == null) {
                    videoView.setVideoPath(tempFile.getAbsolutePath());
                } else {
                    showErrorAndFinish(AppResources.StringRes.msg_chat_error_displaying_video);
                }
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (!isFinishing()) {
            try {
                videoView.seekTo(0);
                mediaController.show(0);
            } catch (IllegalStateException e) {
                Logger2.warn("Video", "Couldn't reset video position", e);
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        Logger2.debug2("Video", "Media player error " + i + ", " + i1);
        if (!retried && i == MediaPlayer.MEDIA_ERROR_UNKNOWN && i1 == MediaPlayer.MEDIA_ERROR_SYSTEM) {
            retried = true;
            // we try again the other way
            Uri contentUri = EncryptedFileProvider.getContentUri(getApplication(), tempFile);
            videoView.setVideoURI(contentUri);
            Logger2.debug2("Video", "Trying again via content provider: " + contentUri);
            return true;
        }
        return false;
    }
}
