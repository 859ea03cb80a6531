/*
 * Passes loaded stream metadata to the owner together with the item this listener was created for.
 * On some error codes it records the failing stream URL on the owner.
 */
package com.ixlerel.dev14664.app730453;

final class TrackLoadListener implements TrackCallbacks.LoadListener {
   final Audioplayer_1589035204_122b2cf09d owner;
   final AudioItem item;

   TrackLoadListener(Audioplayer_1589035204_122b2cf09d owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(StreamMetadata metadata) {
      // The item is passed along so the owner can match the metadata to its track.
      this.owner.onMetadataLoaded(this.item, metadata);
   }

   @Override
   public final void onError(String streamUrl, int code) {
      // Only codes -3 and -1 store the message. Any other code leaves lastFailedStreamUrl unchanged.
      if(code == TrackCallbacks.ERROR_NO_STATUS_PAGE || code == TrackCallbacks.ERROR_CONNECTION) {
         this.owner.lastFailedStreamUrl = streamUrl;
      }

   }
}
