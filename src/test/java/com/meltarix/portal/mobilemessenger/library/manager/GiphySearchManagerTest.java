/*
 * Tests GIF search paging and failure against a StandInServer. Before each test the server is
 * started and its URL is put in the "giphy.url" system property. A GiphySearchManager is then
 * built from GiphyClientFactory with a 1 MiB OkHttp cache, and after the test the property is
 * cleared and the server stopped. result() pumps the main looper and polls manager.events until a
 * new finished event appears. The test runs an empty query, then a short search, then a search
 * after the server has stopped.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meltarix.portal.giphy.GiphyService;
import com.meltarix.portal.mobilemessenger.library.data.GiphyItem;
import com.meltarix.portal.mobilemessenger.library.injection.GiphyClientFactory;
import com.meltarix.portal.standin.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Cache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GiphySearchManagerTest {
    private StandInServer server;
    private GiphySearchManager manager;

    @Before
    public void start() throws Exception {
        server = new StandInServer("standin.local", 0, 0).start();
        System.setProperty("giphy.url", server.getHttpUrl());
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "giphy");
        // 1 << 20 is 1,048,576 bytes; the cache lives in its own "giphy" folder under the app's
        // cache directory.
        manager = new GiphySearchManager(GiphyClientFactory.create(() -> new Cache(cache, 1 << 20)).get());
    }

    @After
    public void stop() {
        // Clearing the property keeps this server's URL from reaching other tests in the same JVM.
        System.clearProperty("giphy.url");
        server.stop();
    }

    /** Waits for the first event after the given one that is not the loading one. */
    private GiphySearchManager.GiphyItemsEvent result(GiphySearchManager.GiphyItemsEvent before) throws InterruptedException {
        // At most 200 tries with a 25 ms sleep each, so roughly 5 seconds before "no result".
        for (int i = 0; i < 200; i++) {
            // Idling the main looper runs tasks posted to it, so events delivered on the main
            // thread become visible to getValue.
            shadowOf(Looper.getMainLooper()).idle();
            GiphySearchManager.GiphyItemsEvent event = manager.events.getValue();
            // The identity check against the previous event keeps an older result from being
            // returned again, and loading events are skipped.
            if (event != null && event != before && !event.loading) {
                return event;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no result");
    }

    private static List<String> ids(GiphySearchManager.GiphyItemsEvent event) {
        List<String> ids = new ArrayList<>();
        for (GiphyItem item : event.items) {
            ids.add(item.id);
        }
        return ids;
    }

    @Test
    public void trendingThenASearchWhoseShortPageIsTheLast() throws Exception {
        // An empty query is accepted and is expected to list the trending items.
        assertTrue(manager.search(""));
        GiphySearchManager.GiphyItemsEvent trending = result(null);
        assertEquals(List.of("cat1", "dog1", "hello1", "thanks1", "party1"), ids(trending));

        assertTrue(manager.search("cute"));
        GiphySearchManager.GiphyItemsEvent cute = result(trending);
        assertEquals(List.of("cat1", "dog1"), ids(cute));
        assertEquals(server.getHttpUrl() + "/giphy/cat1.gif", cute.items.get(0).originalGifUrl);
        // A two-item page is the last one, so loadNextPage must leave the page number at 0.
        assertTrue(manager.request.isLastPage());
        manager.loadNextPage();
        assertEquals(0, manager.request.page);

        // With the server gone, the next search is still accepted but must end in an event marked
        // failed.
        server.stop();
        assertTrue(manager.search("dog"));
        assertTrue(result(cute).failed);
    }
}
