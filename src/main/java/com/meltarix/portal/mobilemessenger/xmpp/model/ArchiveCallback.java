/*
 * Receives a token, an address and an archive id, and may fail with SmsException.
 */
package com.meltarix.portal.mobilemessenger.xmpp.model;

import com.meltarix.portal.mobilemessenger.xmpp.error.SmsException;

public interface ArchiveCallback {
    void onArchiveResult(String token, String addr, String archiveId) throws SmsException;
}
