/*
 * Checks that AvatarFileStore writes a picture to profiles/<name>.jpg under the app's files
 * directory and returns that file's Uri, that saving under the same name again replaces the bytes,
 * and that deletePicture reports true while the file exists and false once it is gone.
 */
package com.meltarix.portal.mobilemessenger.gateway.avatar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.meltarix.portal.mobilemessenger.host.AppDirectories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AvatarFileStoreTest {

    @Test
    public void pictureIsSavedReplacedAndDeletedUnderFilesProfiles() throws Exception {
        AppDirectories directories = new AppDirectories(RuntimeEnvironment.getApplication());
        AvatarFileStore store = new AvatarFileStore(directories);
        File expected = new File(new File(directories.getFilesDir(), "profiles"), "alice_2.jpg");

        store.savePicture("alice_2", new byte[]{1, 2, 3, 4});
        // Four bytes are saved first and then two; only the two must remain, which shows the
        // second save overwrites the first.
        Uri uri = (Uri) store.savePicture("alice_2", new byte[]{9, 8});
        assertEquals(Uri.fromFile(expected), uri);
        assertArrayEquals(new byte[]{9, 8}, Files.readAllBytes(expected.toPath()));

        assertTrue(store.deletePicture("alice_2"));
        assertFalse(expected.exists());
        assertFalse(store.deletePicture("alice_2"));
    }
}
