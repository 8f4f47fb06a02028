/*
 * Tests TrackLoader.load, which reads an audio item's tags and reports through a callback; each
 * test joins the returned loader before checking. The recorder logs every callback in order. A
 * tagged source yields only a loaded call with its artist. Each failure yields an error code and
 * then a loaded call with no track info: -2 for an untagged local path, -1 when the source cannot
 * be opened, -3 when reading tags throws. A shadow retriever that blocks on a latch lets the last
 * test cancel mid-read and expect no calls.
 */
package com.lanviro.passengertopmusicfree;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackLoaderTest {

    /** A retriever whose tags cannot be read; reading waits until {@link #reading} opens. */
    @Implements(MediaMetadataRetriever.class)
    public static class UnreadableTags extends ShadowMediaMetadataRetriever {
        /**
         * Static and volatile because each test swaps the latch and the loader thread reads it; a
         * count of zero means no wait.
         */
        static volatile CountDownLatch reading = new CountDownLatch(0);

        @Implementation
        @Override
        protected String extractMetadata(int key) {
            try {
                reading.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still throws, so an interrupted read fails the
                // same way.
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException("unreadable tags");
        }
    }

    /**
     * Synchronized because the loader thread adds entries while the test thread clears and reads
     * them.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final TrackLoader.LoadCallback recorder = new TrackLoader.LoadCallback() {
        @Override
        public void onLoaded(TrackResult result) {
            // Logging null for a missing track info separates a tagged load from a load that
            // carries no info.
            calls.add("loaded " + (result.trackInfo == null ? null : result.trackInfo.artist));
        }

        @Override
        public void onError(String message, int code) {
            calls.add("error " + code);
        }
    };

    private TrackLoader start(String source) {
        return TrackLoader.load(new AudioItem("Track", "A track", source, "audio/mpeg"), recorder);
    }

    private List<String> load(String source) throws InterruptedException {
        // Cleared before each load, since one test runs several loads against the shared list.
        calls.clear();
        // Joining first ensures every callback is recorded before the list is returned.
        start(source).join();
        return calls;
    }

    @Test
    public void endsWithTheTagsOrNoneAfterItsErrorCode() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("https://example.com/tagged.mp3", METADATA_KEY_ARTIST, "An artist");
        // Opening this source throws, which the test expects to report as -1.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("https://example.com/gone.mp3"),
                                                  new IllegalArgumentException("cannot open"));

        assertEquals(Arrays.asList("loaded An artist"), load("https://example.com/tagged.mp3"));
        assertEquals(Arrays.asList("error -2", "loaded null"), load("/sdcard/Music/untagged.mp3"));
        assertEquals(Arrays.asList("error -1", "loaded null"), load("https://example.com/gone.mp3"));
    }

    @Test
    @Config(shadows = UnreadableTags.class)
    public void aFailedReadIsMinusThree() throws Exception {
        // Reset to zero because the static latch outlives a test; the read then throws at once.
        UnreadableTags.reading = new CountDownLatch(0);
        assertEquals(Arrays.asList("error -3", "loaded null"), load("https://example.com/broken.mp3"));
    }

    @Test
    @Config(shadows = UnreadableTags.class)
    public void aCancelledLoadReportsNothing() throws Exception {
        // A count of one holds the read open, so cancel lands while the loader is blocked;
        // countDown then lets it finish.
        UnreadableTags.reading = new CountDownLatch(1);
        TrackLoader loader = start("https://example.com/slow.mp3");
        loader.cancel();
        UnreadableTags.reading.countDown();
        loader.join();
        assertEquals(Collections.emptyList(), calls);
    }
}
