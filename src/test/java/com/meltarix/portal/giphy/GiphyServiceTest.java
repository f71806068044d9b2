/*
 * Runs GiphyService's Retrofit API against a local HTTP server that answers every request under
 * /v1/gifs/ with one canned GIF result, so parsing can be checked without the network. The server
 * sets the item's id by the path, trending or not, and the status by the query. This lets one test
 * cover trending, a search and a failing search. startServer and stopServer give each test a fresh
 * server.
 */
package com.meltarix.portal.giphy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.meltarix.portal.giphy.model.GiphyItem;
import com.meltarix.portal.giphy.model.GiphyResult;
import com.sun.net.httpserver.HttpServer;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class GiphyServiceTest {

    private HttpServer server;
    private GiphyService service;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when the service's base URL
        // is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/gifs/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // The body is sent with the 500 as well; Retrofit still gives no body for a status
            // outside 2xx, which the last assertion checks.
            int status = query.contains("q=fail") ? 500 : 200;
            String id = exchange.getRequestURI().getPath().endsWith("/trending") ? "trend1" : "search1";
            byte[] body = ("{\"data\":[{\"type\":\"gif\",\"id\":\"" + id + "\",\"images\":{"
                    + "\"fixed_height_small_still\":{\"url\":\"http://g.test/s.gif\",\"width\":\"100\",\"height\":\"50\"},"
                    + "\"original\":{\"url\":\"http://g.test/o.gif\",\"width\":\"480\",\"height\":\"240\",\"size\":\"9000\"}}}],"
                    + "\"meta\":{\"status\":200,\"msg\":\"OK\"},"
                    + "\"pagination\":{\"total_count\":1,\"count\":1,\"offset\":0}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length given is the byte count of the UTF-8 body, not its char count.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        service = new GiphyService("key1", "http://127.0.0.1:" + server.getAddress().getPort(), new OkHttpClient());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void searchAndTrendingGiveParsedItemsAndAFailingAnswerGivesNoBody() throws IOException {
        GiphyItem trending = service.api.getTrendingGifs(25, 50, service.apiKey, "g").execute().body().data.get(0);
        assertEquals("trend1", trending.id);
        assertEquals("http://g.test/o.gif", trending.images.original.url);

        GiphyResult search = service.api.searchForGifs("cats", 25, 0, service.apiKey, "g").execute().body();
        assertEquals("search1", search.data.get(0).id);
        // fixedHeightSmallStill is read from the JSON key fixed_height_small_still, the only image
        // here whose url ends in s.gif.
        assertEquals("http://g.test/s.gif", search.data.get(0).images.fixedHeightSmallStill.url);

        Response<GiphyResult> failed = service.api.searchForGifs("fail", 25, 0, service.apiKey, "g").execute();
        assertFalse(failed.isSuccessful());
        assertNull(failed.body());
    }
}
