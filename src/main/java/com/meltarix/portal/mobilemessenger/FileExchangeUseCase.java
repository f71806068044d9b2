/*
 * Uploads a chat message's media files and then sends the file message through the chat service.
 * upload checks the MIME type and, if any file lacks an upload URL, blocks on the chat service for
 * URLs before continuing with uploadFiles. uploadFiles picks one keyblock for the message, either
 * reused from already-uploaded files or created for the chat type, and starts an upload for each
 * file not yet uploaded. When the collected list reaches the file count, sendFiles sends a private
 * or group file message and sendAndNotify reports the outcome to the caller's callback. Encrypted
 * temporary files are deleted after the send succeeds or fails, and each file state change is
 * written through fileStore.
 */
package com.meltarix.portal.mobilemessenger;

import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.Keyblock;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.GatewayException;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeCallback;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeError;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeProvider;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeSuccess;
import com.meltarix.portal.mobilemessenger.gateway.room.RoomManager;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.sending.MessageSender;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;
import com.meltarix.portal.mobilemessenger.util.StringUtils;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import rx.Completable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Uploads the files of a message and sends the file message.
 **/
public final class FileExchangeUseCase {
    private static final String LOG_TAG = "FileExchangeUseCase";
    /**
     * Timeout in seconds for waiting on the upload URLs.
     */
    private static long uploadTimeoutSeconds = 60;

    /**
     * Receives file state changes: returned upload URLs and stored dates, reset upload state, and
     * cleared encrypted file paths.
     */
    public final ChatMessageStore fileStore;

    private final ChatGateway chatGateway;

    /**
     * Performs the per-file encrypted upload through upload2, with results arriving on a
     * FileExchangeCallback.
     */
    public final FileExchangeProvider fileUploader;

    private final MediaMimeTypes mediaTypeValidator;

    public FileExchangeUseCase(final ChatMessageStore pFileStore,
                               final ChatGateway pChatGateway,
                               final FileExchangeProvider pFileUploader,
                               final MediaMimeTypes pMediaTypeValidator) {
        fileStore = pFileStore;
        chatGateway = pChatGateway;
        fileUploader = pFileUploader;
        mediaTypeValidator = pMediaTypeValidator;
    }

    /**
     * Uploads the files associated with the message.
     * Note that files that already have a reference id and a store id are not re-uploaded.
     *
     * @param pChatService handler for the active chat service
     * @param pMessage the message to send
     * @param pCallback will be called upon success or failure
     */
    public final void upload(@Nonnull final ChatService pChatService,
                             @Nonnull final ChatMessage pMessage,
                             @Nonnull final SuccessErrorCallback<List<XFile>, Throwable> pCallback) {
        try {
            Logger2.debug2(LOG_TAG, "Requested upload for " + pMessage.getMimeType() +
                    " message with id: " + pMessage.getMessageId());
            if (pMessage.getThumbnailFile() != null && pMessage.getOriginalFile() != null) {
                Logger2.debug2(LOG_TAG, "files a:" + pMessage.getThumbnailFile().getId() +
                        " and b: " + pMessage.getOriginalFile().getId());
            }

            // A null or unsupported MIME type throws here, and the catch below turns it into
            // pCallback.onError, so the caller learns of it through the callback instead of an
            // exception.
            String mimeType = pMessage.getMimeType();
            if (mimeType == null || !MediaMimeTypes.isSupportedMedia(mimeType)) {
                throw new IllegalArgumentException("Message with id " + pMessage.getMessageId() +
                        " has illegal media type: " + mimeType);
            }

            // One file with a null or empty upload URL sends the whole file list through the URL
            // request; otherwise uploads start directly.
            if (hasFilesWithoutUploadUrl(pMessage)) {
                requestUploadUrls(pChatService, pMessage, pCallback);
            } else {
                uploadFiles(pChatService, pMessage, pCallback);
            }
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "Unexpected error while uploading files", e);
            pCallback.onError(e);
        }
    }

    /**
     * Returns true if the pMessage contains at least one file without an uploadUrl; false
     * otherwise.
     *
     * @param pMessage A message which may contain files without uploadUrls.
     * @return true if the pMessage contains at least one file without an uploadUrl; false
     * otherwise.
     */
    private static boolean hasFilesWithoutUploadUrl(ChatMessage pMessage) {
        // Returns at the first file whose URL is null or empty; an empty file list yields false.
        for (XFile file : pMessage.getFiles()) {
            if (file.getUploadUrl() == null || file.getUploadUrl().length() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the asynchronous pChatService.uploadFiles call into a blocking wait of up to
     * uploadTimeoutSeconds, then either reports the error or stores the returned files and
     * continues with uploadFiles on the calling thread.
     */
    private void requestUploadUrls(@Nonnull final ChatService pChatService,
                                   @Nonnull final ChatMessage pMessage,
                                   @Nonnull final SuccessErrorCallback<List<XFile>,
                                           Throwable> pCallback) {
        try {
            // One-element arrays let the anonymous callback hand its result or error to the
            // waiting thread once the latch opens.
            final List<XFile>[] result = new List[]{null};
            final Throwable[] error = new Throwable[]{null};
            final CountDownLatch latch = new CountDownLatch(1);
            pChatService.uploadFiles(pMessage.getFiles(), pMessage.getFrom(),
                new SuccessErrorCallback<List<XFile>, Throwable>() {
                    @Override
                    public void onSuccess(List<XFile> st) {
                        result[0] = st;
                        latch.countDown();
                    }

                    @Override
                    public void onError(Throwable t) {
                        error[0] = t;
                        latch.countDown();
                    }
                });
            try {
                // The boolean result of await is not checked; a timeout leaves both result[0] and
                // error[0] null, which falls through to the timeout error at the end.
                latch.await(uploadTimeoutSeconds, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                pCallback.onError(e);
                Logger2.warn(LOG_TAG, "Waiting for upload URI interrupted", e);
                // Restores the interrupt flag that the InterruptedException cleared, so code
                // further up the stack still sees it.
                Thread.currentThread().interrupt();
                return;
            }
            List<XFile> fileList = result[0];
            // An error is reported even when a list was also set, so it takes precedence.
            if (error[0] != null) {
                Logger2.debug2(LOG_TAG, "Got error: " + error[0].getMessage() + " files");
                pCallback.onError(error[0]);
                return;
            }
            if (fileList != null) {
                // One timestamp is shared by all returned files; for example, three files all get
                // the same dateStored.
                long dateStored = System.currentTimeMillis();
                for (XFile file : fileList) {
                    file.setDateStored(dateStored);
                }
                // The returned list replaces the message's files and is persisted before any
                // upload starts, so the URLs are kept even if the upload then fails.
                pMessage.setFiles(fileList);
                fileStore.updateFiles(fileList);
                Logger2.debug2(LOG_TAG, "Got Upload URLs for " + fileList.size() + " files");
                uploadFiles(pChatService, pMessage, pCallback);
                return;
            }
            Logger2.debug2(LOG_TAG, "Got no upload URLs before timeout");
            pCallback.onError(new GatewayException("Passed timeout of getUploadUrlsForFiles"));
        } catch (Exception e) {
            pCallback.onError(e);
            Logger2.error(LOG_TAG, "File upload failed", e);
        }
    }

    private void uploadFiles(final ChatService pChatService, final ChatMessage pMessage,
                             final SuccessErrorCallback<List<XFile>, Throwable> pCallback) {
        final List<XFile> uploadedFiles = new ArrayList<>();
        final List<XFile> files = pMessage.getFiles();
        Chat chat;
        // Prefers the chat id and falls back to looking up the chat by the recipient.
        if(pMessage.getChatId()!=null){
            chat = chatGateway.getChatById(pMessage.getChatId().longValue());
        }else {
            chat = this.chatGateway.findChat(pMessage.getTo());
        }
        if (chat == null) {
            // This throws out of uploadFiles; both upload and requestUploadUrls call it inside a
            // try block whose catch turns it into pCallback.onError.
            throw new RuntimeException("Chat unavailable: " + pMessage.getTo());
        }
        // the chat name is the JID the keyblock is created for
        String roomJid = chat.getName();
        if (!StringUtils.isJid(roomJid)) {
            throw new IllegalStateException("Invalid JID: " + roomJid);
        }
        // "USER" or "GROUP" selects the keyblock kind here and the send method in sendFiles; any
        // other value fails.
        final String typeRep = chat.getType();

        // get Keyblock
        final KeyblockManager kbProvider = getKeyblockProvider(pChatService);
        // Reusing the keyblock of already-uploaded files keeps the message's files under one
        // keyblock; restoreKeyblock also resets the files whose keyblock cannot be reused, so the
        // loop below uploads them again.
        final Keyblock sharedKeyblock = restoreKeyblock(files, kbProvider);
        final Keyblock keyblock;
        if (sharedKeyblock != null) {
            keyblock = sharedKeyblock;
        } else {
            try {
                if ("USER".equals(typeRep)) {
                    keyblock = kbProvider.getKeyblockForSingleReceiver(roomJid);
                } else if ("GROUP".equals(typeRep)) {
                    // For group chats the keyblock is created for the room members that
                    // RoomManager reports for the chat name.
                    keyblock = kbProvider.getKeyblockForReceivers(roomJid,
                            pChatService.getService(RoomManager.class).getMembers(chat.getName()));
                } else {
                    throw new RuntimeException("Unexpected type: " + typeRep);
                }
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                pCallback.onError(e);
                return;
            }
        }

        // Lets only the first failing upload call pCallback.onError, even when several files fail.
        final AtomicBoolean finished = new AtomicBoolean(false);

        for (final XFile file : files) {
            // Files with both a reference id and a store id count as uploaded without a new
            // upload; if every file is like this, sendFiles runs synchronously inside this loop.
            if (file.getReferenceId() != null && file.getStoreId() != null) {
                Logger2.debug2(LOG_TAG, "File already uploaded: " + file.getId() + " with KB " +
                        StringUtils.toLogString(file.getKeyblockId()));
                uploadedFiles.add(file);
                // sendFiles fires when the list size reaches files.size(); for example, with two
                // files the second addition triggers it, whether that file was skipped or
                // uploaded.
                if (uploadedFiles.size() == files.size()) {
                    sendFiles(pChatService, pMessage, pCallback, uploadedFiles, typeRep);
                }
                continue;
            }

            Logger2.debug2(LOG_TAG, "Starting upload of file " + file.getId() + " with KB " +
                    StringUtils.toLogString(keyblock.getKeyblockId()));
            FileExchangeCallback<XFile> callback = new FileExchangeCallback<XFile>() {
                @Override
                public void onSuccess(FileExchangeSuccess<XFile> s) {
                    XFile uploadedFile = s.file;
                    Logger2.debug2(LOG_TAG, "Uploaded file " + uploadedFile.getId() + " with KB " +
                            StringUtils.toLogString(keyblock.getKeyblockId()));
                    // A differing keyblock id on the returned file is only logged; the next line
                    // overwrites it with the keyblock used for this upload.
                    if (uploadedFile.getKeyblockId() != null &&
                            !Arrays.equals(keyblock.getKeyblockId(), uploadedFile.getKeyblockId())) {
                        Logger2.error(LOG_TAG, "File " + uploadedFile.getId() +
                                " has KB " + StringUtils.toLogString(uploadedFile.getKeyblockId()) +
                                " after uploading it with KB " +
                                StringUtils.toLogString(keyblock.getKeyblockId()));
                    }
                    uploadedFile.setKeyblockId(keyblock.getKeyblockId());
                    uploadedFiles.add(uploadedFile);
                    if (uploadedFiles.size() == files.size()) {
                        sendFiles(pChatService, pMessage, pCallback, uploadedFiles, typeRep);
                    }
                }

                @Override
                public void onError(FileExchangeError error) {
                    Logger2.debug2(LOG_TAG, "Upload failed for file " + file.getId());
                    // An expired URL is cleared and saved, so the next call to upload goes through
                    // requestUploadUrls for a fresh URL.
                    if (error.kind == FileExchangeError.ErrorKind.EXPIRED_URL) {
                        file.setUploadUrl(null);
                        fileStore.updateFile(file);
                    }
                    if (finished.compareAndSet(false, true)) {
                        pCallback.onError(error.cause);
                    }
                }
            };
            // A false return from upload2 ends the loop, so later files are not started.
            if (!fileUploader.upload2(kbProvider, keyblock, file, callback)) {
                Logger2.debug2(LOG_TAG, "File upload: " + file.getId() + " failed.");
                break;
            }
            Logger2.debug2(LOG_TAG, "File upload: " + file.getId() + " succeeded.");
        }
    }

    /**
     * Looks only at already-uploaded files and returns the first keyblock that was sent to the
     * peer and has both a key and a MAC, or null if there is none. Files with no keyblock id, with
     * a keyblock that fails to load or is invalid, or with a keyblock differing from the chosen
     * one are reset so that they are uploaded again.
     */
    private Keyblock restoreKeyblock(List<XFile> pFiles, KeyblockManager pKeyblockManager) {
        Keyblock keyblock = null;
        for (XFile file : pFiles) {
            if (file.getReferenceId() != null && file.getStoreId() != null) {
                if (file.getKeyblockId() == null ) {
                    resetUploadState(file);
                    Logger2.warn(LOG_TAG, "Illegal state: File uploaded but no KB: " + file.getId());
                    continue;
                }
                try {
                    Keyblock fromFile = pKeyblockManager.getKeyblock(file.getKeyblockId());
                    if (keyblock != null) {
                        // Reached only after a keyblock has been chosen; files whose keyblock id
                        // matches it stay marked as uploaded.
                        if (Arrays.equals(keyblock.getKeyblockId(), fromFile.getKeyblockId())) {
                            Logger2.debug2(LOG_TAG, "File's KB matched previous one");
                            continue;
                        }
                        // conflict: a part of the message has been sent using a
                        // different keyblock than the other; reset & retry
                        Logger2.warn(LOG_TAG, "File's KB did not match previous one: " +
                                file.getId());
                        resetUploadState(file);
                        continue;
                    }
                    // This validity check applies only to the first keyblock loaded; later files
                    // are compared by keyblock id alone.
                    if (!Boolean.TRUE.equals(fromFile.getSentToPeer()) || fromFile.getKey() == null
                            || fromFile.getMac() == null) {
                        // invalid key; reset & retry
                        resetUploadState(file);
                        Logger2.warn(LOG_TAG, "File's KB is invalid: " + file.getId() + " / " +
                                fromFile.getId());
                        continue;
                    }
                    // this might be a valid keyblock
                    Logger2.debug2(LOG_TAG, "Found a valid existing KB for file " + file.getId());
                    keyblock = fromFile;
                } catch (IOException e) {
                    // could not retrieve the keyblock; reset & retry
                    Logger2.warn(LOG_TAG, "Could not restore KB from file " + file.getId(), e);
                    resetUploadState(file);
                }
            }
        }
        return keyblock;
    }

    /**
     * Clearing the reference and store ids makes uploadFiles treat the file as not uploaded; the
     * encrypted temporary file is deleted if a path is set, and the change is persisted.
     */
    private void resetUploadState(XFile pFile) {
        pFile.setReferenceId(null);
        pFile.setStoreId(null);
        if (pFile.getEncryptedUploadFile() != null) {
            File encryptedFile = new File(pFile.getEncryptedUploadFile());
            encryptedFile.delete();
        }
        pFile.clearEncryptedUploadData();
        fileStore.updateFile(pFile);
        Logger2.debug2(LOG_TAG, "File was reset: " + pFile.getId());
    }

    public static KeyblockManager getKeyblockProvider(ChatService chatService) {
        return chatService.getService(KeyblockManager.class);
    }

    /**
     * Runs once every file is uploaded or skipped; localFiles replaces the message's file list
     * before the message is sent.
     */
    final void sendFiles(final ChatService pChatService,
                         final ChatMessage pMessage,
                         final SuccessErrorCallback<List<XFile>, Throwable> pCallback,
                         final List<XFile> localFiles,
                         final String pType) {

        MessageSender sender = pChatService.getService(MessageSender.class);
        if ("USER".equals(pType)) {
            pMessage.setFiles(localFiles);

            Completable completable = sender.sendPrivateFileMessage(pMessage.getTo(), pMessage);
            sendAndNotify(pMessage, pCallback, completable, localFiles);
        } else if ("GROUP".equals(pType)) {
            pMessage.setFiles(localFiles);
            Completable completable = sender.sendGroupFileMessage(pMessage.getTo(), pMessage);
            sendAndNotify(pMessage, pCallback, completable, localFiles);

            sender.sendGroupFileMessage(pMessage.getTo(), pMessage);
        } else {
            // Any other chat type gets its encrypted files deleted and an IllegalArgumentException
            // delivered through the callback.
            Logger2.warn(LOG_TAG, "unexpected message.getChatType(): " + pMessage.getChatType());
            deleteEncryptedFiles(localFiles);
            pCallback.onError(new IllegalArgumentException(
                    "Unexpected message chat type" + pMessage.getChatType()));
        }
    }

    /**
     * Subscribes the send on the RxJava io scheduler, so the callback runs on an io thread; both
     * outcomes delete the encrypted temporary files first, and success reports the message's
     * current files.
     */
    private void sendAndNotify(final ChatMessage pMessage,
                               final SuccessErrorCallback<List<XFile>, Throwable> pCallback,
                               final Completable pSendMsgResult,
                               final List<XFile> pLocalFiles) {
        pSendMsgResult.subscribeOn(Schedulers.io()).subscribe(new Action0() {
            @Override
            public void call() {
                deleteEncryptedFiles(pLocalFiles);
                Logger2.debug2(LOG_TAG, "Successfully sent " + pMessage);

                pCallback.onSuccess(pMessage.getFiles());
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable pThrowable) {
                deleteEncryptedFiles(pLocalFiles);
                Logger2.debug2(LOG_TAG, "Error sending " + pMessage);
                pCallback.onError(pThrowable);
            }
        });
    }

    /**
     * Deletes the encrypted upload files of the given files from the file system and clears
     * their references.
     *
     * @param pFiles the files whose encrypted upload files will be deleted
     */
    final void deleteEncryptedFiles(List<XFile> pFiles) {
        for (XFile file : pFiles) {
            // Skips null entries and null or empty paths; for example, a file whose path is "" is
            // left unchanged and not persisted.
            if (file != null && file.getEncryptedUploadFile() != null &&
                    file.getEncryptedUploadFile().length() > 0) {
                java.io.File originalFile = new java.io.File(file.getEncryptedUploadFile());

                originalFile.delete();
                // Clearing and persisting the path keeps a later call from trying to delete the
                // same file again.
                file.setEncryptedUploadFile(null);
                fileStore.updateFile(file);
            }
        }
    }
}
