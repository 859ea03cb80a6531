package com.ixlerel.dev14664.app730453;

final class TrackInfoResetTask implements Runnable {
   final Audioplayer_1589035874_077fd6f2fd owner;
   final AudioItem item;

   TrackInfoResetTask(Audioplayer_1589035874_077fd6f2fd owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audioplayer_1589035874_077fd6f2fd.access$4500(this.owner);
      Audioplayer_1589035874_077fd6f2fd.access$4700(this.owner);
      // The fields are filled after access$4700 here, the reverse of the order in
      // TrackDetailsCallback.
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoGenre = "";
      this.owner.trackInfoComment = "";
      this.owner.trackInfoLocation = this.item.location;
      Audioplayer_1589035874_077fd6f2fd.access$4300(this.owner);
      this.owner.trackInfoReady = true;
      this.owner.showDialog(2);
   }
}
