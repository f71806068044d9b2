/*
 * Checks the Open Graph parsing path against a local HTTP server started fresh before each test
 * and stopped after it. The server has three routes: /start redirects to /page, /page carries og
 * tags, and /big streams a body larger than the read cap. The parser test follows the redirect,
 * expects the og values to be used over the plain title, and expects reading /big to fail with an
 * IOException. The favicon test parses a fixed head from memory and does not use the server.
 */
package com.meltarix.portal.ogparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.meltarix.portal.mobilemessenger.library.avatar.PreviewDownloader;
import com.meltarix.portal.ogparser.downloader.UrlDownloader;
import com.meltarix.portal.ogparser.metadata.OGParseResult;
import com.meltarix.portal.ogparser.parser.HtmlMetadataParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class OpenGraphParserTest {

    /**
     * Holds both a plain title and og:title, so the title assertion shows that the og tag wins.
     */
    private static final String PAGE = "<html><head><title>Plain title</title>"
            + "<meta property=\"og:title\" content=\"Og title\">"
            + "<meta property=\"og:description\" content=\"Og description\">"
            + "<meta property=\"og:image\" content=\"http://img.test/a.png\">"
            + "</head><body>text</body></html>";

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/start", exchange -> {
            exchange.getResponseHeaders().add("Location", "/page");
            // A length of -1 tells HttpServer that no body follows. The relative Location resolves
            // against /start to base + "/page", which both redirect tests assert as finalUrl.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/page", exchange -> {
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/big", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            // A length of 0 makes the response chunked, so the client gets no size in advance and
            // must stop by counting bytes. The body is 31 bytes of head plus 3000 lines of 1010
            // bytes (5 + 1000 + 5), which is 3,030,031 bytes in all and well past the
            // 2,097,152-byte (2 MiB) cap.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<html><head><title>big</title>\n".getBytes(StandardCharsets.UTF_8));
                byte[] line = ("<!-- " + "x".repeat(1000) + " -->\n").getBytes(StandardCharsets.UTF_8);
                for (int i = 0; i < 3000; i++) {
                    out.write(line);
                }
            } catch (IOException closedByClient) {
                // the client stops reading at the cap
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void parsesOpenGraphTagsAfterRedirectAndStopsAtSizeCap() throws IOException {
        OpenGraphParser parser = new OpenGraphParser(new PreviewDownloader(), new HtmlMetadataParser(), (byte) 0);

        OGParseResult result = parser.parse(base + "/start");

        assertEquals(base + "/page", result.finalUrl);
        // The server sends "text/html; charset=UTF-8", and the result keeps only the type without
        // its parameters.
        assertEquals("text/html", result.contentMimeType);
        assertEquals("Og title", result.metadata.basic.title);
        assertEquals("http://img.test/a.png", result.metadata.basic.image);
        assertEquals("Og description", result.metadata.optional.description);

        try {
            parser.parse(base + "/big");
            fail("a page past 2 MiB must not be read");
        } catch (IOException e) {
            assertEquals("Socket limit 2097152 is reached", e.getMessage());
        }
    }

    @Test
    public void urlDownloaderReportsUrlAfterRedirect() throws IOException {
        assertEquals(base + "/page", new UrlDownloader().download(base + "/start").finalUrl);
    }

    @Test
    public void faviconIsTheIconLinkNotAStylesheet() throws IOException {
        String head = "<html><head><title>t</title><link rel=\"stylesheet\" href=\"/s.css\">"
                + "<link rel=\"icon\" href=\"/i.png\"></head>";

        String image = new HtmlMetadataParser().parse("http://site.test/p",
                new ByteArrayInputStream(head.getBytes(StandardCharsets.UTF_8))).basic.image;

        // The relative href is resolved against the page URL, and the stylesheet link that comes
        // first is passed over.
        assertEquals("http://site.test/i.png", image);
    }
}
