package com.ixlerel.dev14664.app730453;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the saved playlist in the app's files directory; tests read its JSON and rewrite
     * "savedAt" to make the file old, new or unreadable.
     */
    private static final String FILE = "Audioplayer_1589035204_122b2cf09d_playlist.json";
    /**
     * Format string whose %1$d is filled with the server port in the /feed.xml handler, so both
     * enclosures point back at this server; its two items become two tracks when a podcast entry
     * is expanded.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss><channel><title>Show</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://127.0.0.1:%1$d/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://127.0.0.1:%1$d/e2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /** Track arrays that replace the shipped ones, as if the app shipped these entries. */
    static final Map<Integer, String[]> arrays = new HashMap<>();

    /**
     * Wraps the real Resources with the same assets, metrics and configuration; only
     * getStringArray changes. The map is read on every call, so arrays put there after the wrapper
     * exists are still returned, and ids not in the map fall back to the shipped arrays.
     */
    static Resources withArrays(Resources real) {
        Resources res = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] a = arrays.get(id);
                return a != null ? a : super.getStringArray(id);
            }
        };
        // android-all is also on the test class path; framework drawables named by class (the
        // progress spinner's) must come from the sandbox, not the system class loader
        ReflectionHelpers.setField(res, "mClassLoader", Screen.class.getClassLoader());
        return res;
    }

    /** The audio screen, reading the replaced arrays. */
    public static class Screen extends Audioplayer_1589035204_122b2cf09d {
        /**
         * Built on first use and then reused, so every getResources call on one screen returns the
         * same wrapper.
         */
        private Resources res;

        @Override
        public Resources getResources() {
            if (res == null) {
                res = withArrays(super.getResources());
            }
            return res;
        }
    }

    /** The playlist manager, reading the replaced arrays. */
    public static class Manager extends Audioplayer_1589035204_122b2cf09d_PlaylistManager {
        @Override
        public Resources getResources() {
            // Builds a new wrapper on every call; all wrappers read the same static map, so they
            // return the same arrays.
            return withArrays(super.getResources());
        }
    }

    private Application app;
    private HttpServer server;
    private int port;
    /**
     * Counts requests to /feed.xml; tests compare it to tell a fetched list from one loaded out of
     * the saved file.
     */
    private final AtomicInteger feedHits = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The map is static and outlives a test, so it is emptied before each one.
        arrays.clear();
        // The manager keeps the current playlist in static state; clearing it makes each test
        // start with no list.
        Audioplayer_1589035204_122b2cf09d_PlaylistManager.setCurrentPlaylist(null);
        // the support library keeps one broadcast manager per process; start each test with a new one
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // no player or cache service connects: the list is worked without playback
        shadowOf(app).declareActionUnbindable("com.ixlerel.dev14664.app730453.audio.action.START");
        // With both actions unbindable, binding to the player or cache service fails, so the
        // screen runs without them.
        shadowOf(app).declareActionUnbindable("com.ixlerel.dev14664.app730453.AudioCache.action.START");
        // Port 0 lets the system choose a free port; it is read back on the next line and built
        // into every URL the tests serve.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        port = server.getAddress().getPort();
        server.createContext("/feed.xml", ex -> {
            feedHits.incrementAndGet();
            reply(ex, String.format(FEED, port));
        });
        // Two M3U entries: an absolute URL with length -1, and a relative "song.mp3" that the
        // expander must resolve against the list URL to /song.mp3.
        server.createContext("/list.m3u", ex -> reply(ex,
                "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://127.0.0.1:" + port + "/radio\n#EXTINF:200,Song\nsong.mp3\n"));
        // Two PLS entries: "A" with length 120, and a second with no title and length -1.
        server.createContext("/list.pls", ex -> reply(ex,
                "[playlist]\nFile1=http://127.0.0.1:" + port + "/a.mp3\nTitle1=A\nLength1=120\n"
                        + "File2=http://127.0.0.1:" + port + "/live\nLength2=-1\nNumberOfEntries=2\n"));
        // The server starts before any test body runs, so the first request made by a screen finds
        // it.
        server.start();
    }

    /**
     * Sends status 200 with the byte length of the UTF-8 body, not its character count; closing
     * the body stream ends the exchange.
     */
    private static void reply(com.sun.net.httpserver.HttpExchange ex, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    @After
    public void tearDown() {
        // The refresh test stops the server itself and sets it to null, so it is not stopped
        // twice.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Ships these tracks, titled "Title i" and described "Description i". */
    static void useArrays(String[] files, String[] types) {
        // All four arrays get the same length. For example, files {"tone.wav", feed} give titles
        // "Title 0" and "Title 1"; the types come from the caller.
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Title " + i;
            descriptions[i] = "Description " + i;
        }
        arrays.put(R.array.Audioplayer_1589035204_122b2cf09d_track_files, files);
        arrays.put(R.array.Audioplayer_1589035204_122b2cf09d_track_titles, titles);
        arrays.put(R.array.Audioplayer_1589035204_122b2cf09d_track_descriptions, descriptions);
        arrays.put(R.array.Audioplayer_1589035204_122b2cf09d_track_types, types);
    }

    /**
     * Runs the tasks queued on the main looper, which delivers posted work and local broadcasts
     * before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands every request the app sent to the playlist manager to it, as the system would. */
    private List<String> runManager() {
        // Idles before each intent is taken and after each is handled, because a handled request
        // can broadcast and the screen may then start more, as a LOAD that finds nothing is
        // followed by an EXPAND. Intents for other services are discarded. Each action is cut to
        // the text after its last dot, so "...action.LOAD" is returned as "LOAD", in the order
        // handled.
        List<String> actions = new ArrayList<>();
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName()
                    .equals(Audioplayer_1589035204_122b2cf09d_PlaylistManager.class.getName())) {
                actions.add(intent.getAction().replaceAll(".*\\.", ""));
                handle(intent);
            }
            idle();
        }
        return actions;
    }

    private static void handle(Intent intent) {
        // A new Manager is created for each intent, so that it reads the replaced arrays.
        org.robolectric.android.controller.ServiceController<Manager> service =
                Robolectric.buildService(Manager.class, intent).create();
        // onHandleIntent is called directly, so the work finishes on the test thread before
        // destroy runs.
        service.get().onHandleIntent(intent);
        service.destroy();
    }

    static void layout(RecyclerView recycler) {
        // A RecyclerView binds no rows until it is measured and laid out; 480 by 800 pixels is a
        // fixed size for every test.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
    }

    private static List<String> rowTexts(RecyclerView recycler, int id) {
        layout(recycler);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            // The holder lookup returns null for rows that were not laid out, so callers pass
            // lists whose rows all fit in 800 pixels.
            View row = recycler.findViewHolderForAdapterPosition(i).itemView;
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static Menu optionsMenu(Audioplayer_1589035204_122b2cf09d activity) {
        // Running both create and prepare gives a menu with the activity's current check states
        // and action views. The refresh test keeps this menu and sees its action view change
        // later.
        Menu menu = new com.android.internal.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The status each of the manager's broadcasts of this kind carries, in the order they arrive. */
    private List<String> statuses(String broadcast) {
        List<String> seen = new ArrayList<>();
        // The filter has the manager's prefix plus "broadcast." plus the kind, and the default
        // category.
        IntentFilter filter = new IntentFilter(Audioplayer_1589035204_122b2cf09d_PlaylistManager.getPrefix() + "broadcast." + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The returned list fills as broadcasts are delivered while idling, so callers read it
        // after runManager or idle.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getStringExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        return seen;
    }

    private static PlaylistStatus status(Application app) {
        return Audioplayer_1589035204_122b2cf09d_PlaylistManager.getStatus(app);
    }

    // The screen shows every track of the shipped arrays.
    @Test
    public void screenShowsEveryTrackOfTheArrays() {
        // Uses the real activity class rather than Screen, so it shows the shipped arrays, which
        // the test expects to hold three tracks.
        Audioplayer_1589035204_122b2cf09d activity =
                Robolectric.buildActivity(Audioplayer_1589035204_122b2cf09d.class).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        Resources r = activity.getResources();
        List<String> titles = java.util.Arrays.asList(r.getStringArray(R.array.Audioplayer_1589035204_122b2cf09d_track_titles));
        assertEquals(3, titles.size());
        assertEquals(titles, rowTexts(recycler, R.id.audio_row_title));
        assertEquals(java.util.Arrays.asList(r.getStringArray(R.array.Audioplayer_1589035204_122b2cf09d_track_descriptions)),
                rowTexts(recycler, R.id.audio_row_description));
        // the shipped list is not expandable: no refresh action, nothing asked of the manager
        assertNull(optionsMenu(activity).findItem(R.id.refresh));
        // A list with no expandable entries sends no request to the manager.
        assertTrue(runManager().isEmpty());
    }

    // Load -> not loaded -> expand from a feed on 127.0.0.1 -> saved; a later start loads it.
    @Test
    public void expandableListIsExpandedSavedAndLoadedAgain() throws Exception {
        // One asset and one podcast entry; the podcast expands to the feed's two episodes, giving
        // three tracks.
        useArrays(new String[]{"tone.wav", "http://127.0.0.1:" + port + "/feed.xml"}, new String[]{"asset", "podcast"});
        // Registered before the first screen starts, so the NOT_FOUND from its first load is
        // captured.
        List<String> notLoaded = statuses("PLAYLIST_NOT_LOADED");
        // a player running without a list takes the expanded one
        org.robolectric.android.controller.ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        ActivityController<Screen> first = Robolectric.buildActivity(Screen.class).setup();
        // LOAD finds no saved file, so the screen asks for EXPAND.
        assertEquals(java.util.Arrays.asList("LOAD", "EXPAND"), runManager());
        // Only after the manager runs does the player hold all three tracks.
        assertEquals(3, player.get().getPlaylist().size());
        player.destroy();
        RecyclerView recycler = first.get().findViewById(R.id.recycler);
        assertEquals(java.util.Arrays.asList("Title 0", "Episode 1", "Episode 2"), rowTexts(recycler, R.id.audio_row_title));
        assertEquals("Second", rowTexts(recycler, R.id.audio_row_description).get(2));
        // One fetch so far, made by the expand.
        assertEquals(1, feedHits.get());
        assertEquals(PlaylistStatus.SAVED, status(app));
        File saved = new File(app.getFilesDir(), FILE);
        assertTrue(saved.exists());
        first.pause().stop().destroy();
        // Drains requests sent while the screen shuts down, so they do not appear in the next
        // screen's actions.
        runManager();

        // within a day: loaded from the file, nothing fetched
        ActivityController<Screen> second = Robolectric.buildActivity(Screen.class).setup();
        List<String> actions = runManager();
        assertEquals("LOAD", actions.get(0));
        // The feed count stays at one, which shows the list came from the file.
        assertFalse(actions.contains("EXPAND"));
        assertEquals(1, feedHits.get());
        RecyclerView recycler2 = second.get().findViewById(R.id.recycler);
        assertEquals(java.util.Arrays.asList("Title 0", "Episode 1", "Episode 2"), rowTexts(recycler2, R.id.audio_row_title));
        second.pause().stop().destroy();
        runManager();

        // older than the maximum age: STALE, and the screen expands again
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // 25 × 3600 × 1000 = 90,000,000 ms, which is older than one day (86,400,000 ms).
        json.put("savedAt", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(Screen.class).setup();
        assertEquals(java.util.Arrays.asList("LOAD", "EXPAND"), runManager());
        // The list collects across the whole test: NOT_FOUND from the first start, nothing from
        // the second, STALE from the third.
        assertEquals(java.util.Arrays.asList("NOT_FOUND", "STALE"), notLoaded);
        assertEquals(2, feedHits.get());
    }

    // Refresh expands again; an unreachable feed ends in ERROR_EXPANDING and the spinner stops.
    @Test
    public void refreshExpandsAgainAndUnreachableFeedStopsSpinner() {
        useArrays(new String[]{"http://127.0.0.1:" + port + "/feed.xml"}, new String[]{"podcast"});
        // One podcast entry, which becomes the feed's two episodes.
        Screen activity = Robolectric.buildActivity(Screen.class).setup().get();
        runManager();
        assertEquals(1, feedHits.get());
        Menu menu = optionsMenu(activity);
        assertNotNull(menu.findItem(R.id.refresh));

        // The spinner appears as the refresh item's action view as soon as the refresh is clicked,
        // before the manager runs.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull("spinner while expanding", menu.findItem(R.id.refresh).getActionView());
        runManager();
        assertEquals(2, feedHits.get());
        assertNull(menu.findItem(R.id.refresh).getActionView());

        // With the server stopped the fetch fails; it is set to null so tearDown skips it.
        server.stop(0);
        server = null;
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        runManager();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status(app));
        assertNull("spinner stopped", menu.findItem(R.id.refresh).getActionView());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The failed expand leaves the two episodes from the earlier expand on screen.
        assertEquals(2, recycler.getAdapter().getItemCount());

        // a cancel that reaches the manager before the queued expand: one error, reported as cancelled
        List<String> errors = statuses("ERROR");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Idling lets the screen start the EXPAND request, which is then taken from the queue
        // without being handled.
        idle();
        Intent expand = shadowOf(app).getNextStartedService();
        org.robolectric.android.controller.ServiceController<Manager> manager = Robolectric.buildService(Manager.class).create();
        // The cancel goes through onStartCommand with start id 1, so this manager sees it before
        // the queued expand is handled.
        manager.get().onStartCommand(new Intent(Audioplayer_1589035204_122b2cf09d_PlaylistManager.getPrefix() + "action.CANCEL"), 0, 1);
        // The expand runs on the same manager that received the cancel.
        manager.get().onHandleIntent(expand);
        manager.destroy();
        idle();
        // Exactly one ERROR broadcast, with the cancelled status.
        assertEquals(java.util.Arrays.asList("CANCELLED_EXPANDING"), errors);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(app));
    }

    // Next/previous move the current track; modes kept in preferences and menu; scroll kept.
    @Test
    public void controlsMoveCurrentTrackKeepModesAndScroll() {
        // Forty tracks make the list taller than 800 pixels, so scrolling to row 25 changes the
        // first visible row.
        String[] files = new String[40];
        String[] types = new String[40];
        for (int i = 0; i < files.length; i++) {
            files[i] = "http://127.0.0.1:" + port + "/t" + i + ".mp3";
            types[i] = "file";
        }
        useArrays(files, types);
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen activity = controller.get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A new list's first advance lands on index 0 (as nextAndPreviousFollowRepeatMode shows),
        // so next, next, previous move to 0, then 1, then back to 0.
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.prev).performClick();
        layout(recycler);
        assertEquals(View.VISIBLE, recycler.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.audio_row_current).getVisibility());
        assertEquals(View.INVISIBLE, recycler.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.audio_row_current).getVisibility());

        // The shuffle indicator switches shuffle on; the menu choice after the repeat click sets
        // the repeat mode to ALL_TRACKS.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();   // OFF -> ONE_TRACK
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        android.content.SharedPreferences prefs =
                activity.getSharedPreferences("com.ixlerel.dev14664.app730453.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // A menu built after this click must show shuffle off as checked.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(optionsMenu(activity).findItem(R.id.shuffle_mode_off).isChecked());

        ((LinearLayoutManager) recycler.getLayoutManager()).scrollToPositionWithOffset(25, 0);
        // Laying out after the scroll applies the position before the screen is destroyed and its
        // state saved.
        layout(recycler);
        controller.pause().stop().destroy();
        Screen again = Robolectric.buildActivity(Screen.class).setup().get();
        RecyclerView recycler2 = again.findViewById(R.id.recycler);
        layout(recycler2);
        // A new screen restores row 25 as the first visible row.
        assertEquals(25, ((LinearLayoutManager) recycler2.getLayoutManager()).findFirstVisibleItemPosition());
    }

    /**
     * Every track uses its URL as file, title and description with type "file". The repeat mode is
     * set on the expander before expand, so the built list carries it.
     */
    private Playlist list(int n, Playlist.RepeatMode repeat) {
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "http://127.0.0.1/" + i;
            types[i] = "file";
        }
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "name");
        e.repeatMode = repeat;
        return e.expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist off = list(3, Playlist.RepeatMode.OFF);
        // A new list's automatic next moves to index 0.
        assertTrue(off.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        assertFalse("a track ending last stops", off.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.next(Playlist.AdvanceMode.MANUAL));
        assertEquals("manual next wraps", 0, off.getCurrentIndex());
        assertTrue(off.previous());
        assertEquals("previous wraps", 2, off.getCurrentIndex());

        Playlist one = list(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats the same track when it ends on its own, but a manual next still moves
        // from 1 to 2.
        assertTrue(one.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = list(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps from the last track back to the first even when the track ended on its
        // own.
        assertTrue(all.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrent() {
        // Eight tracks starting at index 5. With repeat OFF, next returns false after the last
        // shuffled track, so the loop visits each track once.
        Playlist p = list(8, Playlist.RepeatMode.OFF);
        p.setCurrentIndex(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        // Seeding the set with the current index checks that the shuffle starts from the track
        // already current.
        seen.add(p.getCurrentIndex());
        while (p.next(Playlist.AdvanceMode.AUTOMATIC)) {
            assertTrue("no track twice", seen.add(p.getCurrentIndex()));
        }
        assertEquals(8, seen.size());
        Playlist q = list(8, Playlist.RepeatMode.OFF);
        // The unshuffled list has a different order, yet isSameAs and isEqualTo both hold, so for
        // these lists the play order does not affect either check.
        assertFalse(q.sharesOrderWith(p));
        assertTrue(q.isSameAs(p));
        assertTrue(q.isEqualTo(p));
    }

    @Test
    public void playlistFilesAreExpandedInPlace() {
        // The lists are expanded where they stand: the M3U gives two tracks, the asset one, and
        // the PLS two, for five in that order.
        Playlist p = new Playlist.PlaylistExpander("id", "name").expand(
                new String[]{"http://127.0.0.1:" + port + "/list.m3u", "x.wav", "http://127.0.0.1:" + port + "/list.pls"},
                new String[]{"M3U", "Asset", "PLS"}, new String[]{"d1", "d2", "d3"},
                new String[]{"playlist", "asset", "playlist"}).build();
        assertEquals(5, p.size());
        assertEquals("Radio One", p.getItem(0).title);
        assertTrue(p.getItem(0).type.isLiveStream());
        assertEquals("http://127.0.0.1:" + port + "/song.mp3", p.getItem(1).url);
        // The relative M3U entry is resolved to an HTTP URL and can be cached.
        assertTrue(p.getItem(1).isCacheable());
        assertTrue(p.getItem(2).isAsset());
        assertEquals("A", p.getItem(3).title);
        // The second PLS entry has no title of its own, so it takes the entry's title "PLS"; its
        // length -1 makes it a live stream.
        assertEquals("PLS", p.getItem(4).title);
        assertTrue(p.getItem(4).type.isLiveStream());
    }

    @Test
    public void maxAgeZeroAcceptsAnOldFileAndAFutureDateIsStale() throws Exception {
        Playlist p = list(2, Playlist.RepeatMode.OFF);
        // PlaylistLoader writes the file under FILE, which is then backdated by 30 × 86,400,000
        // ms.
        new Playlist.PlaylistLoader(p).write(app, FILE);
        File saved = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.put("savedAt", System.currentTimeMillis() - 30L * 86400000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        // The load intent has no MAX_AGE extra, and the 30-day-old file still comes back FRESH.
        Intent load = Audioplayer_1589035204_122b2cf09d_PlaylistManager.buildLoadIntent(app, FILE);
        handle(load);
        assertEquals(PlaylistStatus.FRESH, status(app));
        assertTrue(p.isEqualTo(Audioplayer_1589035204_122b2cf09d_PlaylistManager.getCurrentPlaylist()));

        // A save time one hour ahead, checked against a one-day limit, gives STALE.
        json.put("savedAt", System.currentTimeMillis() + 3600000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Intent daily = new Intent(load).putExtra("com.ixlerel.dev14664.app730453.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        handle(daily);
        assertEquals(PlaylistStatus.STALE, status(app));

        saved.delete();
        // With the file deleted, the same intent reports NOT_FOUND.
        handle(daily);
        assertEquals(PlaylistStatus.NOT_FOUND, status(app));

        // a file that reads but whose tracks do not convert is a failed load
        json.put("savedAt", System.currentTimeMillis());
        // The save time is current, so age plays no part; "items" holds a number instead of track
        // entries, and the load reports ERROR_LOADING.
        json.put("items", 5);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        handle(load);
        assertEquals(PlaylistStatus.ERROR_LOADING, status(app));
    }
}
