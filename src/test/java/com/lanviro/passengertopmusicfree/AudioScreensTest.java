/*
 * Each screen is built and set up with Robolectric, and the playlist manager jobs it starts are
 * run by hand. `runNextService` takes the next service intent the screen started, runs that
 * IntentService on this thread, then idles the main looper so the results reach the screen. Tests
 * check the track list, the header image and the track info flow. In that flow a tap shows a
 * progress dialog while the screen's `trackLoader` reads metadata primed through
 * `ShadowMediaMetadataRetriever`. Every controller goes into `started` so it can be torn down
 * after the test.
 */
package com.lanviro.passengertopmusicfree;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The six screens, each started as Android starts it, with its manager run on the intents it gets. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

    /** Each screen, a field it shows from a tagged track beyond artist and album, and one from an untagged item. */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row holds the screen number, a tagged-track value and an untagged-item value. The
        // number makes the activity class name `Audio<number>` and the track URLs. The screens
        // differ in which extra tag they show, title, year or genre, and whether an untagged item
        // shows its description or its URL.
        return Arrays.asList(new Object[][] {
            {"471013", "Jazz", "Placeholder track 2"},
            {"472452", "Jazz", "Placeholder track 2"},
            {"472455", "Tagged title", "https://example.com/audio/472455/track2.mp3"},
            {"472457", "1999", "https://example.com/audio/472457/track2.mp3"},
            {"472459", "Jazz", "https://example.com/audio/472459/track2.mp3"},
            {"472461", "Jazz", "Placeholder track 2"},
        });
    }

    private final String number;
    private final String taggedField;
    private final String itemField;
    /**
     * Every controller `start` creates is added here, so `destroyScreens` can finish those a test
     * left running.
     */
    private final List<ActivityController<? extends AudioScreenActivity>> started = new ArrayList<>();

    public AudioScreensTest(String number, String taggedField, String itemField) {
        this.number = number;
        this.taggedField = taggedField;
        this.itemField = itemField;
    }

    @After
    public void destroyScreens() {
        for (ActivityController<? extends AudioScreenActivity> controller : started) {
            // Skips controllers a test already destroyed itself, as
            // `trackInfoSurvivesTheScreenCreatedAgain` does with the first screen.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    @Test
    public void opensAndListsItsPlaylist() throws Exception {
        AudioScreenActivity first = start();
        // The first started service is expected to be the LOAD; the screen has no saved file at
        // this point.
        runNextService(); // LOAD: nothing saved yet
        runNextService(); // EXPAND the screen's arrays, then save them
        assertListed(first);
        assertHeaderShown(first);

        AudioScreenActivity later = start();
        runNextService(); // LOAD the saved file
        // After a load from the saved file the screen must not ask for another expansion, so no
        // further service intent is queued.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertListed(later);
    }

    @Test
    public void showsTrackInfoOnATap() throws Exception {
        tagTrack1();
        AudioScreenActivity screen = listed();

        // Position 0 is `track(1)`, the track tagged by `tagTrack1`, so its dialog must show the
        // artist, the album and this screen's extra field.
        String tagged = trackInfo(screen, 0);
        assertTrue(tagged, tagged.contains("An artist") && tagged.contains("An album") && tagged.contains(taggedField));
        close(screen);
        // Position 1 is `track(2)`, which has no metadata, so the dialog falls back to `itemField`
        // and must not borrow the tagged artist.
        String untagged = trackInfo(screen, 1);
        assertTrue(untagged, untagged.contains(itemField) && !untagged.contains("An artist"));
        close(screen);

        // Makes reading `track(1)`, the item at position 0, throw, so the next tap takes the
        // failure path: no progress dialog remains and a toast is shown instead.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(track(1)), new IllegalArgumentException("unreachable"));
        tap(screen, 0);
        awaitTrack(screen);
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoSurvivesTheScreenCreatedAgain() throws Exception {
        tagTrack1();
        AudioScreenActivity screen = listed();
        String shown = trackInfo(screen, 0);
        // Destroys the first screen while the info dialog is still showing, so `start()` below
        // creates it again as after a configuration change.
        started.get(0).pause().stop().destroy();

        // The new screen must have its dialog with id 2 showing with the same message, without any
        // service being run first.
        Dialog after = shadowOf(start()).getDialogById(2);
        assertTrue(after.isShowing());
        assertEquals(shown, shadowOf((AlertDialog) after).getMessage().toString());
    }

    /**
     * Builds the URL of the k-th track, counting from 1, for this screen. Metadata is keyed by
     * this string, so it has to equal the URL the screen's arrays give the item.
     */
    private String track(int k) {
        return "https://example.com/audio/" + number + "/track" + k + ".mp3";
    }

    private void tagTrack1() {
        ShadowMediaMetadataRetriever.addMetadata(track(1), METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(track(1), METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(track(1), METADATA_KEY_ALBUM, "An album");
        ShadowMediaMetadataRetriever.addMetadata(track(1), METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(track(1), METADATA_KEY_GENRE, "Jazz");
    }

    /** Starts the screen with its manager holding no playlist, as after a fresh process start. */
    private AudioScreenActivity start() throws Exception {
        // Loads the activity class by name from the test's own package, so for number `471013`
        // this is `Audio471013`, cast to the shared `AudioScreenActivity` base.
        ActivityController<? extends AudioScreenActivity> controller = Robolectric.buildActivity(
                Class.forName(getClass().getPackage().getName() + ".Audio" + number).asSubclass(AudioScreenActivity.class));
        // Must run before `setup()`, which runs the activity's start-up. Otherwise the screen
        // would find a playlist left by an earlier test and skip the LOAD that `runNextService`
        // expects.
        controller.get().setCurrentPlaylist(null);
        started.add(controller);
        return controller.setup().get();
    }

    /**
     * Starts a screen and runs its LOAD and then its EXPAND, leaving it with both tracks listed.
     */
    private AudioScreenActivity listed() throws Exception {
        AudioScreenActivity screen = start();
        runNextService();
        runNextService();
        return screen;
    }

    /**
     * Requires a pending service intent; `getNextStartedService` removes it from the queue, so
     * each call handles the next one in order.
     */
    private static void runNextService() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        // `handleIntent` runs the job on this thread, so it has finished before the main looper is
        // idled. Idling then delivers whatever the job posted back to the screen.
        Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void assertListed(AudioScreenActivity screen) {
        // Builds and binds a view holder by hand at position 1, which needs no layout pass; the
        // second track's title must appear as the row's text.
        RecyclerView list = screen.findViewById(R.id.tracks);
        RecyclerView.Adapter adapter = list.getAdapter();
        assertEquals(2, adapter.getItemCount());
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 1);
        assertEquals("Track 2", ((TextView) holder.itemView).getText().toString());
    }

    /** Waits for Glide to put the header's drawable in, then checks that its width sets its height. */
    private static void assertHeaderShown(AudioScreenActivity screen) throws InterruptedException {
        ImageView header = screen.findViewById(R.id.header);
        // Glide loads off the main thread, so this polls up to 500 times at 10 ms, about five
        // seconds, idling the looper each time so a finished load can be set.
        for (int i = 0; i < 500 && header.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Measures at an exact width of 480 with no height limit. The expected height 270 is 480 ×
        // 9 / 16, so the header must derive its height from its width.
        header.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                       View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(270, header.getMeasuredHeight());
    }

    /** Taps the track at the position, which shows the progress dialog. */
    private static void tap(AudioScreenActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.tracks);
        // `findViewHolderForAdapterPosition` only finds holders for laid-out children, so the list
        // is measured and laid out at 480 by 800 before the click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    }

    private static void awaitTrack(AudioScreenActivity screen) throws InterruptedException {
        // Waits for the screen's `trackLoader` to finish, then idles the main looper so the result
        // it posted (dialog or toast) is handled.
        screen.trackLoader.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a track and returns the text of the track info dialog that follows. */
    private static String trackInfo(AudioScreenActivity screen, int position) throws InterruptedException {
        tap(screen, position);
        awaitTrack(screen);
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
        // The dialog with id 2 must be the info `AlertDialog`, not the progress dialog that the
        // tap showed under id 3.
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing() && !(info instanceof ProgressDialog));
        return shadowOf((AlertDialog) info).getMessage().toString();
    }

    private static void close(AudioScreenActivity screen) {
        ((AlertDialog) shadowOf(screen).getDialogById(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
