/*
 * Runs each playlist manager service directly, without a screen. The `Manager` holder gives every
 * manager's differently named static members one shape. Before each test the static playlist is
 * cleared, a fresh service is built, and a local receiver collects the manager's five broadcast
 * actions. `handle` then calls `onHandleIntent` on the test thread and idles the main looper, so
 * every broadcast of that job has arrived before the asserts. `onStatus` listens to the manager's
 * preferences file to see each status as it is stored, either recording it or injecting a CANCEL
 * while a job is under way.
 */
package com.lanviro.passengertopmusicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The jobs of the six playlist managers, each driven through the intents a screen sends it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras share this one prefix for every manager, whereas actions and broadcasts carry the
     * screen's name (see `prefix`).
     */
    private static final String EXTRA = "com.lanviro.passengertopmusicfree.PlaylistManager.extra.";

    /** One manager and its own names for the static members a screen calls. */
    static final class Manager {
        /**
         * The screen's class name, e.g. `Audio471013`. It names the test run and builds the action
         * prefix, the preferences file name and the resource array names.
         */
        final String screen;
        // the field the manager carries over to the expander right after constructing it
        final String carried;
        final Class<? extends IntentService> type;
        /**
         * Method references to the manager's static playlist setter and getter, load-intent
         * factory and status reader. The names differ per manager (`setLoadedPlaylist`,
         * `setPlaylist`, `setCurrentPlaylist`, `buildLoadIntent`, `readStatus` and so on).
         */
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> playlist;
        final BiFunction<Context, String, Intent> loadIntent;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * For the last two managers these slots take `isLoadingOrExpanding` and
         * `isSavingOrExpanding`. The status test still expects the same letters from all six.
         */
        final Predicate<ContextWrapper> isLoading;
        final Predicate<ContextWrapper> isSaving;
        final Predicate<ContextWrapper> isExpanding;

        Manager(String screen, String carried, Class<? extends IntentService> type,
                Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist,
                BiFunction<Context, String, Intent> loadIntent,
                Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> isLoading,
                Predicate<ContextWrapper> isSaving, Predicate<ContextWrapper> isExpanding) {
            this.screen = screen;
            this.carried = carried;
            this.type = type;
            this.setPlaylist = setPlaylist;
            this.playlist = playlist;
            this.loadIntent = loadIntent;
            this.status = status;
            this.isLoading = isLoading;
            this.isSaving = isSaving;
            this.isExpanding = isExpanding;
        }

        @Override
        public String toString() {
            // The `{0}` name pattern calls this, so each parameterized run is labelled with the
            // screen name.
            return screen;
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {new Manager("Audio471013", "version", Audio471013_PlaylistManager.class,
                Audio471013_PlaylistManager::setCurrentPlaylist, Audio471013_PlaylistManager::getCurrentPlaylist,
                Audio471013_PlaylistManager::createLoadIntent, Audio471013_PlaylistManager::getStatus,
                Audio471013_PlaylistManager::isLoading, Audio471013_PlaylistManager::isSaving,
                Audio471013_PlaylistManager::isExpanding)},
            {new Manager("Audio472452", "version", Audio472452_PlaylistManager.class,
                Audio472452_PlaylistManager::setCurrentPlaylist, Audio472452_PlaylistManager::getCurrentPlaylist,
                Audio472452_PlaylistManager::buildLoadIntent, Audio472452_PlaylistManager::readStatus,
                Audio472452_PlaylistManager::isLoading, Audio472452_PlaylistManager::isSaving,
                Audio472452_PlaylistManager::isExpanding)},
            {new Manager("Audio472455", "imageUrl", Audio472455_PlaylistManager.class,
                Audio472455_PlaylistManager::setLoadedPlaylist, Audio472455_PlaylistManager::getLoadedPlaylist,
                Audio472455_PlaylistManager::createLoadIntent, Audio472455_PlaylistManager::readStatus,
                Audio472455_PlaylistManager::isLoading, Audio472455_PlaylistManager::isSaving,
                Audio472455_PlaylistManager::isExpanding)},
            {new Manager("Audio472457", "trackType", Audio472457_PlaylistManager.class,
                Audio472457_PlaylistManager::setPlaylist, Audio472457_PlaylistManager::getPlaylist,
                Audio472457_PlaylistManager::createLoadIntent, Audio472457_PlaylistManager::readStatus,
                Audio472457_PlaylistManager::isLoading, Audio472457_PlaylistManager::isSaving,
                Audio472457_PlaylistManager::isExpanding)},
            {new Manager("Audio472459", "version", Audio472459_PlaylistManager.class,
                Audio472459_PlaylistManager::setCurrentPlaylist, Audio472459_PlaylistManager::getCurrentPlaylist,
                Audio472459_PlaylistManager::createLoadIntent, Audio472459_PlaylistManager::readStatus,
                Audio472459_PlaylistManager::isLoadingOrExpanding, Audio472459_PlaylistManager::isSavingOrExpanding,
                Audio472459_PlaylistManager::isExpanding)},
            {new Manager("Audio472461", "title", Audio472461_PlaylistManager.class,
                Audio472461_PlaylistManager::setCurrentPlaylist, Audio472461_PlaylistManager::getCurrentPlaylist,
                Audio472461_PlaylistManager::createLoadIntent, Audio472461_PlaylistManager::readStatus,
                Audio472461_PlaylistManager::isLoadingOrExpanding, Audio472461_PlaylistManager::isSavingOrExpanding,
                Audio472461_PlaylistManager::isExpanding)},
        });
    }

    private final Manager m;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Built anew in `setUp`. The cancel test builds another before its second job.
     */
    private IntentService service;
    /**
     * Kept in a field because Android's SharedPreferences hold change listeners only weakly; a
     * lambda with no other reference could be collected mid-test.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    public PlaylistManagerTest(Manager m) {
        this.m = m;
        // E.g. `com.lanviro.passengertopmusicfree.Audio471013.PlaylistManager.`, to which
        // `action.` or `broadcast.` and a name are appended.
        this.prefix = "com.lanviro.passengertopmusicfree." + m.screen + ".PlaylistManager.";
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                                         "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // A filter with the default category also matches broadcasts that carry it; an intent with
        // a category the filter lacks would not be delivered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The playlist lives in static manager state that outlasts a single test, so each test
        // starts from none.
        m.setPlaylist.accept(null);
        service = Robolectric.buildIntentService(m.type).create().get();
    }

    private Intent intent(String action) {
        // An explicit intent aimed at the manager class, with the action built from this screen's
        // prefix and no data.
        return new Intent(prefix + "action." + action, null, app, m.type);
    }

    /**
     * Looks up the screen's four string arrays by name, e.g. `audio471013_files`, and passes their
     * resource ids with the file name.
     */
    private Intent expandIntent(String filename) {
        String screen = m.screen.toLowerCase();
        Intent intent = intent("EXPAND");
        for (String[] extra : new String[][] {{"FILES_RES_ID", "_files"}, {"TITLES_RES_ID", "_titles"},
                {"DESCRIPTIONS_RES_ID", "_descriptions"}, {"TRACK_TYPES_RES_ID", "_track_types"}}) {
            intent.putExtra(EXTRA + extra[0],
                            app.getResources().getIdentifier(screen + extra[1], "array", app.getPackageName()));
        }
        // SAVE_AFTER_EXPANDING makes the job write the expanded playlist, giving the EXPANDED then
        // SAVED broadcasts the expand test expects.
        return intent.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the intent on this thread as the service's worker would, then delivers its broadcasts. */
    private void handle(Intent intent) {
        // Clearing first makes `sent()` describe only this intent's broadcasts.
        broadcasts.clear();
        // `onHandleIntent` is protected, so it is invoked by reflection. Calling it directly skips
        // IntentService's worker thread, so the job is complete on return.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts of the last intent, each as its action's last word and its STATUS extra. */
    private List<String> sent() {
        List<String> result = new ArrayList<>();
        for (Intent b : broadcasts) {
            String status = b.getStringExtra(EXTRA + "STATUS");
            // Strips the prefix and appends any STATUS extra, so an ERROR broadcast with status
            // `ERROR_EXPANDING` reads `broadcast.ERROR ERROR_EXPANDING`.
            result.add(b.getAction().substring(prefix.length()) + (status == null ? "" : " " + status));
        }
        return result;
    }

    /** Calls back on each status the manager stores (on this thread, as the job runs here). */
    private void onStatus(Consumer<PlaylistStatus> callback) {
        // Ignores which key changed and rereads the status through the manager, so the callback
        // sees the value as stored.
        listener = (prefs, key) -> callback.accept(m.status.apply(app));
        // The file name is the action prefix without its trailing dot.
        app.getSharedPreferences("com.lanviro.passengertopmusicfree." + m.screen + ".PlaylistManager",
                                 Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Every field the load test compares gets a distinct value, and there is one item, so a field
     * lost in the save and load round trip shows up.
     */
    private static Playlist playlist() {
        Playlist p = new Playlist("mix-1", "Morning mix");
        p.description = "Songs for the road";
        p.genre = "pop";
        p.usingDefaultImages = true;
        p.items.add(new AudioItem("Song", "A song", "https://example.com/song.mp3", "audio/mpeg"));
        return p;
    }

    @Test
    public void expandBuildsTracksFromTheArraysAndSavesThem() throws Exception {
        Playlist unexpanded = new Playlist("mix-1", "Morning mix");
        // Sets the field named in `carried` by reflection; the expanded playlist must keep this
        // value, as checked below.
        Playlist.class.getField(m.carried).set(unexpanded, "carried value");
        m.setPlaylist.accept(unexpanded);
        handle(expandIntent("mix.playlist"));

        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), sent());
        assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
        Playlist expanded = m.playlist.get();
        assertEquals("mix-1", expanded.id);
        assertEquals("Morning mix", expanded.name);
        assertEquals("carried value", Playlist.class.getField(m.carried).get(expanded));
        // The screen's arrays hold two entries, so expansion yields two items, and the second is
        // checked field by field.
        assertEquals(2, expanded.items.size());
        AudioItem second = expanded.items.get(1);
        // `substring(5)` drops the leading `Audio`, so `Audio471013` gives `471013`, the part used
        // in the track URL.
        String track = "https://example.com/audio/" + m.screen.substring(5) + "/track2.mp3";
        assertEquals(Arrays.asList("Track 2", "Placeholder track 2", track, "audio/mpeg"),
                     Arrays.asList(second.title, second.description, second.url, second.type));
        assertTrue(app.getFileStreamPath("mix.playlist").exists());

        // With no playlist to expand, the job sends only an ERROR broadcast with status
        // `ERROR_EXPANDING`.
        m.setPlaylist.accept(null);
        handle(expandIntent("mix.playlist"));
        assertEquals(Arrays.asList("broadcast.ERROR ERROR_EXPANDING"), sent());
    }

    @Test
    public void loadBringsBackTheSavedPlaylistWhileItIsFreshEnough() throws Exception {
        // Writes the file through `PlaylistLoader` directly, so the load is tested apart from the
        // manager's own save.
        new Playlist.PlaylistLoader(playlist()).save(app, "mix.playlist");
        handle(m.loadIntent.apply(app, "mix.playlist"));

        assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED"), sent());
        assertEquals("mix-1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
        Playlist loaded = m.playlist.get();
        assertEquals(Arrays.asList("mix-1", "Morning mix", "Songs for the road", "pop", "Song", "A song",
                                   "https://example.com/song.mp3", "audio/mpeg"),
                     Arrays.asList(loaded.id, loaded.name, loaded.description, loaded.genre,
                                   loaded.items.get(0).title, loaded.items.get(0).description,
                                   loaded.items.get(0).url, loaded.items.get(0).type));
        assertTrue(loaded.usingDefaultImages);

        // Sleeping 5 ms makes the file older than the 1 ms allowed by MAX_AGE_MILLISECS, so the
        // same file is now reported STALE.
        Thread.sleep(5);
        handle(m.loadIntent.apply(app, "mix.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED STALE"), sent());

        // A file that exists but cannot be read as a playlist is reported through
        // PLAYLIST_NOT_LOADED with `ERROR_LOADING`, unlike a missing file, which gives NOT_FOUND.
        try (OutputStream out = app.openFileOutput("garbled.playlist", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle(m.loadIntent.apply(app, "garbled.playlist"));
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING"), sent());
        assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(app));

        handle(m.loadIntent.apply(app, "absent.playlist"));
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND"), sent());

        // An empty file name goes to the ERROR broadcast instead of PLAYLIST_NOT_LOADED, with the
        // same stored status.
        handle(m.loadIntent.apply(app, ""));
        assertEquals(Arrays.asList("broadcast.ERROR ERROR_LOADING"), sent());
        assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(app));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        m.setPlaylist.accept(playlist());
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "mix.playlist"));

        assertEquals(Arrays.asList("broadcast.PLAYLIST_SAVED"), sent());
        assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
        // Reads the file back with a separate loader to show that SAVE wrote the playlist set on
        // the manager.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "mix.playlist");
        assertEquals("Morning mix", loader.getPlaylist(app).name);

        // SAVE without a FILENAME extra, and below SAVE with no current playlist, each end in an
        // ERROR broadcast with `ERROR_SAVING`.
        handle(intent("SAVE"));
        assertEquals(Arrays.asList("broadcast.ERROR ERROR_SAVING"), sent());

        m.setPlaylist.accept(null);
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "mix.playlist"));
        assertEquals(Arrays.asList("broadcast.ERROR ERROR_SAVING"), sent());
    }

    @Test
    public void cancelStopsALoadOrAnExpansionUnderWay() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(app, "mix.playlist");
        // The listener fires while the job is still inside `onHandleIntent` on this thread. It
        // passes CANCEL through `onStartCommand`, the entry a real start request uses, so the
        // cancel lands mid-job.
        onStatus(status -> {
            if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
                service.onStartCommand(intent("CANCEL"), 0, 2);
            }
        });
        handle(m.loadIntent.apply(app, "mix.playlist"));
        assertEquals(Arrays.asList("broadcast.ERROR CANCELLED_LOADING"), sent());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status.apply(app));
        // A cancelled load leaves no playlist set.
        assertNull(m.playlist.get());

        Playlist unexpanded = new Playlist("mix-1", "Morning mix");
        m.setPlaylist.accept(unexpanded);
        // The listener stays registered, so the expansion below is cancelled as soon as EXPANDING
        // is stored.
        service = Robolectric.buildIntentService(m.type).create().get();
        handle(expandIntent("mix.playlist"));
        assertEquals(Arrays.asList("broadcast.ERROR CANCELLED_EXPANDING"), sent());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
        // A cancelled expansion leaves the unexpanded playlist in place.
        assertEquals(unexpanded, m.playlist.get());
    }

    @Test
    public void statusHelpersReadWhatTheManagerStored() {
        List<String> seen = new ArrayList<>();
        // Records each stored status with L, S and E for whichever of `isLoading`, `isSaving` and
        // `isExpanding` report true at that moment.
        onStatus(status -> seen.add(status + (m.isLoading.test(app) ? " L" : "") + (m.isSaving.test(app) ? " S" : "")
                                    + (m.isExpanding.test(app) ? " E" : "")));
        m.setPlaylist.accept(new Playlist("mix-1", "Morning mix"));
        handle(expandIntent("mix.playlist"));
        handle(m.loadIntent.apply(app, "mix.playlist"));

        // The expansion stores EXPANDING, EXPANDED, SAVING and SAVED, then the load stores LOADING
        // and FRESH. While EXPANDING all three helpers read true, during SAVING only `isSaving`,
        // and during LOADING only `isLoading`.
        assertEquals(Arrays.asList("EXPANDING L S E", "EXPANDED", "SAVING S", "SAVED", "LOADING L", "FRESH"), seen);
    }
}
