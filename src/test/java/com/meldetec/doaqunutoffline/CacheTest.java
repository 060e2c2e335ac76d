/*
 * Drives AudioCacheService through its own intents, with Host running every started service and
 * the main looper, and a loopback HttpServer standing in for the network. Each test reads its
 * results from three places: the status listener, the broadcasts recorded by Robolectric, and the
 * files on disk. The tests cover a download and its delete, a refused MIME type, a cancel in
 * mid-download, a URL already cached while offline, saving and loading the cache, and a load asked
 * for while a save is running. START must come first, through startedService(). It creates the
 * service that Host keeps live, and later intents reach that same instance.
 */
package com.meldetec.doaqunutoffline;

import static com.meldetec.doaqunutoffline.CacheItem.Status.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AudioCacheService driven by its own intents, as Audio160666 sends them, with Host as the device. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of every action and extra name the cache services use; broadcasts() strips it, so an
     * action reads like "AudioCache.broadcast.SAVED".
     */
    private static final String P = "com.meldetec.doaqunutoffline.";
    /**
     * Bytes the loopback server sends. Tests compare the cached file with them, and nothing checks
     * that they are real audio.
     */
    private static final byte[] BODY = "ID3 audio bytes".getBytes();

    private Host host;
    private HttpServer server;
    /**
     * Accept header of the latest request seen by serveBody's handler, so a test can check what
     * the downloader asked for.
     */
    private String accept;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    /**
     * Binds port 0 so the system picks a free port, and serves the handler at every path. It
     * returns a track URL on that port, and tearDown stops the server.
     */
    private String serve(HttpHandler handler) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
    }

    private String serveBody(String type) throws Exception {
        // Answers every request with status 200, a fixed length, the given Content-Type and BODY,
        // and records the request's Accept header.
        return serve(ex -> {
            accept = ex.getRequestHeaders().getFirst("Accept");
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, BODY.length);
            ex.getResponseBody().write(BODY);
            ex.close();
        });
    }

    /**
     * Explicit intent to AudioCacheService whose action is P + "AudioCache.action." + action, for
     * example ...AudioCache.action.DOWNLOAD. The URL goes in as the FROM_URI extra, and null
     * leaves that extra null.
     */
    private Intent cacheIntent(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        return intent;
    }

    /**
     * Host creates the service on its first start and keeps its controller, so later startService
     * calls are delivered to this same instance.
     */
    private AudioCacheService startedService() {
        host.app.startService(cacheIntent("START", null));
        host.run();
        return host.service(AudioCacheService.class);
    }

    /**
     * Recorded broadcast actions that start with P + prefix, in send order and without P.
     * STATUS_CHANGE broadcasts are left out because statusChanges() reads those.
     */
    private List<String> broadcasts(String prefix) {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents())
            if (i.getAction().startsWith(P + prefix) && !i.getAction().endsWith("STATUS_CHANGE"))
                actions.add(i.getAction().substring(P.length()));
        return actions;
    }

    /**
     * The STATUS extra of each STATUS_CHANGE broadcast, in order, so a test can compare it with
     * what the listener heard.
     */
    private List<String> statusChanges() {
        List<String> statuses = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents())
            if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(i.getAction()))
                statuses.add(i.getStringExtra(P + "extra.STATUS"));
        return statuses;
    }

    /**
     * Keeps the last match, so a repeated action gives its newest intent; null when the action was
     * never sent.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(host.app).getBroadcastIntents())
            if ((P + action).equals(i.getAction()))
                found = i;
        return found;
    }

    /**
     * A full round trip: DOWNLOAD fetches the file over HTTP, then DELETE removes it, and both
     * results are checked on disk and in the broadcasts.
     */
    @Test
    public void downloadsIntoCacheFolderAndDeletes() throws Exception {
        String url = serveBody("audio/mpeg");
        AudioCacheService service = startedService();
        List<CacheItem.Status> heard = new ArrayList<>();
        // The listener is attached after START, so it hears only the statuses of the download
        // below.
        service.setStatusListener((u, status) -> heard.add(status));

        host.app.startService(cacheIntent("DOWNLOAD", url));
        host.run();

        assertEquals("audio/*", accept);
        assertEquals(asList(QUEUED, DOWNLOADING, DOWNLOADED), heard);
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges());
        String path = service.getLocalPath(url);
        // The file is written directly inside the cache folder, and its bytes equal what the
        // server sent.
        assertEquals(service.getCacheFolder(), new File(path).getParent());
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(url));
        assertEquals(path, lastBroadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

        host.app.startService(cacheIntent("DELETE", url));
        host.run();

        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
        assertEquals(url, lastBroadcast("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    /**
     * A text/html response is refused. The status becomes ERROR, neither the file nor its .part
     * file is left, and the ERROR broadcast names the MIME type in its message and the URL as
     * FILE.
     */
    @Test
    public void refusedMimeTypeEndsInErrorWithoutAFile() throws Exception {
        String url = serveBody("text/html; charset=utf-8");
        AudioCacheService service = startedService();

        host.app.startService(cacheIntent("DOWNLOAD", url));
        host.run();

        assertEquals(ERROR, service.getStatus(url));
        assertFalse(service.isDownloaded(url));
        String path = service.getLocalPath(url);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        Intent error = lastBroadcast("AudioCache.broadcast.ERROR");
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
    }

    /**
     * The server sends one chunk and then stalls, so the download is still running when the cancel
     * arrives. Afterwards the status must be CANCELLED with no file left.
     */
    @Test
    public void cancelWhileDownloadingEndsCancelled() throws Exception {
        // started opens once the first chunk is flushed; release lets the handler write the rest
        // and close.
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        String url = serve(ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 makes HttpServer use chunked encoding, so the client cannot see the end of
            // the body before the second write.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(BODY);
            ex.getResponseBody().flush();
            started.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
                ex.getResponseBody().write(BODY);
            } catch (Exception e) {
                // the client has gone
            }
            ex.close();
        });
        AudioCacheService service = startedService();
        // Only DOWNLOAD goes to the live AudioCacheService. The FileDownloader intent it starts is
        // taken from the queue below and run by hand, because Host.run would handle it inline to
        // the end.
        host.start(cacheIntent("DOWNLOAD", url));
        Intent download = shadowOf(host.app).getNextStartedService();
        IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, download).create();
        FileDownloader downloader = controller.get();
        // The worker thread runs the blocking download, so the test thread stays free to check the
        // status and send the cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        try {
            assertTrue(started.await(10, TimeUnit.SECONDS));
            host.idle();
            assertEquals(DOWNLOADING, service.getStatus(url));

            // as Audio160666 sends it for a row that is downloading
            Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class);
            cancel.putExtra(P + "extra.FROM_URI", url);
            // The cancel goes to the same FileDownloader instance, with start id 2, while the
            // worker is still inside the first intent.
            downloader.onStartCommand(cancel, 0, 2);
        } finally {
            // These cleanup steps run even when an assertion fails. The server handler is
            // released, the worker gets up to 10 s to stop, and the service is destroyed.
            release.countDown();
            worker.join(10000);
            controller.destroy();
        }
        assertFalse(worker.isAlive());
        host.idle();

        // After the cancel, neither the file nor its .part file may remain.
        assertEquals(CANCELLED, service.getStatus(url));
        assertFalse(service.isDownloaded(url));
        String path = service.getLocalPath(url);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    /**
     * The cached URL is marked downloaded and its file exists, so DOWNLOAD answers with
     * ALREADY_IN_CACHE and the status READY. With no network, no FileDownloader broadcast is sent
     * and the uncached URL is not added.
     */
    @Test
    public void fileAlreadyThereIsAnsweredWithoutNetwork() throws Exception {
        AudioCacheService service = startedService();
        String url = "http://127.0.0.1/cached.mp3";
        String other = "http://127.0.0.1/other.mp3";
        // The file is put at the path the service itself would generate, then registered as
        // downloaded by hand.
        File file = new File(service.generateLocalPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);
        service.setLocalPath(url, file.getPath());
        service.setDownloaded(url, true);
        service.setStatus(url, DOWNLOADED);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a download would have to fail, so any answer for the cached URL
        // comes from the file alone.
        shadowOf(cm).setActiveNetworkInfo(null);

        host.app.startService(cacheIntent("DOWNLOAD", url));
        host.app.startService(cacheIntent("DOWNLOAD", other));
        host.run();

        assertEquals(file.getPath(), lastBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(READY, service.getStatus(url));
        assertTrue(broadcasts("FileDownloader").isEmpty());
        assertFalse(service.contains(other));
        // The cached file is neither rewritten nor removed.
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    /**
     * Saves two items to t.dat and loads them into a second service instance. Status, path,
     * downloaded flag and position must survive, and an ERROR item must stay not downloaded.
     */
    @Test
    public void savedCacheLoadsIntoNewServiceAndDeletesGoneFile() throws Exception {
        AudioCacheService first = startedService();
        String a = "http://127.0.0.1/a.mp3";
        String b = "http://127.0.0.1/b.mp3";
        String path = first.generateLocalPath(a);
        first.setLocalPath(a, path);
        first.setDownloaded(a, true);
        first.setStatus(a, DOWNLOADED);
        first.setPosition(a, 1234);
        first.setStatus(b, ERROR);

        Intent save = cacheIntent("SAVE_CACHE", null).putExtra(P + "extra.FILENAME", "t.dat");
        host.app.startService(save);
        host.run();
        assertEquals("t.dat", lastBroadcast("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // Built outside Host, so Host keeps routing AudioCacheService intents to first; second is
        // driven by calling onStartCommand directly.
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.onStartCommand(cacheIntent("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "t.dat"), 0, 1);
        host.run();

        assertEquals("t.dat", second.loadedFileName);
        assertEquals(DOWNLOADED, second.getStatus(a));
        assertEquals(path, second.getLocalPath(a));
        assertTrue(second.isDownloaded(a));
        assertEquals(1234, second.getItem(a).position);
        assertEquals(ERROR, second.getStatus(b));
        assertFalse(second.isDownloaded(b));

        // the file was never there: the loaded item is only marked not downloaded, and the
        // status change still reaches the listener and the broadcast
        List<CacheItem.Status> heard = new ArrayList<>();
        second.setStatusListener((u, status) -> heard.add(status));
        second.onStartCommand(cacheIntent("DELETE", a), 0, 2);
        host.run();

        assertFalse(second.isDownloaded(a));
        assertEquals(asList(READY), heard);
        assertEquals("READY", statusChanges().get(statusChanges().size() - 1));
        assertNull(lastBroadcast("AudioCache.broadcast.DELETED"));
    }

    /**
     * The save is started directly, and the LOAD_CACHE for the same file is parked in
     * pendingLoadFileName instead of starting AudioCacheLoader. The load only runs after the
     * save's SAVED broadcast.
     */
    @Test
    public void loadOfTheFileBeingSavedWaitsForTheSave() throws Exception {
        AudioCacheService service = startedService();
        String a = "http://127.0.0.1/a.mp3";
        service.setStatus(a, DOWNLOADED);

        service.startSave("t.dat");
        service.onStartCommand(cacheIntent("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "t.dat"), 0, 2);
        // the load waits for the save's result, so it reads what the save wrote
        assertEquals("t.dat", service.pendingLoadFileName);
        // Before Host runs anything, no AudioCacheLoader intent has been started.
        for (Intent started : shadowOf(host.app).getAllStartedServices())
            assertNotEquals(AudioCacheLoader.class.getName(), started.getComponent().getClassName());
        host.run();

        // The saver's result is passed on by the cache, and only then does the loader run and
        // report.
        assertEquals(asList("AudioCacheSaver.broadcast.SAVED", "AudioCache.broadcast.SAVED",
                "AudioCacheLoader.broadcast.LOADED", "AudioCache.broadcast.LOADED"), broadcasts("AudioCache"));
        assertEquals("t.dat", service.loadedFileName);
        assertEquals(DOWNLOADED, service.getStatus(a));
    }

    /**
     * The save fails, yet the parked load still starts. The load finds no file, so both steps
     * report ERROR through their own broadcast and the cache's, and the item in memory keeps its
     * status.
     */
    @Test
    public void loadAskedDuringSaveStartsWhenSaveFailsAndBothReportError() throws Exception {
        AudioCacheService service = startedService();
        String a = "http://127.0.0.1/a.mp3";
        service.setStatus(a, DOWNLOADED);
        // a folder where the file goes makes the save fail
        assertTrue(host.app.getFileStreamPath("busy.dat").mkdirs());

        // as Audio160666 switches cache files: the next file is parked, the current one saved
        service.pendingLoadFileName = "missing.dat";
        service.startSave("busy.dat");
        // The saver is the next queued service, so the load has not been started ahead of the
        // save.
        assertEquals(AudioCacheSaver.class.getName(),
                shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        host.run();

        assertEquals(asList("AudioCacheSaver.broadcast.ERROR", "AudioCache.broadcast.ERROR",
                "AudioCacheLoader.broadcast.ERROR", "AudioCache.broadcast.ERROR"), broadcasts("AudioCache"));
        // After the failures, both the parked name and the loaded name end up empty.
        assertEquals("", service.pendingLoadFileName);
        assertEquals("", service.loadedFileName);
        assertEquals(DOWNLOADED, service.getStatus(a));
    }
}
