package com.meltarix.portal.mobilemessenger.gateway.fileexchange;

import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.data.Keyblock;
import com.meltarix.portal.mobilemessenger.data.XFile;

import java.io.IOException;

/**
 * Abstracts away the implementations of file exchange protocols.
 */

public abstract class FileExchangeProvider {


    /**
     * Upload a file to the service.
     *
     * @param file     the file; this method will update some of its properties as soon as the upload has succeeded
     * @param callback callback for notifications
     */
    public abstract boolean upload2(KeyblockManager km, Keyblock keyblock, XFile file, FileExchangeCallback<XFile> callback);

    /**
     * Download a file.
     *
     * @param file     file to download; URL related to this file must be valid and the related result data properties of this file will be
     *                 updated upon completion
     * @throws IOException if the download fails
     */
    public abstract XFile download2(KeyblockManager km, XFile file) throws IOException;
}
