/*
 * Runs CodeUpdater against an HttpServer on a loopback port that serves a version list at /version
 * and file bodies from the served map, counting every other request in downloads. Each test builds
 * the list with entry and list, starts an update and reads the result of the updateSuccess event
 * that follows. The tests expect 1 when files were fetched, 0 when there was nothing to do and 2
 * on any failure. The list's root_path points back at the same server, so the listed files are
 * fetched from it and then looked for under RNConfig's root path.
 */
package com.velvivo.rn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.WritableMap;
import com.sun.net.httpserver.HttpServer;
import com.velvivo.Host;
import com.velvivo.booming.tiktokapi.MD5;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CodeUpdaterTest {
    private final Host host = new Host();
    private final CodeUpdater updater = host.module("CodeUpdater");
    /**
     * Response bodies keyed by request path with its leading slash; a path with no entry is
     * answered 404 with no body.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Counts requests for anything but /version, 404s included, so a test can prove that a
     * repeated update or a skipped path fetched nothing.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    /**
     * The first argument of each call to the last callback given to update, in call order.
     */
    private final List<Object> needUpdate = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String root;
    /**
     * Volatile because the server thread reads the status and list that a test thread sets between
     * updates.
     */
    private volatile int listStatus = 200;
    private volatile String list;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; root is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // list must be set before any update asks for /version, since its bytes are read here
            // on every list request.
            byte[] body = path.equals("/version") ? list.getBytes(StandardCharsets.UTF_8) : served.get(path);
            int status = path.equals("/version") ? listStatus : body == null ? 404 : 200;
            if (!path.equals("/version")) {
                downloads.incrementAndGet();
            }
            // A length of -1 tells HttpServer to send no body, which is what a 404 for an unknown
            // path gets.
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            if (path.startsWith("/slow/")) {
                // One byte every five seconds: each read is within the client's timeout, the whole is not.
                for (byte b : body) {
                    exchange.getResponseBody().write(b);
                    exchange.getResponseBody().flush();
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            } else if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String entry(String file, String content) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        served.put("/" + file, bytes);
        // The list entry carries the digest and byte length of exactly what is served now, so
        // replacing the served bytes afterwards, as the tampered test does, makes the listed md5
        // no longer match.
        return "{\"file\":\"" + file + "\",\"md5\":\"" + MD5.hexdigest(bytes) + "\",\"size\":" + bytes.length + "}";
    }

    private void list(String bundles, String images) {
        // root_path is this server's own root, so an entry such as bundles/index.bundle is fetched
        // from root + "bundles/index.bundle".
        list = "{\"err_code\":0,\"data\":{\"root_path\":\"" + root + "\",\"bundles\":[" + bundles + "],\"images\":[" + images + "]}}";
    }

    private void start() {
        // The first callback is ignored; only the second one's first argument is recorded.
        updater.update(root + "version", args -> { }, args -> needUpdate.add(args[0]));
    }

    /** Runs an update to its end; the result of its one updateSuccess event. */
    private int update() throws Exception {
        int before = host.events("updateSuccess").size();
        start();
        // Waits for one more event than before rather than for any, since a test may run several
        // updates; the sleep and idle that follow give a second, unwanted event time to arrive so
        // the count check can catch it.
        Host.idleUntil(() -> host.events("updateSuccess").size() > before);
        Thread.sleep(300);
        Host.idle();
        List<WritableMap> results = host.events("updateSuccess");
        assertEquals(before + 1, results.size());
        return results.get(before).getInt("result");
    }

    private File local(String path) {
        return new File(RNConfig.get_root_path(host.context) + path);
    }

    @Test
    public void downloadsChangedFilesThenHasNothingToDo() throws Exception {
        list(entry("bundles/index.bundle", "bundle v2"), entry("images/logo.png", "logo v2"));
        // Two files are fetched, so the last progress event reads 2 of 2 and the callback gets
        // true once.
        assertEquals(1, update());
        assertEquals(1, needUpdate.size());
        assertEquals(true, needUpdate.get(0));
        List<WritableMap> progress = host.events("updateProgress");
        assertFalse(progress.isEmpty());
        assertEquals(2, progress.get(progress.size() - 1).getInt("totalSize"));
        assertEquals(2, progress.get(progress.size() - 1).getInt("currentCount"));
        // The bundle from bundles/index.bundle lands at index.bundle under the root, while the
        // image keeps its images/ folder.
        assertArrayEquals("bundle v2".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(local("index.bundle").toPath()));
        assertArrayEquals("logo v2".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(local("images/logo.png").toPath()));

        int downloaded = downloads.get();
        // The same list a second time fetches nothing: result 0, the request count unchanged and
        // no new callback.
        assertEquals(0, update());
        assertEquals(downloaded, downloads.get());
        assertEquals(1, needUpdate.size());
    }

    @Test
    public void failsOnAWrongMd5ABadListOrAServerError() throws Exception {
        list(entry("bundles/main.bundle", "bundle v3"), "");
        served.put("/bundles/main.bundle", "tampered".getBytes(StandardCharsets.UTF_8));
        // The served bytes no longer match the listed digest, so the update fails with 2 and
        // main.bundle is not left on disk.
        assertEquals(2, update());
        assertFalse(local("main.bundle").exists());

        // A list with a nonzero err_code, and then a list answered with HTTP 500, each also end in
        // 2.
        list = "{\"err_code\":1,\"data\":{}}";
        assertEquals(2, update());
        listStatus = 500;
        assertEquals(2, update());
    }

    @Test
    public void aDownloadUnfinishedAfterThreeMinutesFails() throws Exception {
        list(entry("slow/index.bundle", "forty bytes of a bundle, sent one by one"), "");
        start();
        // 181 seconds is just past three minutes, while the 40-byte body sent one byte per five
        // seconds would take about 200 seconds.
        Thread.sleep(181000);
        Host.idleUntil(() -> !host.events("updateSuccess").isEmpty());
        assertEquals(2, host.events("updateSuccess").get(0).getInt("result"));
        // No progress event may count the unfinished file as done.
        for (WritableMap progress : host.events("updateProgress")) {
            assertTrue(progress.getInt("currentCount") < progress.getInt("totalSize"));
        }
    }

    @Test
    public void skipsPathsThatLeaveTheUpdateFolder() throws Exception {
        // The image path climbs two folders up out of the update folder; the update must skip it
        // without a request and still report 0.
        list("", entry("images/../../escape.txt", "outside"));
        assertEquals(0, update());
        assertEquals(0, downloads.get());
        assertFalse(new File(host.context.getFilesDir().getParentFile(), "escape.txt").exists());
    }

    @Test
    public void cancelUpdateStopsTheSuccessEvent() throws Exception {
        list(entry("bundles/late.bundle", "late"), "");
        start();
        // Cancelling right after start does not stop the file from being written, as the wait
        // below shows, but no updateSuccess event may follow.
        updater.cancelUpdate();
        Host.idleUntil(() -> local("late.bundle").exists());
        Thread.sleep(300);
        Host.idle();
        assertTrue(local("late.bundle").exists());
        assertTrue(host.events("updateSuccess").isEmpty());
    }
}
