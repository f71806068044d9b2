/*
 * Moves message attachments to and from the chat service. Downloads are keyed by message id in
 * uploadingIds, so one message never has two downloads running; each fetches a download url,
 * downloads with the key block manager and saves the file. Queued uploads are saved as
 * IN_PROGRESS, then either only the file message is sent through MessageSender when files are
 * already stored, or the full upload runs on the file executor. Failures on any upload path save
 * the message as RETRY through the callback from createUploadCallback.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import com.meltarix.portal.android.lib.util.Optional;
import com.meltarix.portal.mobilemessenger.FileExchangeUseCase;
import com.meltarix.portal.mobilemessenger.SuccessErrorCallback;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;
import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.GatewayException;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.sending.MessageSender;
import com.meltarix.portal.mobilemessenger.library.avatar.FileLookup;
import com.meltarix.portal.mobilemessenger.library.service.ConnectionHelper;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.inject.Named;

import rx.Completable;
import rx.Notification;
import rx.Single;
import rx.SingleEmitter;
import rx.exceptions.Exceptions;
import rx.functions.Action0;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.MultipleAssignmentSubscription;

/**
 * Manages uploading and downloading of message files via the {@link ChatService}.
 */
public class FileTransferManager {

    private static final String TAG = "FileTransferManager";

    private final FileExchangeUseCase appComponent;

    @Named("FileThreadExecutor")
    private final ExecutorService filesExecutor;

    private final ChatService connectionToken;

    /**
     * Holds each send started by handleCompletion until it terminates.
     */
    private final CompositeSubscription subscriptions;
    private final ConnectionHelper serviceHelper;

    public final ChatMessageStore dataStore;

    /**
     * Ids of messages with a download running; a second request for the same id meanwhile gets an
     * empty result.
     */
    public final Set<Long> uploadingIds = new HashSet<>();

    public FileTransferManager(@Named("FileThreadExecutor") final ExecutorService filesExecutor,
                               final ChatMessageStore dataStore, final FileExchangeUseCase appComponent, final ConnectionHelper serviceHelper,
                               final ChatService connectionToken) {
        this.filesExecutor = filesExecutor;
        this.dataStore = dataStore;
        this.appComponent = appComponent;
        this.serviceHelper = serviceHelper;
        this.connectionToken = connectionToken;
        subscriptions = new CompositeSubscription();
    }

    public final Single<Optional<XFile>> downloadFiles(final ChatMessage chatMessage) {
        final long messageId = chatMessage.getId();
        if (!uploadingIds.contains(messageId)) {
            uploadingIds.add(messageId);
            Logger2.debug2(TAG, "Adding " + messageId);
            final XFile file;
            try {
                file = FileLookup.findFile(chatMessage, XFile.FileType.ORIGINAL);
            } catch (IOException e) {
                Logger2.debug2(TAG, "Removing " + messageId);
                uploadingIds.remove(messageId);
                throw Exceptions.propagate(e);
            }
            // doOnEach fires on success and on error alike, so the id is freed whichever way the
            // download ends.
            return downloadFile(chatMessage.getFrom(), file).map(Optional::of).doOnEach(notification -> onDownloadDone(messageId, notification));
        } else {
            return Single.just(new Optional<>());
        }
    }

    private void onDownloadDone(final long messageId, final Notification<?> objectNotification) {
        uploadingIds.remove(messageId);
        Logger2.debug2(TAG, "Removing " + messageId);
    }

    public final void enqueueUploads(final Iterable<ChatMessage> messages) {
        for (final ChatMessage message : messages) {
            // Messages are checked one by one, so when a later one lacks an id or recipient,
            // earlier ones are already saved and queued.
            if (message.getId() == null) {
                throw new IllegalArgumentException("ChatMessage has no ID");
            }
            if (message.getTo() == null) {
                throw new IllegalArgumentException("ChatMessage has no recipient");
            }
            message.setState(ChatMessage.State.IN_PROGRESS);
            dataStore.updateMessage(message);

            // With reconnectOnFailure true, a failure also calls serviceHelper.markConnected;
            // success runs noop.
            final SuccessErrorCallback<List<XFile>, Throwable> callback =
                    createUploadCallback(message, true, FileTransferManager::noop);

            Logger2.debug2(TAG, "Adding message to upload queue: " + message.getId());

            // files have been uploaded
            if (message.filesUploaded()) {
                Logger2.debug2(TAG, "Files already uploaded for " + message.getId());
                // Only the file message is sent here, reusing the files already stored on the
                // message.
                final MessageSender sender = connectionToken.getService(MessageSender.class);

                if (message.getChatType() == ChatMessage.ChatType.GROUP) {
                    handleCompletion(message, callback, sender.sendGroupFileMessage(message.getTo(), message));
                    continue;
                }

                if (message.getChatType() == ChatMessage.ChatType.USER) {
                    handleCompletion(message, callback, sender.sendPrivateFileMessage(message.getTo(), message));
                    continue;
                }

                // Reached for a chat type other than GROUP or USER, after the message was already
                // saved as IN_PROGRESS.
                throw new IllegalArgumentException("Unknown message ChatType: " + message.getChatType());
            } else {
                // files still need to be uploaded

                Logger2.debug2(TAG, "Posting upload to filesExecutorService: " + message.getId());
                // The upload and its callback run on the file executor's thread, not the caller's.
                filesExecutor.submit(() -> sendMessage(message, callback));
            }
        }
    }

    private void sendMessage(final ChatMessage message, final SuccessErrorCallback callback) {
        appComponent.upload(connectionToken, message, callback);
    }

    /**
     * The send runs on the io scheduler. Its subscription is kept in subscriptions until it
     * terminates, and the outcome reaches only the callback.
     */
    private void handleCompletion(final ChatMessage message, final SuccessErrorCallback<List<XFile>, Throwable> callback, final Completable future) {
        // Adding to the composite before subscribing means the removal in doAfterTerminate always
        // finds the entry, even if the send ends at once.
        final MultipleAssignmentSubscription subscription = new MultipleAssignmentSubscription();
        subscriptions.add(subscription);
        subscription.set(future
                .subscribeOn(Schedulers.io())
                .doAfterTerminate(() -> subscriptions.remove(subscription))
                .subscribe(
                        () -> notifySuccess(callback, message),
                        e -> notifyFailure(message, callback, e)));
    }

    private static void notifySuccess(final SuccessErrorCallback callback, final ChatMessage message) {
        // The callbacks built by createUploadCallback ignore this list and just run their action.
        callback.onSuccess(message.getFiles());
    }

    private static void notifyFailure(final ChatMessage message, final SuccessErrorCallback callback, final Throwable e) {
        Logger2.warn(TAG, "Error sending file message: " + message, e);
        callback.onError(e);
    }

    public final Completable uploadAsync(final ChatMessage message, final Action0 callback) {
        // resendMessage runs only on subscription; completion means it returned, while the upload
        // result goes to the callback, which runs the given action only on success.
        return Completable.fromAction(() -> resendMessage(message, callback));
    }

    private void resendMessage(final ChatMessage message, final Action0 callback) {

        final SuccessErrorCallback<List<XFile>, Throwable> uploadCallback = createUploadCallback(message, false, callback);

        if (connectionToken != null) {

            // Only messages without an archive id and with a chat id get recipient and chat type
            // filled in before the upload.
            if (message.getArchiveId() == null) {
                Logger2.debug2(TAG, "Resending file message: " + message.getId());
                if (message.getChatId() != null) {
                    dataStore.fillRecipientAndChatType(message);
                }
            }

            appComponent.upload(connectionToken, message, uploadCallback);

        } else {
            // With no connection the message is saved as RETRY at once, and no reconnect is asked
            // for.
            uploadCallback.onError(new GatewayException("connectionToken was null"));
        }
    }

    private SuccessErrorCallback<List<XFile>, Throwable> createUploadCallback(final ChatMessage message, final boolean reconnectOnFailure,
                                                                              final Action0 callback) {
        return new SuccessErrorCallback<List<XFile>, Throwable>() {
            @Override
            public final void onSuccess(final List<XFile> attachment) {
                Logger2.debug2(TAG, "File uploaded successfully: " + message.getId());
                callback.call();
            }

            @Override
            public final void onError(final Throwable throwable) {
                message.setState(ChatMessage.State.RETRY);
                dataStore.updateMessage(message);
                if (reconnectOnFailure) {
                    serviceHelper.markConnected();
                }
                Logger2.warn(TAG, "Sending file failed", throwable);
            }
        };
    }

    public final Single<XFile> downloadFile(final String contactId, final XFile file) {
        // fromEmitter calls performDownload on every subscription, so each subscriber starts its
        // own download.
        return Single.fromEmitter(single -> performDownload(file, contactId, single));
    }

    private void performDownload(final XFile file, final String contactIdentifier, final SingleEmitter single) {
        Logger2.debug2(TAG, "Downloading file " + file.getStoreId() + " / " + file.getFileId() + " " + file.getType().name() + " " + file.getMimeType());
        try {
            final KeyblockManager keyblockManager = FileExchangeUseCase.getKeyblockProvider(connectionToken);
            // Fail if we have no url, so no point in trying to download it.
            final XFile attachment = connectionToken.uploadFile(file, contactIdentifier);
            if (attachment.getDownloadUrl() == null) {
                throw new IOException("Could not get download url for : " + attachment.toString());
            }
            // The download uses the file passed in; the attachment above serves only to check that
            // a download url exists.
            final XFile downloaded = appComponent.fileUploader.download2(keyblockManager, file);
            downloaded.setDateStored(System.currentTimeMillis());
            appComponent.fileStore.saveFile(downloaded);
            single.onSuccess(downloaded);
        } catch (IOException e) {
            // The missing-url case also lands here, since it throws an IOException inside the same
            // try.
            single.onError(e);
        }
    }

    /**
     * Success action for queued uploads, which need nothing beyond the log line.
     */
    private static void noop() {
    }
}
