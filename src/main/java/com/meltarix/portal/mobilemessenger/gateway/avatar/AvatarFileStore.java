package com.meltarix.portal.mobilemessenger.gateway.avatar;

import android.net.Uri;

import com.meltarix.portal.android.lib.cache.FileStorage;
import com.meltarix.portal.mobilemessenger.gateway.messaging.PictureStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores profile pictures as "<id>.jpg" inside a "profiles" folder under the storage's files
 * directory.
 */
public final class AvatarFileStore implements PictureStore {

    private final FileStorage storageProvider;

    public AvatarFileStore(final FileStorage storageProvider) {
        this.storageProvider = storageProvider;
    }

    /**
     * Use this method to save picture. Bear in mind that if file already exists, it will be overwritten.
     * @param pictureId Id of the status picture
     * @param pictureBinary picture binary data to be written to the file.
     * @return URI of the saved file if all OK or {@link Uri#EMPTY} if the file could not be created.
     * @throws IOException in case of any issues with file system.
     */
    @Override
    public Object savePicture(final String pictureId, final byte[] pictureBinary) throws IOException {
        // The name always ends in ".jpg", whatever format the bytes are in.
        File profileFile = createProfileFile(pictureId, ".jpg", storageProvider.getFilesDir());

        Uri uri = Uri.EMPTY;

        // A null file means the folder or the file could not be created; the caller then gets
        // Uri.EMPTY, not an exception.
        if (profileFile != null) {
            FileOutputStream fileOutputStream = new FileOutputStream(profileFile);
            try {
                fileOutputStream.write(pictureBinary);
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }

            uri = Uri.fromFile(profileFile);
        }

        return uri;
    }

    /**
     * Use this method to delete picture
     * @param pictureId Id of the status picture
     * @return true if the file was deleted, false if it or the profiles directory does not exist or could not
     * be deleted
     */
    @Override
    public boolean deletePicture(final String pictureId) {
        File filesDir = storageProvider.getFilesDir();
        File profileDir = new File(filesDir, "profiles");
        if (profileDir.exists()) {
            // Same naming as savePicture, so pictureId must be the one used when saving.
            return new File(profileDir, pictureId + ".jpg").delete();
        } else {
            return false;
        }
    }

    /**
     * Util method for creating a new, empty profile file, replacing an existing one.
     *
     * @param userId user id
     * @param extension file extension, e.g. .jpg
     * @param fileDirectory directory that holds the profiles folder
     *
     * @return Returns the created file or null for failure.
     *
     * @throws IOException in case of any issues with file system.
     */
    public static File createProfileFile(final String userId, final String extension, final File fileDirectory) throws IOException {

        File profileDir = new File(fileDirectory, "profiles");
        // mkdir creates only the last level, so fileDirectory itself must already exist.
        if (profileDir.exists() || profileDir.mkdir()) {

            File profile = new File(profileDir, userId + extension);
            // createNewFile returns false for an existing file; that file is deleted and created
            // again so the result is always empty. Null is returned if either step fails.
            if (profile.createNewFile() || (profile.delete() && profile.createNewFile())) {
                return profile;
            }
        }
        return null;
    }
}
