/*
 * Binds AudioScreenActivity to this screen's playlist manager, resource arrays and six labels:
 * title, artist, album, year, comment and location. requestTrackInfo clears errorMessage, shows
 * dialog 3 and starts a load. Its callback keeps the message only for codes -3 and -1, and
 * otherwise calls onTrackLoaded. deliverTrack then gets that message, the result and three
 * handlers: a toast, a fallback that fills title and location from the item, and a result callback
 * that also takes artist, album and year from TrackInfo.
 */
package com.lanviro.passengertopmusicfree;

import android.content.Intent;

/**
 * Audio screen 472457: its playlist comes from Audio472457_PlaylistManager.
 */
public class Audio472457 extends AudioScreenActivity {

    String errorMessage;
    /**
     * Both filling handlers set trackLocation from the item's url and always set trackComment to
     * an empty string.
     */
    String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackLocation;
    boolean trackInfoShown;

    public Audio472457() {
        super(Audio472457_PlaylistManager.getPrefix(),
              R.array.audio472457_files, R.array.audio472457_titles,
              R.array.audio472457_descriptions, R.array.audio472457_track_types,
              R.string.label_title,
              R.string.label_artist,
              R.string.label_album,
              R.string.label_year,
              R.string.label_comment,
              R.string.label_location);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472457_PlaylistManager.getPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472457_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        errorMessage = null;
        showDialog(3);
        trackLoader = TrackLoader.load(item, new Audio472457_ItemLoadCallback(this, item));
    }

    @Override
    String[] trackInfoValues() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackLocation};
    }

    /**
     * Needs at least six values, in the order trackInfoValues returns them.
     */
    @Override
    void setTrackInfoValues(String[] values) {
        trackTitle = values[0];
        trackArtist = values[1];
        trackAlbum = values[2];
        trackYear = values[3];
        trackComment = values[4];
        trackLocation = values[5];
    }

    @Override
    boolean isTrackInfoShown() {
        return trackInfoShown;
    }

    @Override
    void setTrackInfoShown(boolean shown) {
        trackInfoShown = shown;
    }

    /** Handles a loaded track on the loader's thread. */
    void onTrackLoaded(AudioItem item, TrackResult result) {
        deliverTrack(errorMessage, result, new Audio472457_TrackInfoErrorRunnable(this),
                     new Audio472457_ItemLoadRunnable(this, item), new Audio472457_ItemResultCallback(this, item));
    }
}
