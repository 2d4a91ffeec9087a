/*
 * Runs Robolectric tests that drive AudioCacheService and check its cache map, its files and its
 * broadcasts. Each test starts the service and sends it command intents. It then runs by hand each
 * helper service the app started, taking their intents from the shadow application in start order.
 * Results come from the local broadcasts the receiver collects and from the service's own query
 * methods. waitFor idles the main looper while polling, because downloads run on other threads
 * while broadcasts and task results arrive on the main thread.
 */
package com.elvabex.tini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService's jobs as Android runs them: intents to onStartCommand, calls through its
 * binder, the services it starts run with the intents it started them with, and its local
 * broadcasts. A server on 127.0.0.1 serves the audio.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These are the prefixes for extra names and for action and broadcast names; command, find and
     * the extra lookups append the rest.
     */
    private static final String X = "com.elvabex.tini.extra.";
    private static final String A = "com.elvabex.tini.AudioCache.";
    /**
     * Every path serves this body, so a cached file can be compared with it byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 31);
        }
    }

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Holds the Accept header of the latest request; it is written on the server's thread and read
     * by the test, hence volatile.
     */
    private volatile String accept;
    /**
     * Opens once any response has flushed its first chunk, so the cancel test can act while a slow
     * body is still being sent.
     */
    private final CountDownLatch firstBytesSent = new CountDownLatch(1);
    /**
     * Set only when a whole body was written; it stays false if the client closes the connection
     * first.
     */
    private volatile boolean bodySent;
    /**
     * Collects every local broadcast in arrival order; download clears it so later waits see only
     * newer broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Records every service built here so that tearDown can destroy it.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // Paths ending in .html are labelled text/html and all others audio/mpeg;
            // htmlResponseIsAnError relies on this.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is always the full 20000 bytes, even on slow paths, so a client
            // cut short has read fewer bytes than declared.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // /slow sends 100 bytes every 20 ms (4 s in all).
                int sent = 0;
                while (sent < AUDIO.length) {
                    // Paths outside /slow write the whole 20000-byte body in one chunk, so the
                    // loop runs once.
                    int count = path.startsWith("/slow") ? 100 : AUDIO.length;
                    out.write(AUDIO, sent, count);
                    out.flush();
                    sent += count;
                    firstBytesSent.countDown();
                    Thread.sleep(20);
                }
                bodySent = true;
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // The filter catches the service's own broadcast names plus those FileDownloader and
        // AudioCacheUpdater send. The default category is added so that intents carrying it still
        // match.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(A + "broadcast." + action);
        }
        filter.addAction(FileDownloader.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheUpdater.BROADCAST_SAVED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        server.stop(0);
    }

    private AudioCacheService start() {
        // Builds the service and runs create and onStartCommand with a START intent and start id
        // 1, as Android would.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                command("START")).create().startCommand(0, 1);
        controllers.add(controller);
        return controller.get();
    }

    /** What a bound client gets: the service, through its ServiceBinder. */
    @SuppressWarnings("unchecked")
    private AudioCacheService client(AudioCacheService service) {
        // onBind is called directly, and the cast is the one a bound client would make.
        return ((ServiceBinder<AudioCacheService>) service.onBind(command("START"))).getService();
    }

    private Intent command(String action) {
        return new Intent(A + "action." + action, null, app, AudioCacheService.class);
    }

    private Intent downloadCommand(String uri) {
        // Autoplay is on, with a broadcast PendingIntent of action test.PLAY, so autoplaySent can
        // tell whether the service fired it.
        return command("DOWNLOAD").putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
    }

    /** The next service the app started of class cls; other ones started before it are passed over. */
    private Intent next(Class<? extends Service> cls) {
        Intent intent;
        // Intents are taken off the shadow's queue, so the same intent is never returned twice and
        // any skipped ones are gone.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    private <T extends Service> ServiceController<T> run(Class<T> cls, Intent intent) {
        // Starts a helper service with the given intent and start id 1, and keeps its controller
        // for tearDown.
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        controllers.add(controller);
        return controller;
    }

    private <T extends Service> ServiceController<T> run(Class<T> cls) {
        return run(cls, next(cls));
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 s, idling the main looper before each check so that
        // posted callbacks and local broadcasts are delivered; after the deadline the test fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private Intent find(String broadcast) {
        // Returns the earliest matching broadcast, which is why received is cleared before waiting
        // for a second broadcast of the same name.
        for (Intent intent : received) {
            if (intent.getAction().equals(A + "broadcast." + broadcast)) {
                return intent;
            }
        }
        return null;
    }

    private Intent await(String broadcast) throws InterruptedException {
        waitFor(() -> find(broadcast) != null);
        return find(broadcast);
    }

    private boolean autoplaySent() {
        // test.PLAY is looked for among the application's sent broadcasts, where the autoplay
        // PendingIntent is sent, not in received.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("test.PLAY".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Downloads uri through the service and the FileDownloader it starts; returns the file's path. */
    private String download(AudioCacheService service, String uri) throws Exception {
        // Start id 2 follows the id 1 used by start.
        service.onStartCommand(downloadCommand(uri), 0, 2);
        run(FileDownloader.class);
        String path = await("DOWNLOADED").getStringExtra(X + "TO_PATH");
        // Clears received so that a caller's await sees only broadcasts that arrive after this
        // download.
        received.clear();
        return path;
    }

    /** Starts a download of uri while first.json is active, then makes second.json active; returns the downloader's intent. */
    private Intent downloadForFirstFileThenSwitch(AudioCacheService service, String uri) {
        // The downloader's intent is taken while first.json is active, so it is tagged with that
        // name; the switch afterwards leaves the download tagged for a file that is no longer
        // active.
        client(service).setActiveFilename("first.json");
        service.onStartCommand(downloadCommand(uri), 0, 2);
        Intent download = next(FileDownloader.class);
        client(service).setActiveFilename("second.json");
        return download;
    }

    @Test
    public void downloadPutsServedBytesInCacheFolderAndSendsAutoplayIntent() throws Exception {
        AudioCacheService service = start();
        String uri = base + "/music/song.mp3";
        String path = download(service, uri);

        // The cached file lies in the cache directory and holds every served byte, and the partial
        // file is gone once the download ends.
        assertTrue(path.startsWith(service.getCacheDirectory() + "/"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertFalse(new File(service.getPartialFilePath(uri)).exists());
        assertEquals("audio/*", accept);
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getCachedFilePath(uri));
        assertTrue(autoplaySent());
    }

    @Test
    public void secondDownloadIsAlreadyInCache() throws Exception {
        AudioCacheService service = start();
        String uri = base + "/music/song.mp3";
        String path = download(service, uri);

        service.onStartCommand(downloadCommand(uri), 0, 3);

        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // A uri that is already cached starts no new downloader.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlResponseIsAnError() throws Exception {
        AudioCacheService service = start();
        String uri = base + "/error/page.html";
        service.onStartCommand(downloadCommand(uri), 0, 2);
        run(FileDownloader.class);

        // The served text/html type produces an ERROR broadcast whose message names the type, and
        // neither a cached nor a partial file is left behind.
        assertTrue(await("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getCachedFilePath(uri)).exists());
        assertFalse(new File(service.getPartialFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsRunningDownloadAtOnce() throws Exception {
        AudioCacheService service = start();
        String uri = base + "/slow/song.mp3";
        service.onStartCommand(downloadCommand(uri), 0, 2);
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        // Waits until the slow body has started, so the cancel reaches a running download.
        assertTrue(firstBytesSent.await(10, TimeUnit.SECONDS));

        client(service).cancelDownload(uri);
        // cancelDownload starts FileDownloader again; this delivers that new intent, with start id
        // 2, to the downloader that is already running.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);

        waitFor(() -> service.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
        // bodySent stays false only if the connection closed before the 4 s slow body finished.
        assertFalse("the server is still sending", bodySent);
        assertFalse(new File(service.getCachedFilePath(uri)).exists());
        assertFalse(new File(service.getPartialFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesFile() throws Exception {
        AudioCacheService service = start();
        String uri = base + "/music/song.mp3";
        String path = download(service, uri);

        service.onStartCommand(command("DELETE").putExtra(X + "FROM_URI", uri), 0, 3);

        assertEquals(path, await("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void oldestEntryPastSizeIsEvictedAndItsFileDeleted() throws Exception {
        AudioCacheService service = start();
        String uri = base + "/music/song.mp3";
        String path = download(service, uri);

        // Adding as many READY entries as the default cache size pushes the map one past its size,
        // so the song, as the oldest entry, is evicted and its file deleted, while other/0 stays.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            client(service).setEntryState(base + "/other/" + i, CacheItem.Status.READY);
        }

        Intent deleted = await("DELETED");
        assertEquals(uri, deleted.getStringExtra(X + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasCacheEntry(uri));
        assertTrue(service.hasCacheEntry(base + "/other/0"));
    }

    @Test
    public void noNetworkStartsNoDownload() {
        // Clears the active network before the service starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AudioCacheService service = start();
        String uri = base + "/music/song.mp3";

        // startDownload returns false and no service starts, yet the entry exists with status
        // READY.
        assertFalse(client(service).startDownload(uri, false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadForFileNoLongerActiveEndsForeground() throws Exception {
        AudioCacheService service = start();
        Intent download = downloadForFirstFileThenSwitch(service, base + "/error/page.html");

        // The page fails for first.json, which is no longer active, and the service is still
        // expected to leave the foreground.
        run(FileDownloader.class, download);
        waitFor(() -> shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedCacheLoadsBackInNewService() throws Exception {
        AudioCacheService service = start();
        String uri = base + "/music/song.mp3";
        String path = download(service, uri);
        // SAVE_CACHE hands the writing to AudioCacheSaver, which is run here by hand.
        service.onStartCommand(command("SAVE_CACHE").putExtra(X + "FILENAME", "saved.json"), 0, 3);
        run(AudioCacheSaver.class);
        assertEquals("saved.json", await("SAVED").getStringExtra(X + "FILENAME"));

        // A new process starts with no map registered: the entries can only come from the file.
        AudioCacheService.registerCache("saved.json", null);
        AudioCacheService second = start();
        second.onStartCommand(command("LOAD_CACHE").putExtra(X + "FILENAME", "saved.json"), 0, 2);
        // LOAD_CACHE comes first and saved.json is then made active, yet nothing is cached until
        // AudioCacheLoader has run.
        client(second).setActiveFilename("saved.json");
        assertFalse(second.isCached(uri));
        run(AudioCacheLoader.class);

        assertEquals("saved.json", await("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(second.isCached(uri));
        assertEquals(path, second.getCachedFilePath(uri));
    }

    @Test
    public void setActiveFilenameSavesOldFileAndSwitches() throws Exception {
        AudioCacheService service = start();
        String uri = base + "/music/song.mp3";
        client(service).setActiveFilename("old.json");
        client(service).setEntryFlag(uri, true);

        // Switching from old.json to new.json empties the current map, starts a saver for old.json
        // and a loader for new.json; reading old.json back into a fresh map shows that the flagged
        // uri was saved.
        client(service).setActiveFilename("new.json");
        assertFalse(service.isCached(uri));
        run(AudioCacheSaver.class);
        await("SAVED");

        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.readFrom(app, "old.json");
        assertTrue(saved.isDownloaded(uri));
        assertEquals("new.json", next(AudioCacheLoader.class).getStringExtra(X + "FILENAME"));
    }

    @Test
    public void requestLoadMergesOtherFileAndDeletesIt() throws Exception {
        AudioCacheService service = start();
        String other = base + "/music/other.mp3";
        String mine = base + "/music/mine.mp3";
        client(service).setEntryFlag(other, true);
        service.onStartCommand(command("SAVE_CACHE").putExtra(X + "FILENAME", "other.json"), 0, 2);
        run(AudioCacheSaver.class);
        await("SAVED");
        client(service).setActiveFilename("main.json");
        client(service).setEntryFlag(mine, true);
        run(AudioCacheLoader.class); // main.json: not found

        // requestLoad merges other.json's entries into the current map, keeping the entries
        // already there.
        client(service).requestLoad("other.json");
        run(AudioCacheLoader.class);

        assertEquals("other.json", await("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.isCached(other));
        assertTrue(service.isCached(mine));
        // The file is removed only later, so its absence is polled for.
        waitFor(() -> !app.getFileStreamPath("other.json").exists());
        // Marked not found: asked again, it is not loaded.
        client(service).requestLoad("other.json");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadTaggedWithAnotherFileIsRecordedThereByUpdater() throws Exception {
        AudioCacheService service = start();
        String uri = base + "/music/song.mp3";
        Intent download = downloadForFirstFileThenSwitch(service, uri);
        assertEquals("first.json", download.getStringExtra(X + "AUDIO_CACHE_FILENAME"));

        run(FileDownloader.class, download);
        // FileDownloader's own DOWNLOADED broadcast arrives, but the service's DOWNLOADED
        // broadcast does not; that one comes only after AudioCacheUpdater has written the entry
        // into first.json.
        waitFor(() -> received.stream().anyMatch(intent -> FileDownloader.BROADCAST_DOWNLOADED.equals(intent.getAction())));
        assertNull(find("DOWNLOADED"));
        run(AudioCacheUpdater.class);

        String path = await("DOWNLOADED").getStringExtra(X + "TO_PATH");
        // The active map never gets the uri, but first.json, when read back, holds it with the
        // downloaded path.
        assertFalse(service.isCached(uri));
        AudioCacheMap first = new AudioCacheMap(8, null);
        first.readFrom(app, "first.json");
        assertTrue(first.isDownloaded(uri));
        assertEquals(path, first.getFilePath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(autoplaySent());
    }

    @Test
    public void downloadForAnotherFileThatCurrentMapHoldsIsAnnouncedOnce() throws Exception {
        AudioCacheService service = start();
        String uri = base + "/music/song.mp3";
        Intent download = downloadForFirstFileThenSwitch(service, uri);
        // Marking the uri QUEUED in the active map makes the download count there too.
        client(service).setEntryState(uri, CacheItem.Status.QUEUED);

        run(FileDownloader.class, download);
        await("DOWNLOADED");
        run(AudioCacheUpdater.class);
        waitFor(() -> received.stream().anyMatch(intent -> AudioCacheUpdater.BROADCAST_SAVED.equals(intent.getAction())));

        assertTrue(service.isCached(uri));
        // Although both the service and the updater handle this download, the service announces
        // DOWNLOADED only once and the autoplay intent is fired only once.
        assertEquals(1, received.stream().filter(intent -> (A + "broadcast.DOWNLOADED").equals(intent.getAction())).count());
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(intent -> "test.PLAY".equals(intent.getAction())).count());
    }
}
