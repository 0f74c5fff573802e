/*
 * Robolectric tests of the expansion-file downloader. start() binds the real service to the
 * application shadow and runs the initializer. It then replays the service start the initializer
 * requested. The tests then cover four cases: a licence check that is refused, the check for files
 * already present in the OBB folder, a download from a local HTTP server that is paused and
 * continued, and a network failure that schedules a restart alarm. The service works on other
 * threads, so waitFor polls the initializer's log tag for state lines and idles the main looper
 * between polls.
 */
package com.quavevex.obbdownloader.DownloaderLibrarySrc.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.quavevex.obbdownloader.DownloaderLibrarySrc.DownloaderClientMarshaller;
import com.quavevex.obbdownloader.DownloaderLibrarySrc.IDownloaderService;
import com.quavevex.obbdownloader.OBBInitializer;
import com.quavevex.obbdownloader.ObbAlarmReceiver;
import com.quavevex.obbdownloader.ObbDownloaderService;
import com.sun.net.httpserver.HttpServer;
import com.zenlafen.androidbuddy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloaderTest {
    /**
     * The file name that the download test saves into the OBB folder and reads back.
     */
    private static final String MAIN = "main.1.com.zenlafen.androidbuddy.obb";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

    /**
     * An external storage directory is added before each test, so the code under test finds
     * external storage present.
     */
    @Before
    public void mountStorage() {
        ShadowEnvironment.addExternalDir("sdcard");
    }

    /** The game's start, with the system's part as in the example; returns the connected service. */
    private ObbDownloaderService start() {
        ServiceController<ObbDownloaderService> service = Robolectric.buildService(ObbDownloaderService.class);
        // Binding to the service's component now connects directly to this controller's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ObbDownloaderService.class), service.get().onBind(null));
        assertEquals(DownloaderClientMarshaller.LVL_CHECK_REQUIRED,
                new OBBInitializer().StartOBBDownloaderService(activity, Activity.class.getName()));
        // Robolectric records a started service instead of running it, so the recorded intent is
        // fed into the controller. The list is then cleared so that later tests can check whether
        // anything else was started.
        service.withIntent(shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(app).clearStartedServices();
        // Runs the callbacks the service posted, so the client sees its connection before start
        // returns.
        ShadowLooper.idleMainLooper();
        return service.get();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag(OBBInitializer.LOG_TAG).stream().anyMatch(l -> l.msg.contains(text));
    }

    private static void waitFor(String text) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds, and idles the main looper on each pass
        // so posted callbacks run. The final assertion uses the awaited text as its message.
        for (int i = 0; i < 500 && !logged(text); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(text, logged(text));
    }

    @Test
    public void startConnectsTheClientWhichSeesTheLicenceRefused() throws Exception {
        ObbDownloaderService service = start();
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag(OBBInitializer.LOG_TAG);
        assertTrue(logged("OBBInitializer.onServiceConnected") && logged("state = 2 ("));
        String last = log.get(log.size() - 1).msg;
        // The last state line ends with state 15 and its string resource id. The next line checks
        // that this resource reads "failed, unlicensed".
        assertTrue(last, last.endsWith("state = 15 (" + R.string.state_failed_unlicensed + ")"));
        assertEquals("failed, unlicensed", app.getString(R.string.state_failed_unlicensed));
        // A pause and continue after the refusal downloads nothing.
        service.TogglePause();
        service.TogglePause();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        service.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // Neither state 9 nor state 5 is ever logged, and the OBB folder stays empty.
        assertFalse(logged("state = 9 (") || logged("state = 5 ("));
        assertEquals(0, app.getObbDir().list().length);
        // Nothing was delivered, so a second start still asks for the licence check.
        assertEquals(DownloaderClientMarshaller.LVL_CHECK_REQUIRED,
                new OBBInitializer().StartOBBDownloaderService(activity, Activity.class.getName()));
        // An activity class name that cannot be found makes the initializer return -1.
        assertEquals(-1, new OBBInitializer().StartOBBDownloaderService(activity, "com.example.NoSuchActivity"));
    }

    @Test
    public void expansionFilesAreDeliveredWhenTheirFilesAreInTheObbFolder() throws Exception {
        // With main version 0, the check passes even though the folder is empty. Once main is 3,
        // both main.3 and patch.2 must exist before it passes again.
        ObbDownloaderService.setMainVersionCode(0);
        ObbDownloaderService.setPatchVersionCode(2);
        assertTrue(ObbDownloaderService.expansionFilesDelivered(app));
        ObbDownloaderService.setMainVersionCode(3);
        assertFalse(ObbDownloaderService.expansionFilesDelivered(app));
        new File(app.getObbDir(), "main.3.com.zenlafen.androidbuddy.obb").createNewFile();
        assertFalse(ObbDownloaderService.expansionFilesDelivered(app));
        new File(app.getObbDir(), "patch.2.com.zenlafen.androidbuddy.obb").createNewFile();
        assertTrue(ObbDownloaderService.expansionFilesDelivered(app));
    }

    @Test
    public void downloadBehindTheLicenceLandsInTheObbFolderPausedAndContinued() throws Exception {
        byte[] data = new byte[100000];
        // Byte values cycle through 0..255 repeatedly, so a misplaced range would show up in the
        // final comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        Semaphore go = new Semaphore(0);
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/main.obb", exchange -> {
            // Strips every non-digit, so "bytes=50000-" gives a start offset of 50000. Every
            // request must carry a Range header.
            int from = Integer.parseInt(exchange.getRequestHeaders().getFirst("Range").replaceAll("\\D", ""));
            exchange.sendResponseHeaders(from == 0 ? 200 : 206, data.length - from);
            OutputStream out = exchange.getResponseBody();
            // Only the first request stalls. It sends half the data, flushes it, then blocks until
            // the test releases the semaphore.
            if (requests.getAndIncrement() == 0) {
                // Assigning from = 50000 here makes the write below send the other 50000 bytes
                // once the handler is released.
                out.write(data, 0, from = data.length / 2);
                out.flush();
                go.acquireUninterruptibly();
            }
            out.write(data, from, data.length - from);
            exchange.close();
        });
        server.start();
        ObbDownloaderService service = start();
        ((DownloaderService) service).download("http://127.0.0.1:" + server.getAddress().getPort() + "/main.obb", MAIN, data.length);
        // The download first stops at state 9. Setting the cellular flag lets it go on until a
        // progress line with a total of 100000 is logged.
        waitFor("state = 9 (");
        service.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
        waitFor("overall total: 100000");
        // Pauses while the server is still blocked mid-response, then lets the stalled first
        // response finish.
        service.TogglePause();
        go.release();
        waitFor("state = 7 (");
        service.TogglePause();
        waitFor("state = 5 (");
        server.stop(0);
        // The logs must show full progress, and the saved file must match the served bytes
        // exactly.
        assertTrue(logged("overall progress: 100000, overall total: 100000"));
        assertArrayEquals(data, Files.readAllBytes(new File(app.getObbDir(), MAIN).toPath()));
        // With the file in place, the initializer reports that no download is needed and starts no
        // service.
        assertEquals(DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED,
                new OBBInitializer().StartOBBDownloaderService(activity, Activity.class.getName()));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aNetworkFailureSetsTheAlarmWhoseReceiverStartsTheServiceAgain() throws Exception {
        int port;
        // The port is taken from a socket that is closed at once, so no server is expected to be
        // listening when the download connects.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        DownloaderService service = start();
        service.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
        service.download("http://127.0.0.1:" + port + "/main.obb", "main.4.obb", 10);
        waitFor("state = 6 (");
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Reads back the intent inside the pending intent of the next alarm the service scheduled.
        Intent alarm = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ObbAlarmReceiver.class.getName(), alarm.getComponent().getClassName());
        // Delivering that intent to the receiver must lead to a started service of the
        // downloader's class.
        new ObbAlarmReceiver().onReceive(app, alarm);
        assertEquals(ObbDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
