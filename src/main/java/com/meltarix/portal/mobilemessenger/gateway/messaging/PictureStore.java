package com.meltarix.portal.mobilemessenger.gateway.messaging;

import java.io.IOException;

/**
 * Stores user's pictures
 */
public interface PictureStore<T> {

    /**
     * Writes a picture
     * @param filename
     * @param data
     * @return picture location
     * @throws IOException
     */
    T savePicture(String filename, byte[] data) throws IOException;


    /**
     * Deletes a picture
     * @param filename
     */
    boolean deletePicture(String filename);

}
