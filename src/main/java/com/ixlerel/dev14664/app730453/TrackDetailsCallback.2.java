package com.ixlerel.dev14664.app730453;

final class TrackDetailsCallback implements DetailsCallback {
   final Audioplayer_1589035874_077fd6f2fd owner;
   final AudioItem item;

   TrackDetailsCallback(Audioplayer_1589035874_077fd6f2fd owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onDetails(DetailsResult details) {
      // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
      this.owner.removeDialog(3);
      Audioplayer_1589035874_077fd6f2fd.access$4500(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      // With null details, artist, album and genre become empty strings rather than null.
      if(details != null) {
         this.owner.trackInfoArtist = details.artist;
         this.owner.trackInfoAlbum = details.album;
         this.owner.trackInfoGenre = details.genre;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoGenre = "";
      }

      this.owner.trackInfoComment = "";
      this.owner.trackInfoLocation = this.item.location;
      Audioplayer_1589035874_077fd6f2fd.access$4300(this.owner);
      // trackInfoReady is set only after every field is filled, just before dialog 2 opens.
      this.owner.trackInfoReady = true;
      Audioplayer_1589035874_077fd6f2fd.access$4700(this.owner);
      this.owner.showDialog(2);
   }
}
