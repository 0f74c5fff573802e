/*
 * Serves a JSON release info and a 4096-byte image from an HTTP server on this machine. The
 * release info names the image's URL on that same server. FirmwareImageDownloader is then asked
 * for the release URL, and the main looper is pumped until its callback adds an image. The result
 * is printed and the server is stopped.
 */
package com.valvitra.firmware;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The firmware download, from a firmware server on this machine that serves a release info and the
 * image it names.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareExample {
    @Test
    public void download() throws Exception {
        // Port 0 lets the system pick a free port, so base must be read from the bound address
        // after create.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] releaseInfo = ("{\"imageUrl\": \"" + base + "/firmware/image.bin\"}").getBytes();
        byte[] image = new byte[4096];
        for (int i = 0; i < image.length; i++) {
            // The cast keeps the low 8 bits, so i = 9 gives 279, stored as 23; the image is not
            // all one value.
            image[i] = (byte) (i * 31);
        }
        server.createContext("/firmware/release.json", exchange -> {
            exchange.sendResponseHeaders(200, releaseInfo.length);
            exchange.getResponseBody().write(releaseInfo);
            exchange.close();
        });
        server.createContext("/firmware/image.bin", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();

        List<FirmwareImage> received = new ArrayList<>();
        FirmwareImageDownloader.download(new URL(base + "/firmware/release.json"), received::add);
        // This waits at most 300 rounds of 10 ms, about 3 s; idling the main looper runs callbacks
        // posted to it, and the loop ends as soon as one image arrives.
        for (int i = 0; i < 300 && received.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        FirmwareImage firmware = received.isEmpty() ? null : received.get(0);
        System.out.println(firmware == null ? "Firmware: none received"
                : "Firmware: " + firmware.getData().length + " bytes from " + firmware.getReleaseInfo().getImageUrl());
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
