package com.meltarix.portal.mobilemessenger.library.avatar;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;

import java.io.File;
import java.io.IOException;

/**
 * Finds a file message's attachment of one type, and the copy of it on this device.
 */
public final class FileLookup {
    private FileLookup() {
    }

    /**
     * Null when the message has no file of that type; an IOException when its files are not
     * loaded.
     */
    public static XFile findFile(ChatMessage message, XFile.FileType type) throws IOException {
        if (message.getFiles() == null) {
            throw new IOException("Files of message " + message.getId() + " are not loaded");
        }
        return XFile.findFileWithType(message.getFiles(), type);
    }

    /**
     * The local file, or null when the file of that type isn't stored on this device yet.
     */
    public static File getFile(ChatMessage message, XFile.FileType type) throws IOException {
        XFile file = findFile(message, type);
        return file == null ? null : file.getLocalFileIfExists();
    }
}
