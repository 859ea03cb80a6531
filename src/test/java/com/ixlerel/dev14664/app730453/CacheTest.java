/*
 * Runs the audio cache end to end under Robolectric: a local HttpServer serves a good file, an
 * HTML page and a slow endless file, and the audio screen's context menu starts downloads, cancels
 * and deletes. The app's bound services are created first and bound to the screen's intents. pump
 * then runs the main looper and hands every service the app starts to a controller, reusing the
 * bound instances so started and bound calls share state. A recorder on the local broadcast
 * manager logs each cache broadcast in order, and the tests wait on and assert against that log.
 * The last tests drive AudioCacheMap, the saver, the updater and the loader directly.
 */
package com.ixlerel.dev14664.app730453;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Downloads kept in the audio cache, driven from the audio screen's context menu, with
 * the app's services run as they start each other. Files are served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix shared by the app's actions and extras; the recorder also strips it to name events.
     */
    private static final String P = "com.ixlerel.dev14664.app730453.";
    // Context-menu groups of the audio screen.
    private static final int PLAY_NOW = 11, DOWNLOAD_CACHE = 12, CANCEL_DOWNLOAD = 13, RESET_TRACK_DATA = 18, DELETE = 19;
    /**
     * Filled in setUp with a repeating 0 to 255 byte ramp, so assertArrayEquals catches a
     * truncated or shifted copy as well as a wrong one.
     */
    private static final byte[] SONG = new byte[20000];

    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cacheService;
    private ServiceController<AudioService> audioController;
    private Audioplayer_1589035204_122b2cf09d activity;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Order matters: tests compare indexOf positions to check the sequence of statuses, and clear
     * it after each wait so later checks see only new events.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Intents taken off the started-service queue in one test so they can be delivered in a chosen
     * order.
     */
    private final List<Intent> held = new ArrayList<>();
    /**
     * Incremented for every delivered start, so each startCommand gets a new start id.
     */
    private int startId;
    private ActivityController<? extends Audioplayer_1589035204_122b2cf09d> screen;
    // Records each cache broadcast: the status of a STATUS_CHANGE, otherwise the action's last part.
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(P + "extra.STATUS");
            // A STATUS_CHANGE with status QUEUED is logged as QUEUED; a DOWNLOADED broadcast has
            // no status extra and is logged as DOWNLOADED, the text after the
            // AudioCache.broadcast. prefix.
            events.add(status != null ? status : intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; base is built from the port actually bound once
        // the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length matches the body, so a client reading to the end gets exactly
            // the 20000 bytes.
            ex.sendResponseHeaders(200, SONG.length);
            ex.getResponseBody().write(SONG);
            ex.close();
        });
        // Answers 200 with an HTML body under an .mp3 path; the refused-download test expects this
        // to end in ERROR with no file kept.
        server.createContext("/page.mp3", ex -> {
            byte[] html = "<html><body>Sign in</body></html>".getBytes();
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, html.length);
            ex.getResponseBody().write(html);
            ex.close();
        });
        // Trickles a long file until the client hangs up.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 10,000,000 bytes but sends at most 500 blocks of 1024 bytes, one every 20
            // ms, so a download stays in progress for seconds and can be cancelled midway; a
            // failed write ends the loop when the client hangs up.
            ex.sendResponseHeaders(200, 10_000_000);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // client gone
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        // Screens and services that earlier test classes left running still listen on the static
        // broadcast manager, so it starts afresh here as in a new process.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Downloads only start with an active network, as the offline check in
        // refusedOrFailedDownloadLeavesNoFile shows, so every test begins on Wi-Fi.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // The registry is static, so names left by an earlier test are dropped.
        for (String name : new String[]{"audio_cache.dat", "other.dat", "Audioplayer_1589035204_122b2cf09d_cache.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        IntentFilter filter = new IntentFilter();
        // Each of these actions is logged by the recorder; STATUS_CHANGE carries the per-item
        // status that becomes QUEUED, DOWNLOADING and so on in the log.
        for (String a : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ERROR", "SAVED", "LOADED", "DELETED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // An intent's categories must all appear in the filter for it to match, so broadcasts sent
        // with the default category still reach the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test, so the screen, the services and the recorder
        // let go of it.
        if (screen != null) {
            // screen is set only by openScreen, which also creates both service controllers, so
            // they are destroyed only when it ran.
            screen.pause().stop().destroy();
            cacheController.destroy();
            audioController.destroy();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected network of the given type as the active one for the app's
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Opens the audio screen on a list of web files at these paths of the local server, with both
     * services it binds.
     */
    private void openScreen(String... paths) throws Exception {
        // The services exist before the screen starts, so the screen's bindService calls connect
        // to these exact instances.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = cacheController.get();
        audioController = Robolectric.buildService(AudioService.class).create();
        // Binding matches on action and component, so the screen's own bind intents get these
        // binders.
        bind(AudioService.class, P + "audio.action.START", audioController.get().onBind(new Intent()));
        bind(AudioCacheService.class, P + "AudioCache.action.START", cacheService.onBind(new Intent()));

        // The screen builds its list from track arrays that name these files.
        String[] files = new String[paths.length];
        String[] types = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            files[i] = base + paths[i];
            types[i] = "file";
        }
        PlaylistTest.useArrays(files, types);
        screen = Robolectric.buildActivity(PlaylistTest.Screen.class).setup();
        activity = screen.get();
        // The screen selects its cache file on start, and that ends in either LOADED or ERROR; the
        // log is cleared afterwards so each test sees only the events it causes.
        pump("cache file selected", () -> events.contains("ERROR") || events.contains("LOADED"));
        events.clear();
    }

    private void bind(Class<?> cls, String action, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
                new ComponentName(app, cls), binder);
    }

    /** Whether the menu a long press on the row opens offers the group; the menu is closed again. */
    private boolean offers(int position, int group) {
        return TrackInfoTest.offers(activity, position, group);
    }

    private void choose(int position, int group) {
        TrackInfoTest.pick(activity, position, item -> item.getGroupId() == group, "menu of row " + position + " offers group " + group);
    }

    /**
     * Runs the main looper and every service the app starts until done says so.
     */
    private void pump(String what, BooleanSupplier done) throws Exception {
        // At most 1000 rounds with a 10 ms sleep, about ten seconds plus the work done, before the
        // wait fails with the event log.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            // Services are delivered one at a time with an idle between, because a started service
            // may broadcast or start further services that the next pass picks up.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                deliver(next);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // done is checked only after the queue is empty, so each round finishes the work it
            // started.
            if (done.getAsBoolean()) {
                return;
            }
            // The sleep gives the HTTP server and any download threads time to progress between
            // rounds.
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what + "; events " + events);
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        // Starts for the cache and audio services go to the instances the screen is bound to; any
        // other service class is built once and reused by class name.
        if (name.equals(AudioCacheService.class.getName())) {
            controller = cacheController;
        } else if (name.equals(AudioService.class.getName())) {
            controller = audioController;
        } else if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            services.put(name, controller);
        }
        // Delivers the intent as onStartCommand with flags 0 and the next start id.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Items are keyed by the full URL, base included.
     */
    private CacheItem item(String path) {
        return cacheService.getItem(base + path);
    }

    private File cachedFile(String path) {
        return new File(cacheService.getFilePath(base + path));
    }

    // Download a web track from the row's menu; the map is saved and reloads after a restart.
    @Test
    public void downloadFromMenuIsKeptAndReloads() throws Exception {
        openScreen("/song.mp3");
        // Before any download the row offers no delete.
        assertFalse("nothing to delete yet", offers(0, DELETE));
        choose(0, DOWNLOAD_CACHE);
        pump("saved", () -> events.contains("SAVED"));

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item("/song.mp3").status);
        int queued = events.indexOf("QUEUED"), downloading = events.indexOf("DOWNLOADING");
        // indexOf gives -1 for a missing event, so requiring queued to be at least 0 and each
        // index to exceed the one before proves all three are there in order.
        assertTrue(events.toString(), queued >= 0 && queued < downloading && downloading < events.indexOf("DOWNLOADED"));
        File file = cachedFile("/song.mp3");
        assertEquals(new File(cacheService.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // The download ran in the foreground under this notification id, then left the foreground
        // and removed the notification.
        assertEquals(R.id.audio_download_notification, shadowOf(cacheService).getLastForegroundNotificationId());
        assertTrue(shadowOf(cacheService).isForegroundStopped());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        assertTrue("a cached track can be deleted", offers(0, DELETE));
        assertFalse(offers(0, DOWNLOAD_CACHE));

        // A new process: the service and the registry start empty and load the saved file.
        cacheController.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = cacheController.get();
        events.clear();
        // A position noted before the file is chosen is kept with the loaded items.
        cacheService.setProgress(base + "/other.mp3", 1000);
        // Selecting the file starts a load; the progress set just before it for /other.mp3 must
        // still be there after LOADED.
        cacheService.selectFile("audio_cache.dat");
        pump("reloaded", () -> events.contains("LOADED"));
        assertTrue(cacheService.isCached(base + "/song.mp3"));
        assertEquals(file, cachedFile("/song.mp3"));
        assertEquals(1000, item("/other.mp3").progress);
    }

    // The cache's broadcasts bring the list up to date: a vanished file is dropped from the cache,
    // while the same runs leave a kept one pinned.
    @Test
    public void cacheBroadcastsSyncTheList() throws Exception {
        // Three rows for the same content told apart by their query strings, so each has its own
        // cache item.
        openScreen("/song.mp3", "/song.mp3?kept", "/song.mp3?third");
        choose(0, DOWNLOAD_CACHE);
        choose(1, DOWNLOAD_CACHE);
        pump("downloaded", () -> item("/song.mp3").pinned && item("/song.mp3?kept").pinned);

        // Deleting the first cached file behind the cache's back; the broadcasts caused by the
        // third download make the list notice it.
        assertTrue(cachedFile("/song.mp3").delete());
        choose(2, DOWNLOAD_CACHE);
        // The item stays in the cache but falls back to NONE, and is no longer pinned, so the menu
        // offers download again.
        pump("dropped", () -> cacheService.hasItem(base + "/song.mp3") && item("/song.mp3").status == CacheItem.CacheStatus.NONE);
        assertFalse(item("/song.mp3").pinned);
        assertTrue(offers(0, DOWNLOAD_CACHE));
        assertTrue(item("/song.mp3?kept").pinned);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item("/song.mp3?kept").status);
    }

    // Play now on a track not yet cached downloads it, then plays the cached file.
    @Test
    public void playNowDownloadsThenPlaysCachedFile() throws Exception {
        // Every data source reports 60 seconds, including the cached file's path, which the player
        // has not seen before.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        openScreen("/song.mp3");
        choose(0, PLAY_NOW);
        AudioService audio = audioController.get();
        pump("playing", audio::isPlaying);
        assertTrue(cacheService.isCached(base + "/song.mp3"));
        assertTrue(cachedFile("/song.mp3").exists());
        // isStreaming is false when the player opened the local file rather than the URL.
        assertFalse("plays the cached file, not the stream", audio.isStreaming());
        assertEquals(base + "/song.mp3", audio.getCurrentItem().url);
    }

    // Cancel a running download, delete a cached track's file, reset a track's progress.
    @Test
    public void cancelDeleteAndReset() throws Exception {
        // Row 0 is the slow file, so its download is still running when cancel is chosen.
        openScreen("/slow.mp3", "/song.mp3");
        choose(0, DOWNLOAD_CACHE);
        pump("downloading", () -> events.contains("DOWNLOADING"));
        // While a download runs the row offers cancel in place of download.
        assertFalse(offers(0, DOWNLOAD_CACHE));
        choose(0, CANCEL_DOWNLOAD);
        pump("cancelled", () -> item("/slow.mp3").status == CacheItem.CacheStatus.CANCELLED);
        // A cancelled download keeps no partial file.
        assertFalse(cachedFile("/slow.mp3").exists());

        choose(1, DOWNLOAD_CACHE);
        pump("downloaded", () -> events.contains("DOWNLOADED"));
        File file = cachedFile("/song.mp3");
        assertTrue(file.exists());
        choose(1, DELETE);
        pump("deleted", () -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(item("/song.mp3").pinned);
        assertTrue("can be downloaded again", offers(1, DOWNLOAD_CACHE));

        cacheService.setProgress(base + "/song.mp3", 42000);
        choose(1, RESET_TRACK_DATA);
        // The reset takes effect at once, so no pump is needed before the check.
        assertEquals(0, item("/song.mp3").progress);
    }

    // An HTML answer or an unreachable URL ends in ERROR and leaves no file.
    @Test
    public void refusedOrFailedDownloadLeavesNoFile() throws Exception {
        // Binding and closing a socket gives a port that, almost certainly, nothing listens on, so
        // connecting to it is refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int deadPort = closed.getLocalPort();
        closed.close();
        openScreen("/page.mp3", "/song.mp3");
        String dead = "http://127.0.0.1:" + deadPort + "/gone.mp3";
        choose(0, DOWNLOAD_CACHE);
        pump("refused", () -> item("/page.mp3").status == CacheItem.CacheStatus.ERROR);
        assertTrue(events.toString(), events.contains("ERROR"));
        assertFalse(cachedFile("/page.mp3").exists());
        assertFalse(cacheService.isCached(base + "/page.mp3"));

        // true means the download was accepted and started; the failure comes later from the
        // connection.
        assertTrue(cacheService.download(dead));
        pump("unreachable", () -> cacheService.getItem(dead).status == CacheItem.CacheStatus.ERROR);
        assertFalse(new File(cacheService.getFilePath(dead)).exists());
        // After the failure the service has left the foreground.
        assertTrue(shadowOf(cacheService).isForegroundStopped());

        // Offline nothing starts.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network download returns false and starts nothing.
        assertFalse(cacheService.download(base + "/song.mp3"));
        assertTrue("no notification left behind", shadowOf(cacheService).isForegroundStopped());
    }

    // A download that finishes after the cache switched files is recorded in its own file.
    @Test
    public void downloadForAnotherCacheFileGoesThroughUpdater() throws Exception {
        openScreen("/song.mp3");
        choose(0, DOWNLOAD_CACHE);
        // Switching files while the download is queued makes the service start a save of
        // audio_cache.dat alongside the download.
        cacheService.selectFile("other.dat");
        // The save of the file being left runs first, then the download.
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            held.add(next);
        }
        for (Intent intent : held) {
            // The save is delivered first and must finish (SAVED) before the download, so the
            // download finishes after the switch and must be recorded in audio_cache.dat, not in
            // other.dat.
            if (!intent.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                deliver(intent);
            }
        }
        pump("saved", () -> events.contains("SAVED"));
        for (Intent intent : held) {
            if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                deliver(intent);
            }
        }
        pump("downloaded", () -> events.contains("DOWNLOADED"));

        assertFalse("the current file does not take it", cacheService.hasItem(base + "/song.mp3"));
        AudioCacheMap saved = new AudioCacheMap();
        // A fresh map loaded from the saved file shows where the finished download was recorded.
        saved.load(app, "audio_cache.dat", new CancellationToken());
        assertTrue(saved.isCached(base + "/song.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(base + "/song.mp3"));
        assertTrue(new File(saved.getFilePath(base + "/song.mp3")).exists());
        assertTrue(shadowOf(cacheService).isForegroundStopped());

        // A download that fails after the cache went back to a file without it still ends.
        assertTrue(cacheService.download(base + "/page.mp3"));
        cacheService.selectFile("audio_cache.dat");
        // Waiting for the service to leave the foreground shows the failed download still closed
        // out even though the current file never held it.
        pump("released", () -> shadowOf(cacheService).isForegroundStopped());
        assertFalse(cacheService.isDownloadPending(base + "/page.mp3"));
    }

    // The map's own rules: save/load round trip, a cancelled save, merge, and eviction.
    @Test
    public void mapSavesLoadsMergesAndEvicts() throws Exception {
        AudioCacheMap.init(app);
        List<String> deleted = new ArrayList<>();
        // A capacity of 2; the listener logs each evicted key with whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        map.setPath("a", "a.mp3");
        map.setStatus("a", CacheItem.CacheStatus.DOWNLOADED);
        map.setPinned("a", true);
        // b gets progress 1500 and status PAUSED, but no file path.
        map.setProgressAndStatus("b", 1500, CacheItem.CacheStatus.PAUSED);
        map.save(app, "map.dat", new CancellationToken());

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(app, "map.dat", new CancellationToken());
        assertTrue(loaded.isCached("a") && loaded.getItem("a").pinned);
        // A stored relative path comes back resolved against the map's directory.
        assertEquals(new File(map.getDirectory(), "a.mp3").getPath(), loaded.getFilePath("a"));
        assertEquals(1500, loaded.getItem("b").progress);
        assertEquals(CacheItem.CacheStatus.PAUSED, loaded.getStatus("b"));

        CancellationToken cancelled = new CancellationToken();
        cancelled.cancel();
        // An empty map saved with an already cancelled token must not overwrite the file, so a
        // still loads afterwards.
        new AudioCacheMap().save(app, "map.dat", cancelled);
        AudioCacheMap again = new AudioCacheMap();
        again.load(app, "map.dat", new CancellationToken());
        assertTrue("a cancelled save leaves the file", again.hasItem("a"));

        AudioCacheMap other = new AudioCacheMap();
        other.setStatus("b", CacheItem.CacheStatus.DOWNLOADING);
        other.setStatus("c", CacheItem.CacheStatus.QUEUED);
        // Merging adopts other's status for b and adds c, while a, which other lacks, stays.
        loaded.merge(other);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, loaded.getStatus("b"));
        assertTrue(loaded.hasItem("a") && loaded.hasItem("c"));

        // Beyond capacity the oldest unpinned item goes, with its file.
        File bFile = new File(map.getDirectory(), "b.mp3");
        bFile.getParentFile().mkdirs();
        new FileOutputStream(bFile).close();
        map.setPath("b", "b.mp3");
        // Adding c makes three items against a capacity of 2; a is pinned, so b, the oldest
        // unpinned, goes and its file is deleted, which the listener logs as "b true".
        map.setStatus("c", CacheItem.CacheStatus.QUEUED);
        assertFalse(map.hasItem("b"));
        assertTrue(map.hasItem("a") && map.hasItem("c"));
        assertFalse(bFile.exists());
        assertEquals(List.of("b true"), deleted);
    }

    // A cancel is not a save: the save queued behind it runs. A request without extras gets ERROR.
    @Test
    public void saverAndUpdaterAnswerEveryRequest() throws Exception {
        List<String> replies = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "AudioCacheSaver.broadcast." + a);
            filter.addAction(P + "AudioCacheUpdater.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        AudioCacheMap.init(app);
        // Registers an empty map under other.dat so the saver has a map to write.
        AudioCacheService.registerCache("other.dat", new AudioCacheMap());
        // A cancel arriving before the save does not stop it: only one reply comes, and it is
        // SAVED.
        app.startService(new Intent(P + "AudioCacheSaver.action.CANCEL", null, app, AudioCacheSaver.class));
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "other.dat"));
        pump("saved", () -> replies.size() == 1);
        // SET_DOWNLOADED without any extras is answered with ERROR.
        app.startService(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class));
        pump("refused", () -> replies.size() == 2);
        assertEquals(List.of("AudioCacheSaver.broadcast.SAVED", "AudioCacheUpdater.broadcast.ERROR"), replies);
    }

    // The loader answers FILE_NOT_FOUND and ERROR with the request's extras.
    @Test
    public void loaderAnswersMissingAndBrokenFiles() throws Exception {
        List<Intent> replies = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addAction(P + "AudioCacheLoader.broadcast.ERROR");
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
        // Invalid JSON, so loading it fails instead of reporting a missing file.
        try (FileOutputStream out = app.openFileOutput("broken.dat", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes());
        }
        for (String name : new String[]{"missing.dat", "broken.dat"}) {
            Intent request = new Intent(app, AudioCacheLoader.class);
            request.putExtra(P + "extra.FILENAME", name);
            request.putExtra(P + "extra.MERGE_AND_DELETE", true);
            app.startService(request);
        }
        // Replies come in the order of the requests: the missing file first, then the broken one.
        pump("replies", () -> replies.size() == 2);
        assertEquals(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND", replies.get(0).getAction());
        assertEquals(P + "AudioCacheLoader.broadcast.ERROR", replies.get(1).getAction());
        // The error reply carries the request's MERGE_AND_DELETE extra back.
        assertTrue(replies.get(1).getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
        // A failed load registers nothing under the file name.
        assertNull(AudioCacheService.findCache("broken.dat"));
    }
}
