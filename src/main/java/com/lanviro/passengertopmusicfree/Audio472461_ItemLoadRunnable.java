/*
 * Fills the activity's track info fields for one item with no fetched metadata, using only the
 * item's title and description. It then saves that state, marks it ready and shows dialog 2.
 */
package com.lanviro.passengertopmusicfree;

final class Audio472461_ItemLoadRunnable implements Runnable {
    final Audio472461 audioActivity;
    final AudioItem audioItem;

    Audio472461_ItemLoadRunnable(Audio472461 activity, AudioItem item) {
        this.audioActivity = activity;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.audioActivity.removeDialog(3);
        this.audioActivity.cancelTrackInfoRequest();
        this.audioActivity.refreshViews();
        audioActivity.trackInfoTitle = this.audioItem.title;
        // Artist, album, genre and comment are set to empty strings rather than left null or
        // carried over from an earlier item.
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoGenre = "";
        audioActivity.trackInfoComment = "";
        audioActivity.trackInfoDescription = this.audioItem.description;
        this.audioActivity.saveTrackInfoState();
        audioActivity.trackInfoReady = true;
        this.audioActivity.showDialog(2);
    }
}
