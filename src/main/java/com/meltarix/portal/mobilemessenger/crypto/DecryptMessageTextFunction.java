/*
 * Adapts KeyblockManager.decryptMessageText to the DecryptionFunction that decryptChatMessage
 * calls. A postponed message text is decrypted with the loaded keyblock into the given message,
 * and true is returned when the text was set.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.EncryptedData;
import com.meltarix.portal.mobilemessenger.data.Keyblock;

import java.security.GeneralSecurityException;

public final class DecryptMessageTextFunction
        implements KeyblockManager.DecryptionFunction<Keyblock, ChatMessage, EncryptedData, Boolean> {
    private final KeyblockManager keyblockManager;
    
    public DecryptMessageTextFunction(KeyblockManager manager) {
        keyblockManager = manager;
    }
    
    @Override
    public final Boolean decrypt(Keyblock keyblock, ChatMessage message, EncryptedData data) throws GeneralSecurityException {
        return KeyblockManager.decryptMessageText(keyblock, message, data);
    }
    
}
