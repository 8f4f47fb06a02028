/*
 * Ties AudioScreenActivity to this screen's playlist manager, resource arrays and six labels:
 * title, artist, album, genre, comment and description. requestTrackInfo resets trackInfoError,
 * shows dialog 3 and keeps the TrackLoader it starts. The loader's callback records the message
 * for codes -3 and -1, and otherwise calls onTrackLoaded. That method gives deliverTrack the
 * stored error, the result and three handlers bound to this screen: a toast, a fallback using only
 * the item's title and description, and a result callback that adds artist, album and genre.
 */
package com.lanviro.passengertopmusicfree;

import android.content.Intent;

/**
 * Audio screen 472452: its playlist comes from Audio472452_PlaylistManager.
 */
public class Audio472452 extends AudioScreenActivity {

    String trackInfoError;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    /**
     * Set true by both filling handlers just before dialog 2 opens, and read back through
     * isTrackInfoShown.
     */
    boolean trackInfoReady;

    public Audio472452() {
        super(Audio472452_PlaylistManager.getActionPrefix(),
              R.array.audio472452_files, R.array.audio472452_titles,
              R.array.audio472452_descriptions, R.array.audio472452_track_types,
              R.string.label_title,
              R.string.label_artist,
              R.string.label_album,
              R.string.label_genre,
              R.string.label_comment,
              R.string.label_description);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472452_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472452_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        trackInfoError = null;
        showDialog(3);
        trackLoader = TrackLoader.load(item, new Audio472452_ItemLoadCallback(this, item));
    }

    @Override
    String[] trackInfoValues() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
    }

    @Override
    void setTrackInfoValues(String[] values) {
        // Needs six entries in trackInfoValues order: title, artist, album, genre, comment,
        // description.
        infoTitle = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoGenre = values[3];
        infoComment = values[4];
        infoDescription = values[5];
    }

    @Override
    boolean isTrackInfoShown() {
        return trackInfoReady;
    }

    @Override
    void setTrackInfoShown(boolean shown) {
        trackInfoReady = shown;
    }

    /** Handles a loaded track on the loader's thread. */
    void onTrackLoaded(AudioItem item, TrackResult result) {
        deliverTrack(trackInfoError, result, new Audio472452_TrackInfoErrorRunnable(this),
                     new Audio472452_ItemLoadRunnable(this, item), new Audio472452_ItemResultCallback(this, item));
    }
}
