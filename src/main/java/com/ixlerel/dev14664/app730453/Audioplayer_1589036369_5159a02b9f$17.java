package com.ixlerel.dev14664.app730453;

final class Audioplayer_1589036369_5159a02b9f$17
									implements
									InfoCallback {
    final Audioplayer_1589036369_5159a02b9f owner;
    final AudioItem item;

    Audioplayer_1589036369_5159a02b9f$17(Audioplayer_1589036369_5159a02b9f owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audioplayer_1589036369_5159a02b9f.clearPreviousTrack(owner);
        owner.trackName = item.name;
        // A null info blanks artist, album and extra, so no values from the previous track remain.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackExtra = info.extra;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackExtra = "";
        }
        owner.trackNote = "";
        owner.trackPath = item.path;
        Audioplayer_1589036369_5159a02b9f.updateDisplay(owner);
        // Set before prepareDialog and showDialog, so both see the details as shown.
        owner.detailsShown = true;
        Audioplayer_1589036369_5159a02b9f.prepareDialog(owner);
        owner.showDialog(2);
    }
}
