/*
 * Tests FirmwareImageDownloader against a local HTTP server. The server serves release info that
 * names an image, text that is not release info, the image itself, and a path that closes the
 * connection without answering. The download helper collects every call to the handler while
 * pumping the main looper. The tests can therefore check that each download gives exactly one
 * result: the image, or null for a missing file, unusable text or a network error.
 */
package com.valvitra.firmware;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FirmwareImageDownloaderTest {
    private static final byte[] IMAGE = {0x00, 0x7f, (byte) 0x80, (byte) 0xff, 0x0a, 0x0d};

    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The port is known only once the server is bound to port 0, so the release JSON is built
        // from it.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        serve("/release.json", ("{\"imageUrl\": \"" + base + "/image.bin\"}").getBytes());
        serve("/not-release.json", "{\"version\": 3}".getBytes());
        serve("/image.bin", IMAGE);
        serve("/image-closed.json", ("{\"imageUrl\": \"" + base + "/closed\"}").getBytes());
        // Closed with no answer: the client's read fails.
        server.createContext("/closed", HttpExchange::close);
        server.start();
    }

    private void serve(String path, byte[] body) {
        // Each context answers 200 with a fixed body of known length.
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Downloads through the downloader and returns what the handler received, also after the first. */
    private List<FirmwareImage> download(String path) throws Exception {
        List<FirmwareImage> received = new CopyOnWriteArrayList<>();
        FirmwareImageDownloader.download(new URL(base + path), received::add);
        // Polls up to 200 times at 10 ms with the main looper idled. After the first result it
        // keeps going for 20 more passes, so a second, unwanted handler call would also be caught.
        for (int i = 0, after = 0; i < 200 && after < 20; i++, after += received.isEmpty() ? 0 : 1) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return received;
    }

    @Test
    public void downloadsTheImageThatTheReleaseInfoNames() throws Exception {
        List<FirmwareImage> received = download("/release.json");
        assertEquals(1, received.size());
        assertArrayEquals(IMAGE, received.get(0).getData());
        assertEquals(base + "/image.bin", received.get(0).getReleaseInfo().getImageUrl());
    }

    @Test
    public void missingReleaseInfoAndTextThatIsNotReleaseInfoGiveNull() throws Exception {
        // No context covers /missing.json, so the server answers 404.
        List<FirmwareImage> missing = download("/missing.json");
        assertEquals(1, missing.size());
        assertNull(missing.get(0));
        List<FirmwareImage> notReleaseInfo = download("/not-release.json");
        assertEquals(1, notReleaseInfo.size());
        assertNull(notReleaseInfo.get(0));
    }

    @Test
    public void aNetworkErrorOnEitherRequestGivesOneNull() throws Exception {
        // /closed fails on the release request and /image-closed.json fails on the image request.
        // Each must still give exactly one null.
        assertEquals(asList((FirmwareImage) null), download("/closed"));
        assertEquals(asList((FirmwareImage) null), download("/image-closed.json"));
    }
}
