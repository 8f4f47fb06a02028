/*
 * Binds AudioScreenActivity to this screen's playlist manager, resource arrays and six labels:
 * title, artist, album, genre, details and link. requestTrackInfo resets lastErrorMessage, shows
 * dialog 3 and starts the load. Its callback stores the message for codes -3 and -1, and otherwise
 * calls onTrackLoaded. That method gives deliverTrack the message, the result, a toast runnable, a
 * fallback runnable and a result callback.
 */
package com.lanviro.passengertopmusicfree;

import android.content.Intent;

/**
 * Audio screen 472459: its playlist comes from Audio472459_PlaylistManager.
 */
public class Audio472459 extends AudioScreenActivity {

    String lastErrorMessage;
    /**
     * infoSummary sits under the genre label and is filled from TrackInfo.genre. infoLink comes
     * from the item's url. Both filling handlers always set infoDetails to empty.
     */
    String infoTitle, infoArtist, infoAlbum, infoSummary, infoDetails, infoLink;
    boolean trackInfoShown;

    public Audio472459() {
        super(Audio472459_PlaylistManager.getPrefix(),
              R.array.audio472459_files, R.array.audio472459_titles,
              R.array.audio472459_descriptions, R.array.audio472459_track_types,
              R.string.label_title,
              R.string.label_artist,
              R.string.label_album,
              R.string.label_genre,
              R.string.label_details,
              R.string.label_link);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        lastErrorMessage = null;
        showDialog(3);
        trackLoader = TrackLoader.load(item, new Audio472459_ItemLoadCallback(this, item));
    }

    @Override
    String[] trackInfoValues() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoSummary, infoDetails, infoLink};
    }

    /**
     * values must hold at least six entries, in the trackInfoValues order.
     */
    @Override
    void setTrackInfoValues(String[] values) {
        infoTitle = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoSummary = values[3];
        infoDetails = values[4];
        infoLink = values[5];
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
        deliverTrack(lastErrorMessage, result, new Audio472459_TrackInfoErrorRunnable(this),
                     new Audio472459_ItemLoadRunnable(this, item), new Audio472459_ItemResultCallback(this, item));
    }
}
