/*
 * Binds AudioScreenActivity to this screen's playlist manager, resource arrays and six labels:
 * title, artist, album, genre, comment and description. A track info request clears
 * loadErrorMessage, shows dialog 3 and stores the TrackLoader it starts with a callback bound to
 * this activity and item. When loading finishes, onTrackLoaded passes loadErrorMessage and the
 * result to deliverTrack with three handlers. These are a toast runnable, a fallback that fills
 * only title and description from the item, and a result callback that adds artist, album and
 * genre from TrackInfo.
 */
package com.lanviro.passengertopmusicfree;

import android.content.Intent;

/**
 * Audio screen 472461: its playlist comes from Audio472461_PlaylistManager.
 */
public class Audio472461 extends AudioScreenActivity {

    /**
     * Stays null unless the load callback reports code -3 or -1, because requestTrackInfo clears
     * it first.
     */
    String loadErrorMessage;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoDescription;
    boolean trackInfoReady;

    public Audio472461() {
        super(Audio472461_PlaylistManager.getActionPrefix(),
              R.array.audio472461_files, R.array.audio472461_titles,
              R.array.audio472461_descriptions, R.array.audio472461_track_types,
              R.string.label_title,
              R.string.label_artist,
              R.string.label_album,
              R.string.label_genre,
              R.string.label_comment,
              R.string.label_description);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        loadErrorMessage = null;
        showDialog(3);
        trackLoader = TrackLoader.load(item, new Audio472461_ItemLoadCallback(this, item));
    }

    @Override
    String[] trackInfoValues() {
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoDescription};
    }

    @Override
    void setTrackInfoValues(String[] values) {
        trackInfoTitle = values[0];
        trackInfoArtist = values[1];
        trackInfoAlbum = values[2];
        trackInfoGenre = values[3];
        trackInfoComment = values[4];
        trackInfoDescription = values[5];
    }

    @Override
    boolean isTrackInfoShown() {
        return trackInfoReady;
    }

    @Override
    void setTrackInfoShown(boolean shown) {
        // Both filling handlers also set trackInfoReady to true directly, just before dialog 2
        // opens.
        trackInfoReady = shown;
    }

    /** Handles a loaded track on the loader's thread. */
    void onTrackLoaded(AudioItem item, TrackResult result) {
        deliverTrack(loadErrorMessage, result, new Audio472461_TrackInfoErrorRunnable(this),
                     new Audio472461_ItemLoadRunnable(this, item), new Audio472461_ItemResultCallback(this, item));
    }
}
