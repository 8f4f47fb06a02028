/*
 * Drives AudioCacheService under Robolectric against a local HttpServer: downloads, refused and
 * cancelled fetches, deletes, and the saving, loading, switching and merging of named cache files.
 * Robolectric only records each service the code starts, so a test pops the next started intent,
 * checks its class, and runs that IntentService by hand. AsyncTasks run inline, and idling the
 * main looper hands every local broadcast to a receiver that keeps them in order. Assertions read
 * items back by URL from the service, or from a map loaded straight from its file, and read the
 * extras of the latest broadcast of an action.
 */
package com.lanviro.passengertopmusicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lanviro.passengertopmusicfree.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The cache's jobs through AudioCacheService's intents and binder: each service it starts is run
 * with the intent it was started with, and the main looper then delivers the local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action and extra name the tests build by hand starts with this prefix.
     */
    private static final String P = "com.lanviro.passengertopmusicfree.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String FILENAME = P + "extra.FILENAME";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order; last() searches it from the end.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    // run by the server halfway through a large answer
    private volatile Runnable midway;
    /**
     * Kept so that tearDown can destroy the service it built.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths starting with /big get 3 << 20 = 3,145,728 bytes, all others 1000.
            byte[] body = new byte[path.startsWith("/big") ? 3 << 20 : 1000];
            // Each body byte is the path's hash code cut to a byte, so a test can tell which path
            // a file came from; getPath drops any query string.
            Arrays.fill(body, (byte) path.hashCode());
            // /page paths answer text/html with a charset parameter, which a refused-download case
            // relies on.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (midway != null) {
                    // The first 5 << 19 = 2,621,440 bytes are flushed before midway runs, so the
                    // client is already writing the file when the cancel arrives.
                    out.write(body, 0, 5 << 19);
                    out.flush();
                    midway.run();
                    out.write(body, 5 << 19, body.length - (5 << 19));
                } else {
                    out.write(body);
                }
            } catch (IOException ignored) {
                // the client stopped reading
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Each AsyncTask runs on the calling thread, so its work is done before the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The receiver hears FileDownloader's own error action as well as the six cache broadcasts
        // the tests check.
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_ERROR);
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
        // Only create() is run; tests call onStartCommand themselves with the intents they need.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        server.stop(0);
    }

    private static void idle() {
        // Delivers everything posted to the main looper, including the queued local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String action) {
        // Searched from the end so the latest broadcast of an action wins when a test triggers it
        // more than once.
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (heard.get(i).getAction().equals(action)) return heard.get(i);
        }
        // A missing broadcast comes back as null, and the caller's dereference then fails the
        // test.
        return null;
    }

    // runs a started service with its intent as Android would, then delivers its broadcasts
    private Intent run(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component and must extend IntentService, or asSubclass
        // throws.
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        // handleIntent runs onHandleIntent on the test thread, so the job is finished before
        // idle() delivers its broadcasts.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        idle();
        return intent;
    }

    private Intent run(Class<?> expected) throws ClassNotFoundException {
        // Pops the oldest start not yet taken, so the class check also checks the order in which
        // the code started its services.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return run(intent);
    }

    private void start(String action, String extra, String value) {
        // Flags 0 and start id 1; each call builds a fresh intent.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(extra, value), 0, 1);
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheAndSavesTheCache() throws Exception {
        // Choosing a cache file starts an AudioCacheLoader, which the next line expects and runs.
        service.setCurrentFile("one");
        run(AudioCacheLoader.class);
        String url = base + "/track1.mp3";
        start("DOWNLOAD", FROM_URI, url);
        run(FileDownloader.class);

        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.saved);
        assertEquals(1000, new File(item.path).length());
        assertEquals(url, last(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(FROM_URI));
        // Once the download is done, the service is no longer in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The finished download starts an AudioCacheSaver, which writes the file named "one".
        run(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath("one").exists());

        // A URL already in the cache still reports true, but answers with ALREADY_IN_CACHE and the
        // existing path.
        assertTrue(service.download(url));
        idle();
        assertEquals(item.path, last(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // asked to overwrite, it fetches the track again
        Files.write(new File(item.path).toPath(), new byte[10]);
        // Earlier starts are cleared so that the next pop is the downloader started by the
        // overwrite request.
        shadowOf(app).clearStartedServices();
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, url)
                .putExtra(P + "extra.OVERWRITE", true), 0, 1);
        run(FileDownloader.class);
        // The file cut down to 10 bytes is back at 1000, which shows it was fetched again.
        assertEquals(1000, new File(item.path).length());
        // a folder as the target takes the file name from the URL
        File folder = new File(app.getCacheDir(), "tracks");
        folder.mkdirs();
        // A downloader started directly, with a folder as its target and no cache service
        // involved.
        run(new Intent(app, FileDownloader.class).putExtra(FROM_URI, base + "/track7.mp3")
                .putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath()));
        assertEquals(1000, new File(folder, "track7.mp3").length());
        // With no active network, download refuses at once and returns false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "/track2.mp3"));
    }

    @Test
    public void tracksWhoseUrlsEndAlikeGetTheirOwnFiles() throws Exception {
        service.setCurrentFile("alike");
        run(AudioCacheLoader.class);
        // All three end in 01.mp3, and the third differs from the second only by its query string.
        String[] paths = {"/albums/north/01.mp3", "/albums/south/01.mp3", "/albums/south/01.mp3?take=2"};
        List<String> files = new ArrayList<>();
        for (String path : paths) {
            start("DOWNLOAD", FROM_URI, base + path);
            run(FileDownloader.class);
            run(AudioCacheSaver.class);
            CacheItem item = service.getCacheItem(base + path);
            assertEquals(CacheStatus.DOWNLOADED, item.status);
            assertTrue(item.path.endsWith("01.mp3"));
            byte[] expected = new byte[1000];
            // The query is stripped because the server fills the body from the path alone.
            Arrays.fill(expected, (byte) path.replaceFirst("\\?.*", "").hashCode());
            assertTrue(Arrays.equals(expected, Files.readAllBytes(new File(item.path).toPath())));
            files.add(item.path);
        }
        // Three distinct paths show that no download overwrote another's file.
        assertEquals(3, new HashSet<>(files).size());
    }

    @Test
    public void cancelDownloadStopsTheDownloader() throws Exception {
        String url = base + "/big.mp3";
        // Both the download and the cancel start services; their intents are popped in that order.
        service.download(url);
        Intent download = shadowOf(app).getNextStartedService();
        service.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // The server thread runs the cancel through the downloader's onStartCommand while
        // onHandleIntent is still reading.
        midway = () -> downloader.onStartCommand(cancel, 0, 2);
        downloader.onHandleIntent(download);
        idle();

        // The cancelled item ends CANCELLED, with no file at its cache path.
        assertEquals(CacheStatus.CANCELLED, service.getCacheItem(url).status);
        assertFalse(new File(service.getCachePath(url)).exists());
    }

    @Test
    public void refusedDownloadsEndInError() throws Exception {
        // Each case pairs a path with text its error message must hold: the 404 status or the
        // refused content type.
        String[][] cases = {{"/missing.mp3", "404"}, {"/page.mp3", "text/html"}};
        for (String[] refused : cases) {
            String url = base + refused[0];
            service.download(url);
            run(FileDownloader.class);
            assertEquals(CacheStatus.ERROR, service.getCacheItem(url).status);
            Intent error = last(P + "AudioCache.broadcast.ERROR");
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(refused[1]));
            assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        }

        // one that fails after another cache file was chosen is no longer counted as downloading
        String late = base + "/missing-late.mp3";
        service.download(late);
        // The cache file is switched after the download was queued but before the downloader runs.
        service.setCurrentFile("other");
        run(FileDownloader.class);
        assertFalse(service.isDownloading(late));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A downloader intent with no extras must answer with the invalid-parameters message.
        run(new Intent(app, FileDownloader.class));
        assertEquals(app.getString(R.string.error_invalid_parameters),
                last(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = base + "/track4.mp3";
        service.download(url);
        run(FileDownloader.class);
        String path = service.getCachePath(url);
        start("DELETE", FROM_URI, url);
        idle();

        assertFalse(new File(path).exists());
        // After the delete the item is back to READY and no longer counts as cached.
        assertEquals(CacheStatus.READY, service.getCacheItem(url).status);
        assertFalse(service.isCached(url));
        assertEquals(path, last(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void cacheFilesAreSavedLoadedAndSwitched() throws Exception {
        String url = base + "/track5.mp3";
        String early = base + "/before-any-file.mp3";
        // An entry marked before any cache file is chosen is still cached after the loader for
        // "five" runs.
        service.markSaved(early, true);
        service.setCurrentFile("five");
        run(AudioCacheLoader.class);
        assertTrue(service.isCached(early));
        assertEquals("", last(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
        service.setStatus(url, CacheStatus.DOWNLOADED);
        service.markSaved(url, true);
        // With a null file name, the save targets the current file, which the SAVED reply below
        // names as "five".
        start("SAVE_CACHE", FILENAME, null);
        Intent save = shadowOf(app).getNextStartedService();
        // Called directly, so the saver's reply waits in the main looper until idle() runs.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // a change after the saver wrote and before its reply arrives is still to be saved
        Thread.sleep(2);
        service.setStatus(base + "/late.mp3", CacheStatus.DOWNLOADED);
        idle();
        assertEquals("five", last(P + "AudioCache.broadcast.SAVED").getStringExtra(FILENAME));
        // ONLY_IF_CHANGED still leads to a saver, which run() expects, because of the late change.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        run(AudioCacheSaver.class);

        // Switching files saves "five" and then loads "six", which does not hold url.
        service.setCurrentFile("six");
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        assertFalse(service.isCached(url));

        AudioCacheService.registerCacheMap("five", null);
        // Loading "five" by action and then switching back to it shows url again.
        start("LOAD_CACHE", FILENAME, "five");
        run(AudioCacheLoader.class);
        service.setCurrentFile("five");
        assertTrue(service.isCached(url));
    }

    @Test
    public void anOldCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        String url = base + "/track6.mp3";
        service.setCurrentFile("current");
        run(AudioCacheLoader.class);
        // The old map is written to a file named "old", holding one saved entry.
        AudioCacheMap old = new AudioCacheMap(null);
        old.markSaved(url, true);
        old.save(app, "old");

        // Loading the old file merges its entry into the current map, deletes the file and names
        // it in LOADED.
        service.loadIfNotCached("old");
        run(AudioCacheLoader.class);
        assertTrue(service.isCached(url));
        assertFalse(app.getFileStreamPath("old").exists());
        assertEquals("old", last(P + "AudioCache.broadcast.LOADED").getStringExtra(FILENAME));
        service.loadIfNotCached("old");
        // Once merged, a second request starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = base + "/track7.mp3";
        service.setCurrentFile("seven");
        run(AudioCacheLoader.class);
        service.download(url);
        Intent download = shadowOf(app).getNextStartedService();
        // Switching to "eight" before the download runs saves "seven" and loads "eight".
        service.setCurrentFile("eight");
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        run(download);
        // After the download, an AudioCacheUpdater records it in "seven" on disk, while the
        // current map "eight" stays without it.
        run(AudioCacheUpdater.class);

        assertEquals(url, last(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(FROM_URI));
        assertFalse(service.isCached(url));
        AudioCacheMap seven = new AudioCacheMap(null);
        seven.load(app, "seven");
        assertTrue(seven.isCached(url));
        assertTrue(new File(seven.getPath(url)).exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientReadsItems() throws Exception {
        // onBind hands back a ServiceBinder, and getService gives the client the service itself;
        // the generic cast is unchecked.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        String url = base + "/track8.mp3";
        bound.download(url);
        run(FileDownloader.class);

        assertEquals(CacheStatus.DOWNLOADED, bound.getCacheItem(url).status);
        assertTrue(bound.isCached(url));
        assertTrue(bound.isDownloaded(url));
        assertTrue(new File(bound.getCachePath(url)).exists());
        assertFalse(bound.isCached(base + "/other.mp3"));
    }
}
