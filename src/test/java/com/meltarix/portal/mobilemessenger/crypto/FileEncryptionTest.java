/*
 * Checks file encryption three ways. First, a stream encrypted under a chat keyblock decrypts
 * back, and the file's media and MIME types arrive as keyblock-encrypted data that KeyblockManager
 * writes into the saved message. Second, a changed ciphertext byte is caught by the MAC only when
 * the stream is closed. Third, a file stored under the device's own key reads back through
 * DecryptingInputStream, also after mark and reset.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.ParcelFileDescriptor;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.EncryptedData;
import com.meltarix.portal.mobilemessenger.data.Keyblock;
import com.meltarix.portal.mobilemessenger.gateway.crypto.DecryptingInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class FileEncryptionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CryptoFixture device = new CryptoFixture();
    /**
     * 10,000 random bytes, so the file spans many cipher blocks. Every test instance gets new
     * ones.
     */
    private final byte[] picture = device.keyExchange.randomBytes(10000);

    @Test
    public void fileIsSentEncryptedAndComesBackWithMediaAndMimeTypeFromTheKeyblock() throws Exception {
        CryptoFixture.Store store = device.new Store();
        Chat chat = store.chats.getOrCreateChat(MessageEncryptionTest.ALICE, Chat.TYPE_USER, true);
        Keyblock keyblock = MessageEncryptionTest.chatKeyblock(device, store);

        File upload = folder.newFile("upload");
        CipherHeader header = device.encryptor.encryptStream(new ByteArrayInputStream(picture), upload,
                keyblock.getKey(), keyblock.getMac());
        // The header records the plaintext length, 10,000 here, not the file's length.
        assertEquals(picture.length, header.length.longValue());
        try (InputStream in = MessageEncryptor.decryptStream(new FileInputStream(upload), header.getIv(),
                header.getHmac(), keyblock.getKey(), keyblock.getMac())) {
            assertArrayEquals(picture, IOUtils.toByteArray(in));
        }

        // "image" and "image/png" go through the same text encryption as message bodies and wait
        // in the store until decrypted.
        EncryptedData mediaType = MessageEncryptionTest.stored(store, keyblock, store.keyblocks.encryptText(keyblock, "image"));
        EncryptedData mimeType = MessageEncryptionTest.stored(store, keyblock, store.keyblocks.encryptText(keyblock, "image/png"));
        ChatMessage message = MessageEncryptionTest.incoming(store, "f1");
        message.setType(ChatMessage.Type.FILE);
        message.setFileMediaTypeEncryptedDataId(mediaType.getId());
        message.setMimeTypeEncryptedDataId(mimeType.getId());
        store.messages.saveMessageTo(MessageEncryptionTest.ALICE, message);

        // Each decrypt function writes its own field into the stored message. "image" becomes
        // FileMediaType.IMAGE, as checked below.
        assertTrue(store.keyblocks.decryptChatMessage(message, mediaType.getId(), chat,
                new DecryptFileMediaTypeFunction(store.keyblocks, message)));
        assertTrue(store.keyblocks.decryptChatMessage(message, mimeType.getId(), chat,
                new DecryptFileMimeTypeFunction(store.keyblocks, message)));
        ChatMessage saved = store.messages.findLocal(message.getId());
        assertEquals(ChatMessage.FileMediaType.IMAGE, saved.getFileMediaType());
        assertEquals("image/png", saved.getMimeType());
    }

    @Test
    public void aChangedFileFailsTheMacCheckWhenClosed() throws Exception {
        byte[] key = device.keyExchange.randomBytes(32);
        byte[] macKey = device.keyExchange.randomBytes(32);
        File upload = folder.newFile("upload");
        CipherHeader header = device.encryptor.encryptStream(new ByteArrayInputStream(picture), upload, key, macKey);
        try (RandomAccessFile file = new RandomAccessFile(upload, "rw")) {
            int first = file.read();
            file.seek(0);
            // Flips the lowest bit of the first ciphertext byte and leaves the length unchanged.
            file.write(first ^ 1);
        }

        InputStream in = MessageEncryptor.decryptStream(new FileInputStream(upload), header.getIv(), header.getHmac(),
                key, macKey);
        // Reading to the end succeeds: the MAC covers the whole stream and is only compared on
        // close, so the changed byte is not noticed yet.
        IOUtils.toByteArray(in);
        try {
            in.close();
            fail("a changed file must not pass the MAC check");
        } catch (SecurityException expected) {
            assertEquals("Mac could not be validated", expected.getMessage());
        }
    }

    @Test
    public void locallyStoredFileReadsBackThroughDecryptingInputStreamAlsoAfterReset() throws Exception {
        File stored = folder.newFile("stored");
        device.cryptoHelper.encryptToFile(new ByteArrayInputStream(picture), stored);

        try (DecryptingInputStream in = new DecryptingInputStream(
                ParcelFileDescriptor.open(stored, ParcelFileDescriptor.MODE_READ_ONLY), device.cryptoHelper)) {
            byte[] head = new byte[100];
            // Takes the first 100 bytes, marks, and reads the other 9,900. Reset must then replay
            // exactly those 9,900 bytes, even with a readlimit of 0.
            IOUtils.readFully(in, head);
            in.mark(0);
            byte[] rest = IOUtils.toByteArray(in);
            in.reset();
            assertArrayEquals(rest, IOUtils.toByteArray(in));
            byte[] whole = new byte[picture.length];
            System.arraycopy(head, 0, whole, 0, head.length);
            System.arraycopy(rest, 0, whole, head.length, rest.length);
            assertArrayEquals(picture, whole);
        }
    }
}
