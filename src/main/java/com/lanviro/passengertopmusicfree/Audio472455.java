/*
 * Binds AudioScreenActivity to this screen's playlist manager, resource arrays and six labels
 * ordered title, artist, album, description, url and type, and keeps the info values the track
 * handlers write. requestTrackInfo clears lastErrorMessage, shows dialog 3 and starts the load
 * with an ItemLoadCallback bound to this activity and the item. onTrackLoaded hands
 * lastErrorMessage and the result to deliverTrack with an error runnable, a load runnable and a
 * result callback, the last two also bound to the item.
 */
package com.lanviro.passengertopmusicfree;

import android.content.Intent;

/**
 * Audio screen 472455: its playlist comes from Audio472455_PlaylistManager.
 */
public class Audio472455 extends AudioScreenActivity {

    String lastErrorMessage;
    /**
     * Kept in the label order given to the constructor, which both trackInfoValues and
     * setTrackInfoValues follow. Index 3 is the description, 4 the url and 5 the type.
     */
    String newTrackTitle, newTrackArtist, newTrackAlbum, newTrackDescription, newTrackUrl, newTrackType;
    boolean showingTrackDialog;

    public Audio472455() {
        super(Audio472455_PlaylistManager.getActionPrefix(),
              R.array.audio472455_files, R.array.audio472455_titles,
              R.array.audio472455_descriptions, R.array.audio472455_track_types,
              R.string.label_title,
              R.string.label_artist,
              R.string.label_album,
              R.string.label_description,
              R.string.label_url,
              R.string.label_type);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472455_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        lastErrorMessage = null;
        showDialog(3);
        trackLoader = TrackLoader.load(item, new ItemLoadCallback(this, item));
    }

    @Override
    String[] trackInfoValues() {
        return new String[] {newTrackTitle, newTrackArtist, newTrackAlbum, newTrackDescription, newTrackUrl, newTrackType};
    }

    /**
     * values must hold at least six entries; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    void setTrackInfoValues(String[] values) {
        newTrackTitle = values[0];
        newTrackArtist = values[1];
        newTrackAlbum = values[2];
        newTrackDescription = values[3];
        newTrackUrl = values[4];
        newTrackType = values[5];
    }

    @Override
    boolean isTrackInfoShown() {
        return showingTrackDialog;
    }

    @Override
    void setTrackInfoShown(boolean shown) {
        showingTrackDialog = shown;
    }

    /** Handles a loaded track on the loader's thread. */
    void onTrackLoaded(AudioItem item, TrackResult result) {
        deliverTrack(lastErrorMessage, result, new TrackInfoErrorRunnable(this), new ItemLoadRunnable(this, item),
                     new ItemResultCallback(this, item));
    }

    /**
     * Only forwards to saveTrackInfoState.
     */
    void saveNewTrackState() {
        saveTrackInfoState();
    }
}
