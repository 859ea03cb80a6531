package com.ixlerel.dev14664.app730453;

final class TrackLoadListener implements MetadataLoader.LoadListener {
   final Audioplayer_1589035874_077fd6f2fd owner;
   final AudioItem item;

   TrackLoadListener(Audioplayer_1589035874_077fd6f2fd owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onMetadata(StreamMetadata metadata) {
      Audioplayer_1589035874_077fd6f2fd.access$2900(this.owner, this.item, metadata);
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only codes -3 and -1 store the message. Any other code leaves metadataError unchanged.
      if(code == -3 || code == -1) {
         this.owner.metadataError = message;
      }

   }
}
