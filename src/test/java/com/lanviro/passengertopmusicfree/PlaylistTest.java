/*
 * Tests the playlist loader and expander under Robolectric, using the application's private file
 * storage. One loader saves a playlist and a fresh loader reads it back; the test checks the
 * recorded timestamp and the id. Malformed file contents must leave the loader failed with no
 * playlist and must not throw. A cancellation made on another thread must stop both a loader and
 * an expander.
 */
package com.lanviro.passengertopmusicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The loader's and the expander's rules that the managers' jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loaderRecordsWhenThePlaylistWasSaved() throws Exception {
        // The before and after readings bracket the save, so the test needs no exact clock value.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(new Playlist("mix-1", "Morning mix")).save(app, "mix.playlist");
        long after = System.currentTimeMillis();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "mix.playlist");
        assertTrue((loader.timestamp >= before) && (loader.timestamp <= after));
        assertEquals("mix-1", loader.getPlaylist(app).id);
    }

    @Test
    public void unreadableContentEndsFailedWithoutThrowing() throws Exception {
        // Four malformed contents: no key lines at all, a non-numeric item count, no id line, and
        // an id holding a backslash-u escape whose digits are not hex.
        for (String content : new String[] {"not a playlist", "timestamp=1\nid=mix-1\nitems=many",
                                            "timestamp=1\nitems=0", "timestamp=1\nitems=0\nid=\\uZZZZ"}) {
            // Each pass overwrites the same file, so the loader only ever sees the current
            // content.
            try (OutputStream out = app.openFileOutput("bad.playlist", Context.MODE_PRIVATE)) {
                out.write(content.getBytes("UTF-8"));
            }
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, "bad.playlist");
            // The content is the assertion message, so a failure names the input that caused it.
            assertTrue(content, loader.isFailed());
            assertNull(loader.getPlaylist(app));
        }
    }

    @Test
    public void cancelFromAnotherThreadStopsTheLoaderAndTheExpander() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("mix-1", "Morning mix")).save(app, "mix.playlist");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mix-1", "Morning mix");
        String[] one = {"x"};
        // One track is added before cancelling, so the later size check can show that the expander
        // kept it and appended nothing after.
        expander.addTracks(one, one, one, one);
        // Joining the canceller makes both cancellations complete before the load starts.
        Thread canceller = new Thread(() -> {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            expander.cancel();
        });
        canceller.start();
        canceller.join();

        loader.load(app, "mix.playlist");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(app));
        // After cancellation, addTracks adds nothing and build returns null.
        assertNull(expander.addTracks(one, one, one, one).build());
        assertEquals(1, expander.items.size());
        assertTrue(expander.isCancelled());
    }
}
