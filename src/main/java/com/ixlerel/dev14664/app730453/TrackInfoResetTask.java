/*
 * Closes the "getting track info" dialog, clears the playback state and opens the track info
 * dialog. The dialog shows only the item's title and description, and the artist, album, year and
 * shoutcast fields are set to empty strings.
 */
package com.ixlerel.dev14664.app730453;

final class TrackInfoResetTask implements Runnable {
   final Audioplayer_1589035204_122b2cf09d owner;
   final AudioItem item;

   TrackInfoResetTask(Audioplayer_1589035204_122b2cf09d owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(Audioplayer_1589035204_122b2cf09d.GETTING_TRACK_INFO_DIALOG);
      Audioplayer_1589035204_122b2cf09d.clearPlaybackState(this.owner);
      Audioplayer_1589035204_122b2cf09d.showTrackInfoFields(this.owner);
      // The fields are filled after showTrackInfoFields here, the reverse of the order in
      // TrackDetailsCallback.
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audioplayer_1589035204_122b2cf09d.updateTrackInfoViews(this.owner);
      // The flag is set before showDialog, so code run while the dialog is created already sees
      // track info as showing.
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(Audioplayer_1589035204_122b2cf09d.TRACK_INFO_DIALOG);
   }
}
