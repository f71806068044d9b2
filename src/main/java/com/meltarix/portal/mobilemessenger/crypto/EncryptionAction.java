/*
 * Two callbacks that receive an IV and a symmetric key; the second also receives content bytes.
 */
package com.meltarix.portal.mobilemessenger.crypto;

public interface EncryptionAction {
	void apply(byte[] iv, byte[] symmetricKey);

	void applyToContent(byte[] iv, byte[] symmetricKey, byte[] content);
}
