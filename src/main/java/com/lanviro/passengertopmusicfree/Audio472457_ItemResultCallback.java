/*
 * Result callback for a track-info request. It clears the pending request and dialog 3, then takes
 * the title and location from the AudioItem and the artist, album and year from the TrackInfo,
 * using blanks when the result is null. It then saves the state, refreshes the views and shows
 * dialog 2.
 */
package com.lanviro.passengertopmusicfree;

final class Audio472457_ItemResultCallback implements ResultCallback {
    final Audio472457 owner;
    final AudioItem item;

    Audio472457_ItemResultCallback(Audio472457 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo info) {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.trackTitle = item.title;
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackComment = "";
        owner.trackLocation = item.url;

        owner.saveTrackInfoState();
        owner.trackInfoShown = true;
        owner.refreshViews();
        owner.showDialog(2);
    }
}
