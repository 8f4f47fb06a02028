/*
 * Checks three pieces under Robolectric: an AudioCacheMap written to a named file and read back,
 * one map merged into another with a listener hearing file deletions, and UrlFetcher against a
 * local HttpServer. The map tests fill entries by URL with setPath, markSaved, setStatus and
 * setProgress, then compare fields item by item. The fetch test counts the progress reports a
 * recording listener receives, first for a full fetch and then for one it cancels.
 */
package com.lanviro.passengertopmusicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanviro.passengertopmusicfree.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules the cache's jobs rest on: the saved map, merging and UrlFetcher's progress.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {
    /**
     * Robolectric's application gives save and load somewhere to write, and gives the fetch its
     * files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aMapWrittenAndReadBackHoldsTheSameEntries() throws Exception {
        // The constructor argument hears deletions during a merge; none happens in this test, so
        // null is passed.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("http://a/1.mp3", "/music/1.mp3");
        map.markSaved("http://a/1.mp3", true);
        map.setStatus("http://a/1.mp3", CacheStatus.DOWNLOADED);
        // u2 gets a status and progress but no path, so an entry without a file must round-trip
        // too.
        map.setStatus("http://a/2.mp3", CacheStatus.ERROR);
        map.setProgress("http://a/2.mp3", 40);
        map.save(app, "rules");

        AudioCacheMap read = new AudioCacheMap(null);
        read.load(app, "rules");
        for (String url : new String[] {"http://a/1.mp3", "http://a/2.mp3"}) {
            CacheItem expected = map.getItem(url), item = read.getItem(url);
            assertEquals(expected.path, item.path);
            assertEquals(expected.status, item.status);
            assertEquals(expected.progress, item.progress);
            assertEquals(expected.saved, item.saved);
        }
        // A URL that was never set must not turn up as cached after the load.
        assertFalse(read.isCached("http://a/3.mp3"));
    }

    @Test
    public void mergingKeepsOneFileOfAUrlHeldTwiceAndReportsTheOthersDeletion() throws Exception {
        // Both are real temp files so that the test can see on disk which one the merge removes.
        File kept = File.createTempFile("kept", ".mp3"), other = File.createTempFile("other", ".mp3");
        List<String> deletions = new ArrayList<>();
        // Each deletion is recorded as "from path deleted"; the assertion below expects exactly
        // one, for the incoming copy of u1, with deleted true.
        AudioCacheMap map = new AudioCacheMap((from, path, deleted) -> deletions.add(from + " " + path + " " + deleted));
        map.setPath("u1", kept.getPath());
        map.markSaved("u1", true);
        map.setStatus("u2", CacheStatus.ERROR);
        AudioCacheMap incoming = new AudioCacheMap(null);
        incoming.setPath("u1", other.getPath());
        incoming.markSaved("u1", true);
        incoming.setPath("u2", "/music/2.mp3");
        incoming.markSaved("u2", true);
        incoming.setStatus("u3", CacheStatus.QUEUED);

        map.mergeFrom(incoming);
        // u1 is held by both maps with a saved file; the current map's path wins and the incoming
        // copy's file goes.
        assertEquals(kept.getPath(), map.getPath("u1"));
        assertTrue(kept.exists());
        assertFalse(other.exists());
        assertEquals("[u1 " + other.getPath() + " true]", deletions.toString());
        // a finished download stands over an unfinished entry, and new URLs join
        assertEquals("/music/2.mp3", map.getPath("u2"));
        assertEquals(CacheStatus.QUEUED, map.getStatus("u3"));
    }

    /**
     * Records the progress reported, and cancels at the report given (0 never).
     */
    private static final class Progress implements UrlFetcher.FetchListener {
        /**
         * Reports are kept in arrival order; cancelAt counts reports from 1.
         */
        final List<Long> reports = new ArrayList<>();
        final int cancelAt;
        long total;

        Progress(int cancelAt) {
            this.cancelAt = cancelAt;
        }

        @Override
        public int getUpdateThreshold() {
            // Against the 100000-byte body, reads of at most 8192 bytes cross 30000 at most three
            // times, and the end report makes at most four.
            return 30000;
        }

        @Override
        public boolean onProgress(long bytes) {
            reports.add(bytes);
            // The list already holds the new report, so its size is at least 1 and a cancelAt of 0
            // never matches.
            return reports.size() == cancelAt;
        }

        @Override
        public void setTotalBytes(long total) {
            this.total = total;
        }
    }

    @Test
    public void urlFetcherReportsEachThresholdAndTheEndAndStopsWhenCancelled() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A Content-Length of 100000 is what fetch passes on to setTotalBytes.
            exchange.sendResponseHeaders(200, 100000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) out.write(new byte[1000]);
            } catch (java.io.IOException ignored) {
                // the client stopped reading
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        File to = new File(app.getFilesDir(), "track.mp3");
        try {
            Progress progress = new Progress(0);
            // A null collection of unacceptable types skips the content-type check.
            UrlFetcher.fetch(url, to, "audio/*", null, progress);
            assertEquals(100000, progress.total);
            assertEquals(100000, to.length());
            List<Long> reports = progress.reports;
            assertEquals(100000L, (long) reports.get(reports.size() - 1));
            for (int i = 0; i < reports.size() - 1; i++) {
                // Every report but the last is at least the threshold past the one before, and the
                // first is measured from 0.
                assertTrue(reports.get(i) - (i == 0 ? 0 : reports.get(i - 1)) >= 30000);
            }
            assertTrue(reports.size() >= 2 && reports.size() <= 4);

            // Cancelling at the first report makes fetch return normally and delete the partial
            // file in its finally block.
            Progress cancelling = new Progress(1);
            UrlFetcher.fetch(url, to, "audio/*", null, cancelling);
            assertEquals(1, cancelling.reports.size());
            assertFalse(to.exists());
        } finally {
            // Stopped in finally so the server's threads end even when an assertion fails.
            server.stop(0);
        }
    }
}
