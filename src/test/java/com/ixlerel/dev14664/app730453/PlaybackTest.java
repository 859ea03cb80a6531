/*
 * Plays the audio screen's three rows through a bound AudioService: row 0 is the bundled tone
 * asset, row 1 the sample and row 2 the live stream. Robolectric's MediaPlayer shadow is given a
 * duration and a 100 ms preparation delay for each source, so prepare, playback progress and track
 * end all follow the main looper's clock. step delivers the audio service starts the app queued
 * and advances the looper, so time in a test passes only through step. The tests check state,
 * screen texts, notifications and the per-track positions kept in the audio cache map.
 */
package com.ixlerel.dev14664.app730453;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/**
 * Playback from the audio screen through AudioService; Robolectric's MediaPlayer shadow stands in
 * for the decoder and is only told each data source's duration.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final String SAMPLE = "https://example.com/audio/sample.mp3";
    private static final String LIVE = "https://example.com/live/stream";
    /**
     * The same context-menu group CacheTest uses for resetting a track's kept position.
     */
    private static final int RESET_TRACK_DATA = 18; // the audio screen's context-menu group

    private Application app;
    private AudioService service;
    /**
     * Replaced on every new player, so after a track change it refers to the current track's
     * player.
     */
    private ShadowMediaPlayer player; // the last player the app created
    private Audioplayer_1589035204_122b2cf09d activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo takes the duration and the preparation delay in milliseconds: 60 s for the
        // sample and 30 s for the stream, each prepared after 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SAMPLE), new MediaInfo(60000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new MediaInfo(30000, 100));
        // the shipped asset, opened through its file descriptor
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(10000, 100));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        service = bind("com.ixlerel.dev14664.app730453.audio.action.START", AudioService.class);
        bind("com.ixlerel.dev14664.app730453.AudioCache.action.START", AudioCacheService.class);
        activity = Robolectric.buildActivity(Audioplayer_1589035204_122b2cf09d.class).setup().get();
        // Runs the starts the screen issued on creation before any test acts.
        step(0);
    }

    @After
    public void tearDown() {
        // The cache registry is static, so the map registered as audio_cache.dat during a test is
        // removed before the next test.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Creates the service and has the screen's bind intent connect to it. */
    private <T extends Service> T bind(String action, Class<T> cls) {
        T created = Robolectric.buildService(cls).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
                new ComponentName(app, cls), created.onBind(null));
        return created;
    }

    /** Delivers what the app started to the audio service, then runs the main looper for ms. */
    private void step(long ms) {
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        deliver();
    }

    private void deliver() {
        Intent intent;
        // Each start is taken off the queue; only AudioService starts are run, others are dropped,
        // and the looper idles after each.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void clickRow(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        // 200 ms covers the 100 ms preparation delay, so the track is playing when the click
        // returns.
        step(200);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        step(200);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String share() {
        shadowOf(activity).clickMenuItem(R.id.share);
        return shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowPlaysIt() {
        clickRow(1);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(SAMPLE, service.getCurrentItem().url);
        assertEquals("Sample", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // 60000 ms is shown as 1:00; after three seconds the current time reads 0:03.
        assertEquals("1:00", text(R.id.time_total));
        // in the foreground with a notification while playing
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Sample", notification.extras.getString(Notification.EXTRA_TITLE));
        // Playing keeps the service in the foreground with a notification titled after the track.
        assertFalse(shadowOf(service).isForegroundStopped());

        step(3000);
        assertEquals("0:03", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 3000);
    }

    @Test
    public void pausePlayNextPreviousSeekAndStop() {
        clickRow(1);
        step(5000);

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        int paused = service.getCurrentPosition();
        // paused, the current time blinks
        int before = activity.findViewById(R.id.time_current).getVisibility();
        step(500);
        // The current time blinks while paused, so within 500 ms its visibility has changed.
        assertNotEquals(before, activity.findViewById(R.id.time_current).getVisibility());

        // play continues the paused track where it stood
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertTrue(service.getCurrentPosition() >= paused);
        assertTrue(shown(R.id.time_current));

        click(R.id.next);
        assertEquals(LIVE, service.getCurrentItem().url);
        assertEquals("Live radio", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        click(R.id.prev);
        assertEquals(SAMPLE, service.getCurrentItem().url);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Called as a user change (the last argument true), which seeks the service to 30000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        step(0);
        assertTrue(service.getCurrentPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.stop);
        step(200);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
        // Stopping resets the shown time to 0:00 and offers play again.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aTrackResumesFromItsKeptPosition() {
        clickRow(1);
        step(5000);
        click(R.id.pause);
        // The sample is left paused at about five seconds; the live stream then plays and keeps no
        // position, so only the sample offers a reset.
        clickRow(2); // the live stream keeps no position
        step(3000);
        clickRow(0);
        assertTrue(TrackInfoTest.offers(activity, 1, RESET_TRACK_DATA));
        assertFalse(TrackInfoTest.offers(activity, 2, RESET_TRACK_DATA));
        // Leaving the sample for another track records it as STOPPED in the cache map.
        assertEquals(CacheItem.CacheStatus.STOPPED, AudioCacheService.findCache("audio_cache.dat").getStatus(SAMPLE));

        clickRow(1);
        int resumed = service.getCurrentPosition();
        // Play resumes from the kept position; the upper bound of 6000 allows for the 200 ms steps
        // that ran after the pause.
        assertTrue(String.valueOf(resumed), resumed >= 5000 && resumed < 6000);

        clickRow(0);
        TrackInfoTest.pick(activity, 1, item -> item.getGroupId() == RESET_TRACK_DATA, "reset");
        assertFalse(TrackInfoTest.offers(activity, 1, RESET_TRACK_DATA));
        clickRow(1);
        // After the reset the sample starts again from near the start.
        assertTrue(service.getCurrentPosition() < 1000);

        // at its end a track's kept position goes back to 0
        step(61000);
        assertEquals(0, AudioCacheService.findCache("audio_cache.dat").getItem(SAMPLE).progress);
    }

    @Test
    public void repeatModeDecidesWhatPlaysAtTrackEnd() {
        // OFF: the last track ends playback
        clickRow(2);
        // The stream is the last row and lasts 30 s, so 31 s lets it end with repeat off.
        step(31000);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        // ONE_TRACK: the track plays again
        click(R.id.indicator_repeat);
        clickRow(1);
        step(61000);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(SAMPLE, service.getCurrentItem().url);
        // With ONE_TRACK the sample starts again, so the position is back under its 60 s length.
        assertTrue(service.getCurrentPosition() < 60000);

        // ALL_TRACKS: after the last track the first one (the asset) plays
        click(R.id.indicator_repeat);
        clickRow(2);
        step(31000);
        // With ALL_TRACKS the end of the last row wraps to row 0, the asset, which is not a
        // stream.
        assertEquals("tone.wav", service.getCurrentItem().url);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertFalse(service.isStreaming());
    }

    @Test
    public void shareTellsWhatIsPlaying() {
        // With nothing playing the share text names the app instead of a track.
        assertEquals("Listening to " + AppNameHelper.getAppName(activity, AppNameHelper.getAppNameId(activity)), share());

        clickRow(2);
        // A web track's share text adds its URL after the title.
        assertEquals("Listening to Live radio " + LIVE, share());

        click(R.id.next); // the asset, no web address
        shadowOf(activity).clickMenuItem(R.id.stop);
        step(200);
        // After stop the share text still names the last track, and the asset adds no address.
        assertEquals("Listening to Tone", share());
    }

    @Test
    public void aTrackThatFailsEndsInErrorWithItsMessageAsTitle() {
        // The shadow throws this IOException when the stream's data source is set, so playback
        // fails before it starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("no stream"));
        clickRow(2);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("Unable to play Live radio", text(R.id.track_title));
        assertTrue(shown(R.id.play));

        // an error reported while playing ends the same way
        clickRow(1);
        // An error the player reports after playback began also stops the service and puts the
        // failure in the title.
        player.invokeErrorListener(1, 0);
        step(0);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("Unable to play Sample", text(R.id.track_title));
    }

    @Test
    public void aCachedTrackPlaysFromItsFile() throws IOException {
        File file = new File(app.getFilesDir(), "sample.mp3");
        assertTrue(file.createNewFile());
        // The file is empty; this entry gives its path a 60 s duration so the player accepts it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new MediaInfo(60000, 100));
        AudioCacheMap cache = new AudioCacheMap();
        cache.setPath(SAMPLE, file.getAbsolutePath());
        cache.setStatus(SAMPLE, CacheItem.CacheStatus.DOWNLOADED);
        // Registered as audio_cache.dat and marked DOWNLOADED, so the service plays the local file
        // for the sample, while the stream without such an entry still streams.
        AudioCacheService.registerCache("audio_cache.dat", cache);

        clickRow(1);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertFalse(service.isStreaming());

        clickRow(2);
        assertTrue(service.isStreaming());
    }

    @Test
    public void aPlayForAnotherListLoadsItFirst() throws Exception {
        String file = "Audioplayer_1589035204_122b2cf09d_playlist.json";
        // Writes the current playlist to the file the playlist manager will read back.
        new Playlist.PlaylistLoader(service.getPlaylist()).write(app, file);
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        Intent load = Audioplayer_1589035204_122b2cf09d_PlaylistManager.buildLoadIntent(app, file);
        Intent play = new Intent(fresh.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.ixlerel.dev14664.app730453.extra.TRACK_INDEX", 1)
                .putExtra("com.ixlerel.dev14664.app730453.extra.PLAYLIST_ID", service.getPlaylist().id)
                .putExtra("com.ixlerel.dev14664.app730453.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The fresh service has no playlist, so instead of playing it starts the load through the
        // PendingIntent it was given and waits.
        fresh.onStartCommand(play, 0, 1);
        assertNull(fresh.getPlaylist());

        // the manager runs the load the service started; it hands the list back to the service
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        ServiceController<Audioplayer_1589035204_122b2cf09d_PlaylistManager> manager =
                Robolectric.buildService(Audioplayer_1589035204_122b2cf09d_PlaylistManager.class, started).create();
        // The manager loads the list and hands it back; step then lets the handed-back play finish
        // preparing, and track 1 of that list, the sample, plays.
        manager.get().onHandleIntent(started);
        manager.destroy();
        step(200);
        assertEquals(AudioService.PlayerState.Playing, fresh.getState());
        assertEquals(SAMPLE, fresh.getCurrentItem().url);
    }
}
