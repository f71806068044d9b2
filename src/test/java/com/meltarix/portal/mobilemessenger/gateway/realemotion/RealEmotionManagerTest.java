/*
 * Checks that RealEmotionManager.sync fetches a JSON catalogue from StandInServer over HTTP,
 * merges it into an encrypted greenDAO store and caches every preview image in the app's cache
 * directory. The store, remote source, merger and preview cache are joined by hand, and the merger
 * and manager share one preview cache and one OkHttpClient. A second sync must leave the same nine
 * entries. A third sync must fetch again a preview that was cleared from the store.
 */
package com.meltarix.portal.mobilemessenger.gateway.realemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.meltarix.portal.mobilemessenger.data.RealEmotion;
import com.meltarix.portal.mobilemessenger.gateway.crypto.DatabaseOpener;
import com.meltarix.portal.mobilemessenger.gateway.dao.DaoMaster;
import com.meltarix.portal.mobilemessenger.gateway.data.AlohaDatabaseHelper;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.gateway.data.RealEmotionDatabaseStore;
import com.meltarix.portal.mobilemessenger.gateway.data.SqlCipherDatabase;
import com.meltarix.portal.standin.StandInServer;

import org.greenrobot.greendao.database.EncryptedDatabase;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class RealEmotionManagerTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // A new server starts before each test and is stopped after it.
        server = new StandInServer("standin.local", 0, 0).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void catalogueIsMergedIntoTheStoreWithCachedPreviews() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The authority is set from the package name before the store's DataNotification is built.
        DataNotification.setAuthority(context.getPackageName());
        // The SQLCipher database is opened with a three-byte key through the app's helper. The
        // cast to EncryptedDatabase gives access to the raw SQLiteDatabase that the DaoMaster
        // wrapper takes.
        EncryptedDatabase database = (EncryptedDatabase) DatabaseOpener.openDatabase(new byte[] {1, 2, 3}, new AlohaDatabaseHelper(context));
        RealEmotionDatabaseStore store = new RealEmotionDatabaseStore(context,
                new DaoMaster(new SqlCipherDatabase.SqlCipherDatabaseWrapper(database.getSQLiteDatabase())).newSession(),
                new DataNotification(context));
        OkHttpClient http = new OkHttpClient();
        // Previews are written under the context's cache directory and fetched with the same
        // client as the catalogue.
        RealEmotionPreviewCache previews = new RealEmotionPreviewCache(context.getCacheDir(), http);
        RealEmotionManager manager = new RealEmotionManager(store,
                new RealEmotionRemoteSource(http, server.getHttpUrl() + "/re/RE_config.json", new Gson()),
                new RealEmotionDatasetMerger(store, previews), previews);

        manager.sync();
        // A repeat sync on the unchanged catalogue must not duplicate entries, so the count below
        // is still nine.
        manager.sync();

        List<RealEmotion> emotions = store.getAll();
        assertEquals(9, emotions.size());
        for (RealEmotion emotion : emotions) {
            // File.length is 0 for a missing file, so a missing or empty preview fails this check,
            // with its URL as the message.
            assertTrue(emotion.getPreviewUrl(), new File(emotion.getPreviewFile()).length() > 0);
        }
        // After sync, the store holds a positive catalogue version.
        assertTrue(store.getVersion() > 0);

        // a preview whose download failed is fetched on the next sync and kept in the store
        RealEmotion withoutPreview = emotions.get(0);
        // Clearing the path and inserting the entry again leaves it in the store without a
        // preview, as after a failed download.
        withoutPreview.setPreviewFile(null);
        store.insertAll(Collections.singletonList(withoutPreview));
        manager.sync();
        // The entry is looked up again by its realEmotionId through findByName.
        String preview = store.findByName(withoutPreview.getRealEmotionId()).getPreviewFile();
        assertTrue(preview, preview != null && new File(preview).length() > 0);
    }
}
