/*
 * Publishes and fetches public keys over IQs, and sends and recognizes keyblock messages for the
 * encrypted file store. The key IQs are asynchronous: each passes one listener object as both
 * stanza and exception handler, so its callback reports the outcome. sendKeyblock records the
 * keyblock ID in pendingIds and then blocks until an archived copy with the same stanza ID
 * arrives. isOwnKeyblockEcho later consumes that ID when the archived echo is seen. parseKeyblock
 * unpacks the keyblock extension of incoming KEYBLOCK messages.
 */
package com.meltarix.portal.mobilemessenger.xmpp;

import com.meltarix.portal.mobilemessenger.SuccessErrorCallback;
import com.meltarix.portal.mobilemessenger.crypto.EncryptedFileStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.util.MessageTextExtractor;
import com.meltarix.portal.mobilemessenger.util.StringUtils;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatMessageEvent;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;
import com.meltarix.portal.mobilemessenger.xmpp.model.Labeled;
import com.meltarix.portal.mobilemessenger.xmpp.model.MessageBatch;
import com.meltarix.portal.mobilemessenger.xmpp.model.MessageType;
import com.meltarix.portal.mobilemessenger.xmpp.encryption.KeyBlockElement;
import com.meltarix.portal.mobilemessenger.xmpp.encryption.PublicKeyQueryIq;
import com.meltarix.portal.mobilemessenger.xmpp.encryption.PublicKeyResultIq;
import com.meltarix.portal.mobilemessenger.xmpp.encryption.PublicKeySetIq;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.util.XmppStringUtils;

public final class KeyblockBackend extends AbstractXmppBackend implements EncryptedFileStore {
    private static final String TAG = "XMPPKeyblockBackend";

    // IDs of sent keyblocks whose archived copy has not been seen yet
    private Set<String> pendingIds = new CopyOnWriteArraySet<>();

    /**
     * @param connectionHolder {@link ChatService}
     * @param jidSource {@link Labeled}
     */
    public KeyblockBackend(ChatService connectionHolder, Labeled jidSource) {
        super(connectionHolder, jidSource);
    }

    /**
     * Implements {@link EncryptedFileStore}.
     */
    @Override
    public final void publishPublicKey(byte[] key, SuccessErrorCallback<Void, Exception> callback) {
        PublicKeySetIq iq = new PublicKeySetIq();
        iq.payload = StringUtils.toBase64(key);
        VoidResultListener listener = new VoidResultListener(callback);
        // The listener doubles as the ExceptionCallback, whose processException forwards errors to
        // the same callback, and any response stanza counts as success. sendIqWithCallbacks casts
        // the holder to XmppConnectionManager2, so another ChatService type fails here.
        sendIqWithCallbacks(iq, listener, listener);
    }

    /**
     * Implements {@link EncryptedFileStore}.
     */
    @Override
    public final void fetchPublicKey(
            String userJid,
            @Nullable byte[] keyId,
            SuccessErrorCallback<EncryptedFileStore.KeyMaterial, Exception> callback) {
        // The bare JID replaces userJid unless it is empty, in which case the given
        // value is kept.
        String jid = XmppStringUtils.parseBareJid(userJid);
        // For example, a full JID such as user@host/phone is reduced to user@host before it goes
        // into the query.
        if (!jid.isEmpty()) {
            userJid = jid;
        }
        PublicKeyQueryIq pkq = new PublicKeyQueryIq();
        pkq.juid = userJid;
        // Without a key ID the query leaves id unset.
        if (keyId != null) {
            pkq.id = StringUtils.toBase64(keyId);
        }

        final String requestedId = userJid;
        CallbackStanzaListener<EncryptedFileStore.KeyMaterial> listener =
                new CallbackStanzaListener<EncryptedFileStore.KeyMaterial>(callback) {
                    @Override
                    public final void processStanza(Stanza stanza) {
                        Logger2.debug2(TAG, "Got PK response: " + stanza.getStanzaId());
                        try {
                            // A response of another IQ type throws ClassCastException here, which
                            // the catch below reports through onError.
                            PublicKeyResultIq result = (PublicKeyResultIq) stanza;
                            byte[] key = StringUtils.decodeBase64(result.publicKey);
                            byte[] id = StringUtils.decodeBase64(result.id);
                            // Check sanity
                            if (key.length == 32 && id.length == 16) {
                                // The sanity check above accepts only a 32-byte key with a 16-byte
                                // ID; a 33-byte key with a 16-byte ID would instead report
                                // "Illegal key size 33/16 for" followed by the requested JID.
                                callback.onSuccess(new EncryptedFileStore.KeyMaterial(id, key));
                            } else {
                                callback.onError(
                                        new Exception(
                                                "Illegal key size "
                                                        + key.length
                                                        + '/'
                                                        + id.length
                                                        + " for "
                                                        + requestedId));
                            }
                        } catch (Exception e) {
                            callback.onError(e);
                        }
                    }
                };
        // Returns at once; the result arrives later on the listener.
        sendIqWithCallbacks(pkq, listener, listener);
    }

    /**
     * Implements {@link EncryptedFileStore}.
     */
    @Override
    public final void sendKeyblock(String userJid, MessageBatch keyBlock, boolean toChat)
            throws IOException {

        String kbid = keyBlock.archiveId;
        // The ID serves both as stanza ID and as the pendingIds entry, so it must exist.
        if (kbid == null) {
            throw new NullPointerException("KB ID is null");
        }

        // Create the container for the KB, using the KB ID as stanza ID
        Message message = new Message();
        message.setStanzaId(kbid);
        message.addExtension(new KeyBlockElement(keyBlock));
        // Throws IOException when no own JID is known, before the ID is recorded or anything is
        // sent.
        message.setFrom(getUserJidOrThrow());
        message.setTo(userJid);
        // A group target uses groupchat, a single user uses chat.
        message.setType(toChat ? Message.Type.groupchat : Message.Type.chat);
        DeliveryReceiptRequest.addTo(message);

        message.setBody("DUMMY_MESSAGE_BODY");
        // Remember the ID so that the archived copy is recognized in isOwnKeyblockEcho()
        pendingIds.add(kbid);

        // Send and await Ack
        sendMessageAndAwaitAck(message);
    }

    /**
     * Implements {@link EncryptedFileStore}.
     */
    @Nullable
    @Override
    public final MessageBatch parseKeyblock(ChatMessageEvent mev) {
        if (mev.messageType == MessageType.KEYBLOCK) {
            // Extract contained keyblock
            Message origin = (Message) mev.stanza;
            ExtensionElement ext = origin.getExtension("keyblock", "urn:1and1:xmpp:encrypted");
            // A missing extension gives null, which also fails the instanceof check and throws.
            if (!(ext instanceof KeyBlockElement)) {
                throw new IllegalStateException("Unexpected extension: " + ext);
            }
            MessageBatch mb = ((KeyBlockElement) ext).keyBlock;
            // Extract text
            MessageTextExtractor mte = MessageTextExtractor.getInstance();
            // getUserJid may return null when no JID is known, and it is passed on unchanged.
            mte.extract(origin, getUserJid());
            // extract stores its result on the extractor instance, so text is read right after the
            // call.
            mb.title = mte.text;
            return mb;
        }
        // Non-keyblock events yield null rather than throwing.
        return null;
    }

    /**
     * Implements {@link EncryptedFileStore}.
     */
    @Override
    public final boolean isOwnKeyblockEcho(ChatMessageEvent event) {
        if (event.stanza instanceof Message) {
            Message stanza = (Message) event.stanza;
            if (stanza.hasExtension("archived", "jabber:client")) {
                // Set removal returns true only if the ID was pending, so each sent keyblock is
                // recognized as an own echo once; a repeated echo or a foreign archived message
                // returns false.
                return this.pendingIds.remove(stanza.getStanzaId());
            }
        }
        return false;
    }
}
