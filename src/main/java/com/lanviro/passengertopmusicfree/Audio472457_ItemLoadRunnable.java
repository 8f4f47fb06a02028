/*
 * Runnable that fills the owner's track-info fields from an AudioItem alone, leaving artist,
 * album, year and comment blank. It then saves that state and replaces dialog 3 with dialog 2.
 */
package com.lanviro.passengertopmusicfree;

final class Audio472457_ItemLoadRunnable implements Runnable {
    final Audio472457 owner;
    final AudioItem item;

    Audio472457_ItemLoadRunnable(Audio472457 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.refreshViews();
        owner.trackTitle = item.title;

        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackLocation = item.url;

        owner.saveTrackInfoState();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
