package com.ixlerel.dev14664.app730453;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
   final Audioplayer_1589035874_077fd6f2fd owner;

   TrackInfoErrorTask(Audioplayer_1589035874_077fd6f2fd owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      // Closes dialog 3 and shows a toast instead of opening dialog 2. Duration 1 is
      // Toast.LENGTH_LONG.
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
