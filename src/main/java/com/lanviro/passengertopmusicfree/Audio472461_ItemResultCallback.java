/*
 * Fills the activity's track info fields for one item from fetched metadata, then saves the state,
 * marks it ready, refreshes the views and shows dialog 2. The title and description always come
 * from the item, and the metadata supplies only artist, album and genre.
 */
package com.lanviro.passengertopmusicfree;

final class Audio472461_ItemResultCallback implements ResultCallback {
    final Audio472461 audioActivity;
    final AudioItem audioItem;

    Audio472461_ItemResultCallback(Audio472461 activity, AudioItem item) {
        this.audioActivity = activity;
        this.audioItem = item;
    }

    @Override
    public final void onResult(TrackInfo metadata) {
        this.audioActivity.removeDialog(3);
        this.audioActivity.cancelTrackInfoRequest();
        audioActivity.trackInfoTitle = this.audioItem.title;
        if (metadata != null) {
            audioActivity.trackInfoArtist = metadata.artist;
            audioActivity.trackInfoAlbum = metadata.album;
            audioActivity.trackInfoGenre = metadata.genre;
        } else {
            audioActivity.trackInfoArtist = "";
            audioActivity.trackInfoAlbum = "";
            audioActivity.trackInfoGenre = "";
        }
        // The comment is empty in both branches.
        audioActivity.trackInfoComment = "";
        audioActivity.trackInfoDescription = this.audioItem.description;
        this.audioActivity.saveTrackInfoState();
        audioActivity.trackInfoReady = true;
        this.audioActivity.refreshViews();
        this.audioActivity.showDialog(2);
    }
}
