/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) one at
 * a time on the IntentService worker thread, and reports each outcome as a local broadcast. The
 * CANCEL action is handled on the main thread in onStartCommand, so it can stop a job that
 * onHandleIntent is still running. It stops the job by flagging the shared loader and expander.
 * Each status change is stored in a volatile field and also committed to SharedPreferences, so the
 * static query helpers can read it from other components. A successful load or expand replaces the
 * static current playlist, which later EXPAND and SAVE intents read.
 */
package com.ixlerel.dev14664.app730453;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589035624_b8f9189f63_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives a single service instance and is shared with other classes through the
    * accessors below; it is replaced only after a successful load or expand.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Volatile because the worker thread writes it and onDestroy on the main thread reads it.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Holds the loader of the latest load or save, so the main thread can cancel it by setting its
    * state.
    */
   private volatile Playlist.PlaylistLoader store;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by CANCEL and never reset here, so every later LOAD or EXPAND handled by this
    * instance reports a cancellation.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcaster;

   static void setCurrentPlaylist(Playlist currentPlaylist) {
      Audioplayer_1589035624_b8f9189f63_PlaylistManager.currentPlaylist = currentPlaylist;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   public Audioplayer_1589035624_b8f9189f63_PlaylistManager() {
      super("Audioplayer_1589035624_b8f9189f63_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader in use for a save is left alone, so destroying the service does not mark a write
      // as cancelled.
      if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isPending() || this.store.isRunning())) {
         this.store.state = Playlist.PlaylistLoader.State.CANCELLED;
      }

      if (this.expander != null) {
         if (this.expander.isPending() || this.expander.isRunning()) {
            this.expander.cancel();
         }
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs before the intent is queued, so a CANCEL takes effect while an earlier job is
      // still running in onHandleIntent.
      if (intent != null) {
         String action = intent.getAction();
         if ("com.ixlerel.dev14664.app730453.Audioplayer_1589035624_b8f9189f63.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if (this.store != null) {
               this.store.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (this.expander != null) {
               this.expander.cancel();
            }

            this.stopSelf();
         }
      }

      // The CANCEL intent is still queued here; when onHandleIntent reaches it, it falls through
      // to the last branch, which does nothing.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         Intent outIntent;
         if ("com.ixlerel.dev14664.app730453.Audioplayer_1589035624_b8f9189f63.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILENAME");
            // With the extra absent the limit is 86400000 ms (24 hours); createLoadIntent sends 0,
            // which turns the age check off.
            long maxAgeMilliSecs = intent.getLongExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
               // A cancel from any of the three sources wins over a loaded playlist, so nothing is
               // published after a CANCEL.
               if (!this.cancelled && (this.store == null || !this.store.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if (playlist != null) {
                     if (playlist != null) {
                        outIntent = new Intent();
                        outIntent.setAction("com.ixlerel.dev14664.app730453.Audioplayer_1589035624_b8f9189f63.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        outIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        outIntent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILENAME", filename);
                        outIntent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(outIntent);
                     }
                     return;
                  }

                  // A null playlist without a cancel carries the status loadPlaylist left, such as
                  // STALE, NOT_FOUND or ERROR_LOADING.
                  outIntent = new Intent();
                  outIntent.setAction("com.ixlerel.dev14664.app730453.Audioplayer_1589035624_b8f9189f63.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  outIntent.addCategory("android.intent.category.DEFAULT");
                  outIntent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.STATUS", this.status.name());
                  outIntent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILENAME", filename);
                  this.broadcaster.sendBroadcast(outIntent);
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, (String)null);
               }
               return;
            }

            // Reached when the filename extra is null or empty.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, (String)null);
         } else if ("com.ixlerel.dev14664.app730453.Audioplayer_1589035624_b8f9189f63.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Reads the shared playlist into a local once, so a concurrent setCurrentPlaylist
            // cannot change it during the expand.
            Playlist currentPlaylist = Audioplayer_1589035624_b8f9189f63_PlaylistManager.currentPlaylist;
            if (currentPlaylist != null) {
               String playListId = currentPlaylist.id;
               // Each id defaults to 0 when its extra is absent, and getStringArray throws
               // Resources.NotFoundException for an id that does not exist, so callers must send
               // all four.
               int filesResId = intent.getIntExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String outputFilename = intent.getStringExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILENAME");
               // A null filename passes the empty-string test; savePlaylist then rejects it and
               // broadcasts ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(outputFilename) && intent.getBooleanExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist newPlaylist = null;
               if (this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError((String)null, currentPlaylist.id);
                  // Reported once; the checks below would report it again.
                  return;
               } else if (currentPlaylist != null) {
                  Resources resources = this.getResources();
                  if (resources != null) {
                     this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                     if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.description = currentPlaylist.description;
                        this.expander.author = currentPlaylist.author;
                        this.expander.title = currentPlaylist.title;
                        this.expander.basePath = currentPlaylist.folder;
                        newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // The cancel check comes before the result check, so a cancelled expander is
               // reported as cancelled even if build returned a playlist.
               if (this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError((String)null, playListId);
               } else if (newPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // Gets the expanded playlist, the one that becomes current below.
                  AudioService.onPlaylistExpanded(newPlaylist);
                  if (newPlaylist != null) {
                     outIntent = new Intent();
                     outIntent.setAction("com.ixlerel.dev14664.app730453.Audioplayer_1589035624_b8f9189f63.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     outIntent.addCategory("android.intent.category.DEFAULT");
                     Audioplayer_1589035624_b8f9189f63_PlaylistManager.currentPlaylist = newPlaylist;
                     outIntent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                     this.broadcaster.sendBroadcast(outIntent);
                  }

                  // Saving runs after the EXPANDED broadcast and then changes the status to
                  // SAVING, and next to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) {
                     this.savePlaylist(newPlaylist, outputFilename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError((String)null, playListId);
               }

               return;
            }

            // Reached when no playlist has been loaded or set yet.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError((String)null, (String)null);
         } else if ("com.ixlerel.dev14664.app730453.Audioplayer_1589035624_b8f9189f63.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILENAME");
            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            this.savePlaylist(currentPlaylist, filename);
         } else {
            "com.ixlerel.dev14664.app730453.Audioplayer_1589035624_b8f9189f63.PlaylistManager.action.CANCEL".equals(action);
         }
      }

   }

   /**
    * Returns a playlist only when the file reads, is not cancelled, is fresh enough and converts;
    * in every other case it returns null with the status set to say why.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
      Playlist newPlayList = null;
      this.store = new Playlist.PlaylistLoader();
      if (this.store != null) {
         try {
            // The time is taken before reading, so the time spent reading does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
            this.store.read(this, filename);
            if (!this.store.isCancelled() && !this.store.hasFailed()) {
               long age = now - this.store.savedAt;
               // Example: with a limit of 86400000 and a file saved 90000000 ms before now, age
               // 90000000 exceeds the limit, so the status is STALE and null is returned. A
               // negative age, from a save time later than now, is also treated as stale.
               if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                  this.setStatus(PlaylistStatus.STALE);
               } else {
                  newPlayList = this.store.toPlaylist(this);
                  // A file that reads but does not convert is a failed load.
                  this.setStatus(newPlayList != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
                  // AudioService is told of the result even when conversion returned null.
                  AudioService.onPlaylistLoaded(newPlayList);
               }
            }
         } catch (FileNotFoundException notFound) {
            // FileNotFoundException extends IOException, so it has to be caught first to give
            // NOT_FOUND instead of ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ioException) {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return newPlayList;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         // Replacing the store here is what lets onDestroy see a SAVING status and leave this
         // loader alone.
         this.store = new Playlist.PlaylistLoader(playlist);
         if (this.store == null) {
            return;
         }

         try {
            this.store.write(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
            return;
         } catch (IOException ioException) {
            ioException.printStackTrace();
         }
      }

      // Reached for a null playlist, a null or empty filename, or a failed write.
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, (String)null);
   }

   /**
    * Each status change is written to preferences right away, so readStatus in another component
    * sees the new value.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.persistStatus("STATUS", status);
   }

   private void persistStatus(String key, PlaylistStatus status) {
      SharedPreferences settings = this.getSharedPreferences("com.ixlerel.dev14664.app730453.Audioplayer_1589035624_b8f9189f63.PlaylistManager", MODE_PRIVATE);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously on the worker thread, so the stored status matches the
            // field before the next step runs.
            editor.commit();
         }
      }

   }

   /**
    * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
    * IllegalArgumentException if the stored string is not a constant name.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences settings = wrapper.getSharedPreferences("com.ixlerel.dev14664.app730453.Audioplayer_1589035624_b8f9189f63.PlaylistManager", MODE_PRIVATE);
      if (settings != null && settings.contains("STATUS")) {
         status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = readStatus(wrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = readStatus(wrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * The age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.ixlerel.dev14664.app730453.Audioplayer_1589035624_b8f9189f63.PlaylistManager.action.LOAD", null, context, Audioplayer_1589035624_b8f9189f63_PlaylistManager.class);
      intent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.ixlerel.dev14664.app730453.Audioplayer_1589035624_b8f9189f63.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILENAME", filename);
      this.broadcaster.sendBroadcast(intent);
   }

   /**
    * The current status name tells receivers which step failed; filename and playlist id are added
    * only when they are not null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.ixlerel.dev14664.app730453.Audioplayer_1589035624_b8f9189f63.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.STATUS", this.status.name());
      if (filename != null) {
         intent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.FILENAME", filename);
      }

      if (playlistId != null) {
         intent.putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcaster.sendBroadcast(intent);
   }

   /**
    * Every action and broadcast string used by this class starts with this prefix.
    */
   public static String getActionPrefix() {
      return "com.ixlerel.dev14664.app730453.Audioplayer_1589035624_b8f9189f63.PlaylistManager.";
   }
}
