/*
 * Retries file-type and MIME-type decryption for files whose type payload was postponed because
 * its keyblock was not usable yet. For each file with pending type data that is not in the
 * manager's ignoredFileIds, it loads the stored encrypted data, the chat and the keyblock. It then
 * decrypts through decryptFileTypeAndMimeType and saves the file in a transaction. If no keyblock
 * can be loaded and the chat reports its oldest sync complete, the file ID is put into
 * ignoredFileIds so later runs skip it. The call returns true if at least one file decrypted.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.EncryptedData;
import com.meltarix.portal.mobilemessenger.data.Keyblock;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.data.TransactionRunner;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.util.List;
import java.util.concurrent.Callable;

public final class FileDecryptionTask implements Callable<Boolean> {

    private final KeyblockManager keyblockManager;

    private final List<XFile> files;

    public FileDecryptionTask(KeyblockManager keyblockManager, List<XFile> files) {
        this.keyblockManager = keyblockManager;
        this.files = files;
    }

    @Override
    public final Boolean call() throws Exception {
        boolean decryptResult = false;

        for (final XFile file : files) {
            Long encryptedDataId = file.getTypeEncryptedDataId();
            // Files without pending type data, or already given up on, are skipped without any
            // store lookup.
            if (encryptedDataId != null && keyblockManager.ignoredFileIds.contains(file.getId()) == false) {
                EncryptedData encryptedData = keyblockManager.keyblockStore.getEncryptedData(encryptedDataId);
                if (encryptedData != null) {
                    Chat chat = keyblockManager.chatRepository.getChatByRowId(file.getMessageId());
                    if (chat != null) {
                        Keyblock keyblock = keyblockManager.loadKeyblock(encryptedData.getKeyblockId());
                        if (keyblock != null) {
                            // A GeneralSecurityException thrown here or by loadKeyblock leaves
                            // call and stops the loop, so the remaining files wait for the next
                            // run.
                            boolean fileDecrypted = keyblockManager.decryptFileTypeAndMimeType(keyblock, file);
                            // The file is saved even when nothing decrypted, because
                            // decryptFileTypeAndMimeType may have changed some of its fields.
                            keyblockManager.transactionRunner.runInTransaction(new TransactionRunner.Task() {

                                @Override
                                public final void run() {
                                    keyblockManager.chatMessageRepository.updateFile(file);
                                }

                            });
                            // OR-accumulation: one successful file makes the whole result true,
                            // e.g. false, true, false gives true.
                            decryptResult |= fileDecrypted;
                        } else if (chat.getSyncOldestComplete()) {
                            Logger2.warn(KeyblockManager.TAG,
                                    "Won't query KB for file " + file.getId() + " anymore (" +
                                            StringUtils.toLogString(encryptedData.getKeyblockId()) + ")");
                            keyblockManager.ignoredFileIds.add(file.getId());
                        }
                    }
                } else {
                    // A file that points at a missing encrypted row is logged on every run,
                    // because it is not added to ignoredFileIds.
                    Logger2.error(KeyblockManager.TAG,
                            "Encrypted data (file) not available anymore: " + file.getId() + "/" +
                                    encryptedDataId);
                }
            }
        }

        return decryptResult;
    }

}
