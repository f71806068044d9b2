/*
 * Adapts KeyblockManager.decryptFileMediaType to the DecryptionFunction that decryptChatMessage
 * calls with a loaded keyblock and a message's encrypted media-type data. The result tells whether
 * the data decrypted.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.EncryptedData;
import com.meltarix.portal.mobilemessenger.data.Keyblock;

import java.security.GeneralSecurityException;

public final class DecryptFileMediaTypeFunction
        implements KeyblockManager.DecryptionFunction<Keyblock, ChatMessage, EncryptedData, Boolean> {
    private final KeyblockManager keyblockManager;
    
    private final ChatMessage message;
    
    public DecryptFileMediaTypeFunction(KeyblockManager manager, ChatMessage chatMessage) {
        keyblockManager = manager;
        message = chatMessage;
    }
    
    @Override
    public final Boolean decrypt(Keyblock first, ChatMessage second, EncryptedData third) throws GeneralSecurityException {
        // Writes into the message given to the constructor, not into the second argument.
        return KeyblockManager.decryptFileMediaType(first, message, third);
    }
    
}
