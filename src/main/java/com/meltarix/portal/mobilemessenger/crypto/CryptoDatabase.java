/*
 * Declares the persistence calls the crypto layer relies on to store, find, update and delete
 * encrypted data, public keys, keyblocks and keyblock keys, and to list users and a keyblock's
 * chat messages. Records are addressed by long ids, user id strings or raw byte-array ids,
 * depending on the type.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.EncryptedData;
import com.meltarix.portal.mobilemessenger.data.Keyblock;
import com.meltarix.portal.mobilemessenger.data.KeyblockKey;
import com.meltarix.portal.mobilemessenger.data.PublicKey;
import com.meltarix.portal.mobilemessenger.data.UserDetails;

import java.util.List;

import javax.annotation.Nonnull;

public interface CryptoDatabase {

    EncryptedData getEncryptedData(long id);

    PublicKey getPublicKey(String userID);

    PublicKey getPublicKeyByBytes(byte[] userPublicKey);

    List<UserDetails> getAllUsers();

    List<PublicKey> getPublicKeys(List<String> userIDs);

    /**
     * Matches on two raw public keys, own key first, and may return several keyblocks.
     */
    List<Keyblock> findKeyblocks(byte[] ownPublicKey,
                                 byte[] keyPublicKey);

    void saveEncryptedData(EncryptedData encryptedData);

    void saveKeyblock(Keyblock keyblock);

    KeyblockKey getKeyblockKey(String id);

    void saveKeyblockKey(KeyblockKey keyblockKey);

    void savePublicKey(PublicKey userWithPublicKey);

    Keyblock getKeyblock(byte[] keyblockId);

    void logUsersAndPublicKeys();

    void deleteEncryptedData(long id);

    void updateKeyblock(Keyblock keyblock);

    Keyblock getKeyblockByUser(String userID);

    /**
     * Bulk form of deleteEncryptedData using the same long ids; the list itself is declared
     * non-null.
     */
    void deleteEncryptedDataByIds(@Nonnull List<Long> encryptedDataIds);

    List<ChatMessage> getChatMessages(byte[] keyBlockId);

    void updatePublicKey(PublicKey publicKey);

    /**
     * Looks up a keyblock key by my own public key id and the peer's public key id.
     */
    KeyblockKey findKeyblockKey(byte[] myPublicKeyId, byte[] peerPublicKeyId);
}
