/*
 * IntentService that turns a picked media item into a stored outgoing file message and then
 * triggers uploads of everything still unsent. startUpload sends an intent with the media extras.
 * onHandleIntent extracts the original and a thumbnail through the extractor mapped to the MIME
 * type, saves an UPLOADING message through ChatMessageStore, posts it on EventBus and, once it is
 * stored, restarts the service with a bare intent. That bare intent takes the other branch, which
 * fetches the FileTransferManager from ServiceConnection and enqueues all unsent messages on an IO
 * thread. Cancelled extractions and I/O or security failures are posted as sticky UploadResult
 * events.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.avatar.VideoTranscoder;
import com.meltarix.portal.mobilemessenger.library.image.ThumbnailExtractor;
import com.meltarix.portal.mobilemessenger.library.image.VideoThumbnailExtractor;
import com.meltarix.portal.mobilemessenger.library.manager.FileTransferManager;
import com.meltarix.portal.mobilemessenger.library.model.MessageUri;
import com.meltarix.portal.mobilemessenger.library.model.UploadResult;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.schedulers.Schedulers;

/**
 * Uploads files chosen by the user.
 */
public class UploadService extends IntentService {

    /**
     * Intent extra keys shared by startUpload and enqueueFile; both must use the same constants.
     */
    private static final String MEDIA_URI = "MEDIA_URI";
    private static final String MIME_TYPE = "MIME_TYPE";
    private static final String CHAT_NAME = "CHAT_NAME";
    private static final String CHAT_TYPE = "CHAT_TYPE";
    private static final String DELETE_ORIGINAL = "DELETE_ORIGINAL";

    private static final String TAG = "Uploader";

    /**
     * The component fills these fields in onCreate, and nothing assigns them before that.
     */
    @Inject
    public EventBus eventBus;

    @Inject
    public UserPreferences accountProvider;

    @Inject
    public ChatMessageStore chatMessageStore;

    @Inject
    public MediaMimeTypes mediaTypes;

    @Inject
    public ServiceConnection repository;

    @Inject
    public TimeSource clock;

    /**
     * Keyed by MIME type; enqueueFile picks the extractor from this map using the intent's MIME
     * type.
     */
    @Inject
    public Map<String, ThumbnailExtractor> mimeTypeHandlers;

    /**
     * Starts the uploader service for the given URI.
     *
     * @param context a Context object
     * @param mediaUri the given URI
     * @param mimeType MIME type of the content identified by the given URI
     * @param chatName chat name
     * @param chatType chat type
     * @param deleteOriginal should the original file be deleted after upload
     */
    public static void startUpload(Context context, Uri mediaUri, String mimeType,
                                   String chatName, String chatType, boolean deleteOriginal) {
        Intent uploadIntent = new Intent(context, UploadService.class);
        uploadIntent.putExtra(MEDIA_URI, mediaUri);
        uploadIntent.putExtra(MIME_TYPE, mimeType);
        uploadIntent.putExtra(CHAT_NAME, chatName);
        uploadIntent.putExtra(CHAT_TYPE, chatType);
        uploadIntent.putExtra(DELETE_ORIGINAL, deleteOriginal);

        context.startService(uploadIntent);
    }

    public UploadService() {
        // The name labels the IntentService worker thread.
        super("Uploader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Injection must come before any onHandleIntent call, because that method reads the
        // injected fields.
        MessengerLibrary.INSTANCE.getComponent().inject(this);

        // If the process is killed before onHandleIntent returns, the system delivers the pending
        // intent again, so an upload request is not silently dropped.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.hasExtra(MEDIA_URI)) {
            if (enqueueFile(intent)) {
                // Only a stored message triggers the pending-upload pass, and the bare intent is
                // queued behind any intents already waiting.
                startService(new Intent(this, UploadService.class));
            }
        } else {
            Logger2.info(TAG, "Checking for pending files to upload");
            // The work runs asynchronously on an IO scheduler, so onHandleIntent returns before
            // the uploads are enqueued; an exception thrown in uploadPendingFiles reaches
            // onPendingFilesError.
            repository.getService(FileTransferManager.class)
                    .doOnSuccess(UploadService::uploadPendingFiles)
                    .subscribeOn(Schedulers.io())
                    .subscribe(UploadService::onPendingFilesSuccess, UploadService::onPendingFilesError);
        }
    }

    private static void uploadPendingFiles(FileTransferManager fileTransferManager) {
        Logger2.info(TAG, "upload pending files");
        // Every unsent message in the transfer manager's store is enqueued, not just the one
        // stored by the triggering intent.
        List<ChatMessage> chatMessages = fileTransferManager.dataStore.getUnsent();
        Logger2.info(
                "FileTransferManager",
                "Pending file messages to upload: " + chatMessages.size()
        );
        fileTransferManager.enqueueUploads(chatMessages);
    }

    private static void onPendingFilesSuccess(FileTransferManager fileTransferManager) {
        Logger2.info(TAG, "upload pending files success");
    }

    private static void onPendingFilesError(Throwable throwable) {
        Logger2.debug(TAG, "upload pending files error", throwable);
    }

    @SuppressWarnings("squid:S1141")
    private boolean enqueueFile(Intent intent) {
        Uri mediaUri = intent.getParcelableExtra(MEDIA_URI);
        Logger2.info(TAG, "Enqueuing new file: " + mediaUri);

        String mimeType = intent.getStringExtra(MIME_TYPE);
        String chatName = intent.getStringExtra(CHAT_NAME);
        String chatType = intent.getStringExtra(CHAT_TYPE);
        boolean deleteOriginal = intent.getBooleanExtra(DELETE_ORIGINAL, false);

        // stored becomes true only after the message is saved, and the finally block uses it to
        // decide whether to delete the extracted files.
        boolean stored = false;
        List<XFile> files = null;
        try {
            // files are only tracked for clean up once both have been extracted
            List<XFile> extractedFiles = new ArrayList<>();
            ThumbnailExtractor thumbnailExtractor = mimeTypeHandlers.get(mimeType);
            XFile file = thumbnailExtractor.extractOriginal(mediaUri);
            extractedFiles.add(file);
            XFile thumbnailFile = thumbnailExtractor.extractThumbnail(mediaUri);
            extractedFiles.add(thumbnailFile);
            files = extractedFiles;

            ChatMessage message = createFileMessage(files, chatName, mimeType, ChatMessage.ChatType.fromString(chatType));
            // It is set before posting, so the extracted files are kept even if posting the event
            // throws.
            stored = true;
            eventBus.postSticky(new MessageUri(message, mediaUri));

            Logger2.info(TAG, "Stored new file");

            if ("image/gif".equals(mimeType)) {
                logUploadEvent("4");
            } else {
                logUploadEvent("1");
            }

        } catch (VideoTranscoder.CancelledException | VideoThumbnailExtractor.CancelledException e) {
            // Cancellation passes true as UploadResult's first argument, and I/O or security
            // failures pass false. Sticky posting keeps the last result for subscribers that
            // register later.
            eventBus.postSticky(new UploadResult(true, e, mediaUri));
        } catch (GeneralSecurityException | IOException e) {
            Logger2.debug(TAG, "Could not get files to send", e);
            eventBus.postSticky(new UploadResult(false, e, mediaUri));
        } finally {
            // When both files were extracted but no message was saved, their local copies are
            // deleted. If extraction itself failed, files is still null and nothing is deleted
            // here.
            if (files != null && !stored) {
                Logger2.warn(TAG, "Could not store files info for upload, this data is lost now");
                for (XFile file : files) {
                    File localFile = file.getLocalFileIfExists();
                    if (localFile != null) {
                        boolean isDeleted = localFile.delete();
                        Logger2.warn(TAG, "Clean up after failure. Deleted " + localFile.getName() + ": " + isDeleted);
                    }
                }
            }

            // The original is deleted whenever requested, whether or not the message was stored.
            if (deleteOriginal) {
                MessengerUtils.deleteFile(mediaUri);
            }
        }
        return stored;
    }

    /**
     * Sends a fixed message-sent analytics event with the given label as its value attribute.
     */
    private static void logUploadEvent(String label) {
        Analytics.trackEventWithAttributes(
                "event",
                "message",
                "label", "sent",
                "value", label
        );
    }

    /**
     * Gives every file a fresh id, then saves a new UPLOADING message. USER chats use
     * saveMessageTo and GROUP chats use saveMessageToGroup. Any other type throws
     * IllegalArgumentException, which enqueueFile does not catch, so its finally block deletes the
     * extracted files.
     */
    private ChatMessage createFileMessage(List<XFile> files, String chatName, String mimeType, ChatMessage.ChatType chatType) {
        // Ids are assigned before the message is built, so the saved message carries them.
        for (XFile file : files) {
            file.setFileId(StringUtils.generateId());
        }
        String messageId = StringUtils.generateId();
        ChatMessage chatMessage = new ChatMessage(
                messageId,
                accountProvider.getLabel(),
                chatName,
                "FILE_MESSAGE_BODY",
                ChatMessage.State.UPLOADING,
                ChatMessage.Type.FILE,
                chatType
        );

        // The timestamp comes from the injected TimeSource, and the media category is derived from
        // the same MIME type that picked the extractor.
        chatMessage.setTime(clock.getCurrentTimeMillis());
        chatMessage.setFileMediaType(MediaMimeTypes.fileMediaTypeOf(mimeType));
        chatMessage.setMimeType(mimeType);
        chatMessage.setFiles(files);

        if (ChatMessage.ChatType.USER == chatType) {
            chatMessageStore.saveMessageTo(chatName, chatMessage);
        } else if (ChatMessage.ChatType.GROUP == chatType) {
            chatMessageStore.saveMessageToGroup(chatName, chatMessage);
        } else {
            throw new IllegalArgumentException("Unexpected chat type " + chatType);
        }
        return chatMessage;
    }
}
