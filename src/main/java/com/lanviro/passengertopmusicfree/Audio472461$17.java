package com.lanviro.passengertopmusicfree;

final class Audio472461$17 implements ResultCallback {
    final Audio472461 audioActivity;
    final AudioItem audioItem;

    Audio472461$17(Audio472461 activity, AudioItem item) {
        this.audioActivity = activity;
        this.audioItem = item;
    }

    @Override
    public final void onResult(TrackInfo metadata) {
        // Dialog 3 is removed before the fields are filled. trackInfoReady is set only after every
        // field is assigned, before dialog 2 is shown.
        this.audioActivity.removeDialog(3);
        Audio472461.access$5300(this.audioActivity);
        audioActivity.trackInfoTitle = this.audioItem.title;
        // Missing metadata blanks artist, album and genre. The comment is always cleared either
        // way.
        if (metadata != null) {
            audioActivity.trackInfoArtist = metadata.artist;
            audioActivity.trackInfoAlbum = metadata.album;
            audioActivity.trackInfoGenre = metadata.genre;
        } else {
            audioActivity.trackInfoArtist = "";
            audioActivity.trackInfoAlbum = "";
            audioActivity.trackInfoGenre = "";
        }
        audioActivity.trackInfoComment = "";
        audioActivity.trackInfoDescription = this.audioItem.description;
        Audio472461.access$5100(this.audioActivity);
        audioActivity.trackInfoReady = true;
        Audio472461.access$5500(this.audioActivity);
        this.audioActivity.showDialog(2);
    }
}
