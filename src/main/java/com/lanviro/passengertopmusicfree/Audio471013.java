/*
 * Backs one audio screen by tying the shared AudioScreenActivity to its own playlist manager,
 * resource arrays and six labels: title, artist, album, genre, comment and description.
 * requestTrackInfo clears the stored error, shows dialog 3 and starts a load. The load's callback
 * records the message for codes -3 and -1, and otherwise calls onTrackLoaded. onTrackLoaded hands
 * that error and the result to deliverTrack with three handlers: a toast runnable, a fallback that
 * fills the info from the item alone, and a result callback that also takes artist, album and
 * genre from TrackInfo.
 */
package com.lanviro.passengertopmusicfree;

import android.content.Intent;

/**
 * Audio screen 471013: its playlist comes from Audio471013_PlaylistManager.
 */
public class Audio471013 extends AudioScreenActivity {

    /**
     * Reset to null at each request, so an error from an earlier load is never passed to
     * deliverTrack for a new one.
     */
    String trackInfoError;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    boolean trackInfoReady;

    public Audio471013() {
        super(Audio471013_PlaylistManager.getActionPrefix(),
              R.array.audio471013_files, R.array.audio471013_titles,
              R.array.audio471013_descriptions, R.array.audio471013_track_types,
              R.string.label_title,
              R.string.label_artist,
              R.string.label_album,
              R.string.label_genre,
              R.string.label_comment,
              R.string.label_description);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio471013_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        trackInfoError = null;
        showDialog(3);
        trackLoader = TrackLoader.load(item, new Audio471013_ItemLoadCallback(this, item));
    }

    @Override
    String[] trackInfoValues() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
    }

    @Override
    void setTrackInfoValues(String[] values) {
        // values must hold at least six entries, in the order trackInfoValues returns them.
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
        deliverTrack(trackInfoError, result, new Audio471013_TrackInfoErrorRunnable(this),
                     new Audio471013_ItemLoadRunnable(this, item), new Audio471013_ItemResultCallback(this, item));
    }
}
