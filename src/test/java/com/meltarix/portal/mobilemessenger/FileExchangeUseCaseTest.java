/*
 * Sends picture messages between two online devices of the StandInClients rule through
 * FileExchangeUseCase, and checks what the receiver gets. Each message is built as the app stores
 * it: storePicture encrypts both files under the sender's disk cipher and saves the message,
 * pending reloads it from the store, and upload runs the use case and turns its callback into a
 * return value. sendPicture chains these with receivedBy, which polls the receiver's store. The
 * tests vary the server (small chunks, one refused upload) or the connection, which a wrapping
 * provider drops between the uploads and the send.
 */
package com.meltarix.portal.mobilemessenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.crypto.KeyExchange;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.crypto.Curve25519Implementation;
import com.meltarix.portal.mobilemessenger.gateway.crypto.PrefsMasterKeyStorage;
import com.meltarix.portal.mobilemessenger.data.Keyblock;
import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeCallback;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeError;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeProvider;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeSuccess;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.JavaFileExchangeProvider;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;
import com.meltarix.portal.mobilemessenger.util.StringUtils;
import com.meltarix.portal.mobilemessenger.xmpp.Device;
import com.meltarix.portal.mobilemessenger.xmpp.StandInClients;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileExchangeUseCaseTest {
    @Rule
    public final StandInClients clients = new StandInClients();

    /**
     * The device is registered as online with the rule before it is returned, so it can send and
     * receive at once.
     */
    private Device online(String phone) throws Exception {
        Device device = new Device(clients, phone);
        clients.online(device);
        return device;
    }

    /** The cipher the app keeps its files under, with its own master key. */
    public static CryptoHelper diskCipher(String name) {
        Context context = RuntimeEnvironment.getApplication();
        KeyExchange keyExchange = new KeyExchange(new Curve25519Implementation());
        // Each name gets its own directory and its own shared preferences, so two names, such as
        // Alice's and Bob's, never share a master key store.
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return new CryptoHelper(new PrefsMasterKeyStorage(context.getSharedPreferences(name, Context.MODE_PRIVATE), keyExchange), keyExchange, dir);
    }

    /** A picture file as the app stores it: encrypted under its disk cipher. */
    private static XFile localFile(CryptoHelper disk, byte[] picture, XFile.FileType type) throws Exception {
        File file = File.createTempFile("picture", ".encrypted");
        try (OutputStream out = new FileOutputStream(file)) {
            // The stored file holds only the cipher's output; the XFile's encrypted size below is
            // taken from this file after the stream is closed.
            disk.encryptStream(new ByteArrayInputStream(picture), out, null);
        }
        // -1 is passed as the XFile's id, while the file id is newly generated on each call.
        XFile xFile = new XFile(-1L);
        xFile.setFileId(StringUtils.generateId());
        xFile.setLocalFile(file.getAbsolutePath());
        xFile.setTotalSizeEncrypted(file.length());
        xFile.setType(type);
        // The mime type is JPEG whatever the bytes are; the tests pass random or zero bytes.
        xFile.setMimeType(MediaMimeTypes.imageJpegMime);
        return xFile;
    }

    private static JavaFileExchangeProvider provider(Device device, CryptoHelper disk) {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // The download and upload directories are named by the device's jid under the cache
        // directory, so two devices' providers do not share them.
        return new JavaFileExchangeProvider(device.jid, new File(dir, device.jid + "-down"), new File(dir, device.jid + "-up"), disk, device.messages);
    }

    /**
     * Stores a picture message from Alice to Bob as the app does before its upload, runs the
     * upload, and gives the message Bob received (null if none came).
     */
    private static ChatMessage sendPicture(Device alice, Device bob, CryptoHelper aliceDisk, byte[] thumbnail, byte[] original) throws Exception {
        return receivedBy(bob, alice, uploadPicture(alice, bob.jid, aliceDisk, thumbnail, original));
    }

    /** The message as Bob received it from Alice; null if it did not come within 10 seconds. */
    private static ChatMessage receivedBy(Device bob, Device alice, ChatMessage sent) throws InterruptedException {
        ChatMessage received = null;
        // 100 rounds of 100 ms give the 10 seconds. The message is looked up by sender jid and
        // message id, as the receiver stores it.
        for (int i = 0; i < 100 && received == null; i++) {
            Thread.sleep(100);
            received = bob.messages.findByKeys(alice.jid, sent.getMessageId());
        }
        return received;
    }

    /** Stores a picture message from Alice as the app does before its upload and runs the upload, which sends it; the message. */
    public static ChatMessage uploadPicture(Device alice, String to, CryptoHelper aliceDisk, byte[] thumbnail, byte[] original) throws Exception {
        ChatMessage message = pending(alice, storePicture(alice, to, aliceDisk, thumbnail, original));
        // The message is reloaded from the store so the use case gets it as the app would, with
        // its saved files.
        Object uploaded = upload(alice, message, provider(alice, aliceDisk));
        // upload returns the list of uploaded files or the error. A null after its 30-second wait
        // is no Throwable, and it fails on the size check below with a NullPointerException.
        if (uploaded instanceof Throwable) {
            throw new AssertionError("upload failed", (Throwable) uploaded);
        }
        // Two files: the thumbnail and the original.
        assertEquals(2, ((List<?>) uploaded).size());
        return message;
    }

    private static ChatMessage storePicture(Device alice, String to, CryptoHelper aliceDisk, byte[] thumbnail, byte[] original) throws Exception {
        ChatMessage created = new ChatMessage();
        created.setMessageId(StringUtils.generateId());
        created.setTime(System.currentTimeMillis());
        created.setFrom(alice.jid);
        created.setTo(to);
        // The message is saved in state RETRY, as a user-chat FILE message with an IMAGE media
        // type; the use case is handed it in this state.
        created.setState(ChatMessage.State.RETRY);
        created.setType(ChatMessage.Type.FILE);
        created.setChatType(ChatMessage.ChatType.USER);
        created.setDeleted(false);
        created.setMimeType(MediaMimeTypes.imageJpegMime);
        created.setFileMediaType(ChatMessage.FileMediaType.IMAGE);
        // Thumbnail first, original second; each is encrypted on its own under the sender's disk
        // cipher.
        created.setFiles(List.of(localFile(aliceDisk, thumbnail, XFile.FileType.THUMBNAIL), localFile(aliceDisk, original, XFile.FileType.ORIGINAL)));
        alice.messages.saveMessageTo(to, created);
        return created;
    }

    /** The message as the upload service and the outbox take it: from the file messages waiting in the store, with their files. */
    private static ChatMessage pending(Device alice, ChatMessage created) {
        // get() throws if storePicture's message is not in the store, which fails the test at this
        // point.
        return alice.messages.getAll().stream().filter(stored -> created.getMessageId().equals(stored.getMessageId())).findFirst().get();
    }

    /** Runs the upload, which sends the message; the uploaded files, or the error. */
    private static Object upload(Device alice, ChatMessage message, FileExchangeProvider files) throws InterruptedException {
        // The callback may come from another thread; the queue hands its outcome back to the test
        // thread.
        BlockingQueue<Object> outcome = new LinkedBlockingQueue<>();
        new FileExchangeUseCase(alice.messages, alice.chats, files, new MediaMimeTypes())
                .upload(alice.manager, message, new SuccessErrorCallback<List<XFile>, Throwable>() {
                    @Override
                    public void onSuccess(List<XFile> uploaded) {
                        outcome.add(uploaded);
                    }

                    @Override
                    public void onError(Throwable error) {
                        outcome.add(error);
                    }
                });
        // poll gives null if neither callback comes within 30 seconds, so callers see a List, a
        // Throwable or null.
        return outcome.poll(30, TimeUnit.SECONDS);
    }

    @Test
    public void pictureIsUploadedChunkedAndWholeSentAndDownloadedByteForByte() throws Exception {
        // A chunk size far below the 5000-byte original, so the original's upload must be split.
        clients.server.chunkSize = 1024;
        Device alice = online("+491510000401");
        Device bob = online("+491510000402");
        // Waits until Alice has Bob's public key before anything is sent.
        alice.awaitPublicKey(bob.jid);
        CryptoHelper bobDisk = diskCipher("bob-disk");
        // A fixed seed gives the same bytes on every run. Thumbnail and original differ, so the
        // type check below can tell them apart.
        Random random = new Random(7);
        byte[] thumbnail = new byte[300];
        byte[] original = new byte[5000];
        random.nextBytes(thumbnail);
        random.nextBytes(original);

        ChatMessage received = sendPicture(alice, bob, diskCipher("alice-disk"), thumbnail, original);
        assertNotNull(received);
        JavaFileExchangeProvider bobFiles = provider(bob, bobDisk);
        for (XFile file : bob.messages.getFiles(received.getId())) {
            // For each of Bob's stored files, uploadFile on Bob's manager with Alice's jid comes
            // before the download. The download then writes the file under Bob's disk cipher, as
            // the decryption with bobDisk shows.
            bob.manager.uploadFile(file, alice.jid);
            bobFiles.download2(bob.keyblocks, file);
            byte[] bytes = IOUtils.toByteArray(bobDisk.decryptStream(new FileInputStream(file.getLocalFile())));
            assertArrayEquals(file.getType() == XFile.FileType.THUMBNAIL ? thumbnail : original, bytes);
        }
        // Downloading neither adds files to nor drops files from the message's record.
        assertEquals(2, bob.messages.getFiles(received.getId()).size());

        // a file that the server does not serve fails its download instead of passing as downloaded
        XFile gone = bob.messages.getFiles(received.getId()).get(0);
        bob.manager.uploadFile(gone, alice.jid);
        // The URL keeps its server and gains a suffix that the server does not serve.
        gone.setDownloadUrl(new URL(gone.getDownloadUrl() + "-gone"));
        assertThrows(IOException.class, () -> bobFiles.download2(bob.keyblocks, gone));
    }

    /** A picture whose connection dropped after its upload is resent, as the outbox does, from the files it uploaded; Bob gets both, each of its type. */
    @Test
    public void pictureUploadedBeforeTheConnectionDroppedIsResentFromItsUploadedFiles() throws Exception {
        Device alice = online("+491510000421");
        Device bob = online("+491510000422");
        alice.awaitPublicKey(bob.jid);
        CryptoHelper disk = diskCipher("alice-disk-3");
        ChatMessage created = storePicture(alice, bob.jid, disk, new byte[300], new byte[400]);
        JavaFileExchangeProvider files = provider(alice, disk);
        // Counts successful uploads through the real provider; the second success, for the last of
        // the two files, triggers the drop.
        AtomicInteger uploaded = new AtomicInteger();
        upload(alice, pending(alice, created), new FileExchangeProvider() {
            @Override
            public boolean upload2(KeyblockManager keyblocks, Keyblock keyblock, XFile file, FileExchangeCallback<XFile> callback) {
                return files.upload2(keyblocks, keyblock, file, new FileExchangeCallback<XFile>() {
                    @Override
                    public void onSuccess(FileExchangeSuccess<XFile> success) {
                        if (uploaded.incrementAndGet() == 2) {
                            alice.manager.connect(); // this manager's connect() closes the connection
                        }
                        // The drop happens before the success is passed on, so the use case sees
                        // both files uploaded but has no connection for the send.
                        callback.onSuccess(success);
                    }

                    @Override
                    public void onError(FileExchangeError error) {
                        callback.onError(error);
                    }
                });
            }

            @Override
            public XFile download2(KeyblockManager keyblocks, XFile file) throws IOException {
                // Downloads go straight to the real provider; only uploads are wrapped.
                return files.download2(keyblocks, file);
            }
        });
        // Checked at once after the first run: Bob has no message yet.
        assertNull(bob.messages.findByKeys(alice.jid, created.getMessageId()));

        // Alice comes back online, and the same stored message runs through the upload again, now
        // with the unwrapped provider.
        clients.online(alice);
        assertTrue(upload(alice, pending(alice, created), files) instanceof List);
        ChatMessage received = receivedBy(bob, alice, created);
        assertNotNull(received);
        Set<XFile.FileType> types = new HashSet<>();
        for (XFile file : bob.messages.getFiles(received.getId())) {
            types.add(file.getType());
        }
        // Bob's record holds a thumbnail and an original, in whatever order they were stored.
        assertEquals(Set.of(XFile.FileType.THUMBNAIL, XFile.FileType.ORIGINAL), types);
    }

    @Test
    public void uploadRefusedOnceIsRetriedAndTheMessageStillGoesOut() throws Exception {
        // The server refuses one upload. sendPicture still has to succeed, since it fails unless
        // two files upload and Bob receives the message.
        clients.server.failingUploads = 1;
        Device alice = online("+491510000411");
        Device bob = online("+491510000412");
        alice.awaitPublicKey(bob.jid);

        assertNotNull(sendPicture(alice, bob, diskCipher("alice-disk-2"), new byte[300], new byte[400]));
    }
}
