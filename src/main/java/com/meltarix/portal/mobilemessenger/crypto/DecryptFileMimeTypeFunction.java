/*
 * Adapts KeyblockManager.decryptFileMimeType to the DecryptionFunction that decryptChatMessage
 * calls with a loaded keyblock and a message's encrypted MIME-type data. The result tells whether
 * the data decrypted.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.EncryptedData;
import com.meltarix.portal.mobilemessenger.data.Keyblock;

import java.security.GeneralSecurityException;

public final class DecryptFileMimeTypeFunction
        implements KeyblockManager.DecryptionFunction<Keyblock, ChatMessage, EncryptedData, Boolean> {
    private final KeyblockManager keyblockManager;
    
    private final ChatMessage message;
    
    public DecryptFileMimeTypeFunction(KeyblockManager manager, ChatMessage chatMessage) {
        keyblockManager = manager;
        message = chatMessage;
    }
    
    @Override
    public final Boolean decrypt(Keyblock first, ChatMessage second, EncryptedData third) throws GeneralSecurityException {
        // Writes into the message given to the constructor, not into the second argument.
        return KeyblockManager.decryptFileMimeType(first, message, third);
    }
    
}
