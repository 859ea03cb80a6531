/*
 * Tests the track info dialog of the audio screen and holds the shared helpers that RingtoneTest
 * imports. open sets the tracks, registers binders for the audio and cache services and starts the
 * screen. choose, pick, longPress and find drive a row's context menu through the shown
 * AlertDialog, while idle and await pump the main looper so results posted from background work
 * reach the screen. Each test runs a loopback server whose /7.html answers as a status page,
 * controlled through statusPage, gate and statusHits. infoDialog, text and shown read the dialog's
 * sections back and treat hidden views as absent.
 */
package com.ixlerel.dev14664.app730453;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Returns the controller rather than the activity so a test can recreate the screen. The
     * binders must be registered before setup because the screen binds both services while it
     * starts, and the final idle runs the work that start posted.
     */
    static ActivityController<PlaylistTest.Screen> open(String[] trackFiles, String[] trackTypes) {
        PlaylistTest.useArrays(trackFiles, trackTypes);
        // the screen binds the audio and cache services while started
        Application app = RuntimeEnvironment.getApplication();
        Service audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.ixlerel.dev14664.app730453.audio.action.START",
                null, app, AudioService.class), new ComponentName(app, AudioService.class), audio.onBind(null));
        Service cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.ixlerel.dev14664.app730453.AudioCache.action.START",
                null, app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        ActivityController<PlaylistTest.Screen> controller = Robolectric.buildActivity(PlaylistTest.Screen.class).setup();
        idle();
        return controller;
    }

    /** Picks the context menu entry titled by titleRes on the row at position. */
    static void choose(Activity activity, int position, int titleRes) {
        String title = activity.getString(titleRes);
        pick(activity, position, item -> item.getTitle().toString().equals(title), "no menu entry " + title);
        // Idling after the click runs whatever the chosen entry posted, such as a service start or
        // a dialog, before the caller checks.
        idle();
    }

    /** Long-presses the row at position and clicks the first entry of the menu shown that match accepts. */
    static void pick(Activity activity, int position, Predicate<MenuItem> match, String missing) {
        AlertDialog menu = longPress(activity, position);
        int index = find(menu, match);
        // The message names the entry, so an absent entry fails with a readable reason instead of
        // a bad index.
        assertTrue(missing, index >= 0);
        shadowOf(menu).clickOnItem(index);
    }

    /** Long-presses the laid out row at position; returns the context menu dialog the window shows. */
    static AlertDialog longPress(Activity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Rows exist as view holders only after layout, so the recycler is laid out before the row
        // at position is looked up.
        PlaylistTest.layout(recycler);
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(recycler.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        Dialog menu = ShadowDialog.getLatestDialog();
        // Comparing with the dialog shown before the press proves the press opened a new menu,
        // rather than an older one still being up.
        assertTrue(menu != before && menu.isShowing());
        return (AlertDialog) menu;
    }

    /** Whether the menu a long press on the row opens offers the group; the menu is closed again. */
    static boolean offers(Activity activity, int position, int group) {
        AlertDialog menu = longPress(activity, position);
        int index = find(menu, item -> item.getGroupId() == group);
        // The menu is closed before returning, so the screen is left without an open menu.
        menu.dismiss();
        return index >= 0;
    }

    /** The index of the first entry of a shown context menu that match accepts, or -1. */
    static int find(AlertDialog menu, Predicate<MenuItem> match) {
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are cast to MenuItem, so this works only on menus whose adapter items are
            // the menu entries themselves.
            if (match.test((MenuItem) entries.getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds with a 10 ms sleep, about ten seconds plus idling time. Idling in each
        // round lets a result posted by a background fetch be delivered before done is checked
        // again.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private HttpServer server;
    private int port;
    /**
     * The number of requests to /7.html, which shows whether the screen asked again or reused a
     * recorded answer.
     */
    private final AtomicInteger statusHits = new AtomicInteger();
    /**
     * Read on server threads, hence volatile; null makes the handler answer 404.
     */
    private volatile String statusPage;
    /**
     * When set, holds each /7.html response for up to five seconds until it is counted down, so a
     * test can cancel while the fetch is still in flight.
     */
    private volatile CountDownLatch gate;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        port = server.getAddress().getPort();
        server.createContext("/7.html", ex -> {
            // Counted before the gate, so a test can see the request has arrived while its answer
            // is still held.
            statusHits.incrementAndGet();
            try {
                if (gate != null) gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // SHOUTcast only gives browsers the page
            String page = ex.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla") ? statusPage : null;
            // Without a page, the body is a short text sent with status 404, which the screen must
            // treat as no status page.
            byte[] body = (page != null ? page : "no such page").getBytes(StandardCharsets.ISO_8859_1);
            ex.sendResponseHeaders(page != null ? 200 : 404, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        // A thread pool keeps a request held at the gate from blocking other requests to the
        // server.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String stream() {
        // No context serves /live; only the status request to /7.html on the same host and port is
        // answered, as statusHits shows.
        return "http://127.0.0.1:" + port + "/live";
    }

    /** The shown track info dialog, or null when the latest dialog is not one. */
    private static Dialog infoDialog() {
        // The progress dialog has no title_text view, so this returns null while the fetch runs
        // and await keeps waiting.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden text views read as null, so a test can tell hidden sections from shown ones.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static boolean shown(Dialog dialog, String section) {
        Resources r = dialog.getContext().getResources();
        String pkg = "com.ixlerel.dev14664.app730453";
        int heading = r.getIdentifier(section + "_heading", "id", pkg);
        int line = r.getIdentifier(section + "_line", "id", pkg);
        // The visibility constants are VISIBLE 0, INVISIBLE 4 and GONE 8, so the sum is 0 only
        // when the heading and the line are both visible; a gone heading makes it 8.
        int visible = dialog.findViewById(heading).getVisibility() + dialog.findViewById(line).getVisibility();
        return text(dialog, r.getIdentifier(section + "_text", "id", pkg)) != null && visible == 0;
    }

    // A live stream's status page gives the song title and the listener lines.
    @Test
    public void liveStreamShowsSongTitleAndListenerLines() throws Exception {
        // The fields in order are 3 current listeners, status 1, peak 10, max 100, 2 unique
        // listeners and bitrate 128, then the title with its comma kept.
        statusPage = "<html><body>3,1,10,100,2,128,Artist - Song, Live</body></html>";
        PlaylistTest.Screen activity = open(new String[]{stream()}, new String[]{"stream"}).get();
        choose(activity, 0, R.string.audio_context_menu_track_info);
        await(() -> infoDialog() != null);
        Dialog dialog = infoDialog();
        String nl = System.getProperty("line.separator");
        // The stream's song title follows the track title after one blank line.
        assertEquals("Title 0" + nl + nl + "Artist - Song, Live", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 10" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("Description 0", text(dialog, R.id.description_text));
        assertFalse(shown(dialog, "artist"));
        assertFalse(shown(dialog, "album"));
        assertFalse(shown(dialog, "year"));
    }

    // No status page: title and description alone, and the stream is not asked again.
    @Test
    public void streamWithoutStatusPageIsShownPlainAndNotAskedAgain() throws Exception {
        PlaylistTest.Screen activity = open(new String[]{stream()}, new String[]{"stream"}).get();
        for (int round = 0; round < 2; round++) {
            choose(activity, 0, R.string.audio_context_menu_track_info);
            await(() -> infoDialog() != null);
            Dialog dialog = infoDialog();
            assertEquals("Title 0", text(dialog, R.id.title_text));
            assertEquals("Description 0", text(dialog, R.id.description_text));
            assertFalse(shown(dialog, "shoutcast"));
            // Still one hit in the second round: the failed URL was recorded and the server was
            // not asked again.
            assertEquals(1, statusHits.get());
            dialog.cancel();
            idle();
        }
        assertEquals(stream(), activity.lastFailedStreamUrl);
    }

    // Error path -1: a stream server that cannot be reached is recorded like one with no page.
    @Test
    public void unreachableStreamServerIsNotAskedAgain() throws Exception {
        int closed;
        // Binding port 0 and closing the socket at once leaves a port number with no listener for
        // the screen to try.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + closed + "/live";
        PlaylistTest.Screen activity = open(new String[]{url}, new String[]{"stream"}).get();
        choose(activity, 0, R.string.audio_context_menu_track_info);
        await(() -> infoDialog() != null);
        assertEquals("Title 0", text(infoDialog(), R.id.title_text));
        assertFalse(shown(infoDialog(), "shoutcast"));
        // The failed connection is recorded just like the 404 in the previous test.
        assertEquals(url, activity.lastFailedStreamUrl);
    }

    // An asset and a web file show title, description and the tags found; empty sections hide.
    @Test
    public void assetAndWebFileShowTheirTags() throws Exception {
        String web = "http://127.0.0.1:" + port + "/song.mp3";
        // Asset tracks reach the retriever as a file descriptor, and mapping every descriptor to
        // "asset" lets the metadata added under that key be found.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        // Web metadata is keyed by the URL itself, so album and year belong only to track 1.
        ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Web Album");
        ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        PlaylistTest.Screen activity = open(new String[]{"tone.wav", web}, new String[]{"asset", "file"}).get();

        choose(activity, 0, R.string.audio_context_menu_track_info);
        await(() -> infoDialog() != null);
        Dialog dialog = infoDialog();
        assertEquals("Title 0", text(dialog, R.id.title_text));
        assertEquals("Description 0", text(dialog, R.id.description_text));
        assertEquals("Asset Artist", text(dialog, R.id.artist_text));
        assertTrue(shown(dialog, "artist"));
        // Album and year were added only for the web URL, so their sections stay hidden for the
        // asset.
        assertFalse(shown(dialog, "album"));
        assertFalse(shown(dialog, "year"));
        assertFalse(shown(dialog, "shoutcast"));
        dialog.cancel();
        idle();

        choose(activity, 1, R.string.audio_context_menu_track_info);
        // Also waiting for track 1's title keeps the checks from reading a dialog that still shows
        // track 0.
        await(() -> infoDialog() != null && "Title 1".equals(text(infoDialog(), R.id.title_text)));
        dialog = infoDialog();
        assertFalse(shown(dialog, "artist"));
        assertEquals("Web Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("Description 1", text(dialog, R.id.description_text));
    }

    // Cancelling the progress dialog cancels the fetch; the details survive a recreation.
    @Test
    public void cancelStopsTheFetchAndDetailsSurviveRecreation() throws Exception {
        statusPage = "<html><body>1,1,1,50,1,64,Tune</body></html>";
        gate = new CountDownLatch(1);
        ActivityController<PlaylistTest.Screen> controller = open(new String[]{stream()}, new String[]{"stream"});
        PlaylistTest.Screen activity = controller.get();
        choose(activity, 0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // While the fetch runs, the latest dialog is the progress dialog, not the info dialog.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Waiting for the hit makes sure the request is in flight and held at the gate when the
        // cancel happens.
        await(() -> statusHits.get() == 1);
        progress.cancel();
        // Releasing the gate after the cancel lets the held response finish, and the sleep gives
        // it time to come back, so the checks show that it is ignored.
        gate.countDown();
        Thread.sleep(200);
        idle();
        assertNull(infoDialog());
        // A cancelled fetch clears the task and is not recorded as a failed stream, so the next
        // request asks the server again.
        assertNull(activity.metadataTask);
        assertNull(activity.lastFailedStreamUrl);

        gate = null;
        choose(activity, 0, R.string.audio_context_menu_track_info);
        await(() -> infoDialog() != null);
        String nl = System.getProperty("line.separator");
        assertEquals("Title 0" + nl + nl + "Tune", text(infoDialog(), R.id.title_text));

        controller.recreate();
        idle();
        // Robolectric's activity does not restore managed dialogs; show dialog 2 again as the
        // framework does, from the state the screen saved
        PlaylistTest.Screen recreated = controller.get();
        // The saved state must mark the info dialog as showing, and the new instance shows the
        // screen really was recreated.
        assertTrue(recreated != activity && recreated.showingTrackInfo);
        recreated.showDialog(Audioplayer_1589035204_122b2cf09d.TRACK_INFO_DIALOG);
        Dialog restored = infoDialog();
        assertEquals("Title 0" + nl + nl + "Tune", text(restored, R.id.title_text));
        assertTrue(text(restored, R.id.shoutcast_text).startsWith("Stream is online"));
        assertEquals("Description 0", text(restored, R.id.description_text));
        // Two hits, from the cancelled fetch and the completed one: restoring the dialog reused
        // the saved details without another request.
        assertEquals(2, statusHits.get());
    }

    // The asset of the tags case, when its progress dialog is restored while the expandable list is still loading.
    @Test
    public void restoredAssetFetchWhileTheListLoads() throws Exception {
        PlaylistTest.useArrays(new String[]{"tone.wav", "http://127.0.0.1:" + port + "/feed.xml"}, new String[]{"asset", "podcast"});
        Application app = RuntimeEnvironment.getApplication();
        // Both services refuse binding here, which is what keeps the list from finishing its load.
        shadowOf(app).declareActionUnbindable("com.ixlerel.dev14664.app730453.audio.action.START");
        shadowOf(app).declareActionUnbindable("com.ixlerel.dev14664.app730453.AudioCache.action.START");
        android.os.Bundle saved = new android.os.Bundle();
        // The item saved under "GettingTrackInfo" has a title and description that differ from
        // those the arrays give, so the checks below show which source the dialog used.
        saved.putParcelable("GettingTrackInfo", new AudioItem("tone.wav", "Tone", "A tone", AudioItem.TrackType.ASSET));
        // setup(saved) hands the bundle to the screen as its saved instance state.
        PlaylistTest.Screen activity = Robolectric.buildActivity(PlaylistTest.Screen.class).setup(saved).get();
        // the list waits for the playlist manager, which does not run here; the framework brings
        // the progress dialog back, which Robolectric's activity does not
        activity.showDialog(Audioplayer_1589035204_122b2cf09d.GETTING_TRACK_INFO_DIALOG);
        await(() -> infoDialog() != null);
        assertEquals("Tone", text(infoDialog(), R.id.title_text));
        assertEquals("A tone", text(infoDialog(), R.id.description_text));
    }

    // The status page parser: song titles keep their commas; short or non-numeric lists are no page.
    @Test
    public void statusPageParsing() {
        // The order is current listeners, status, peak, max, unique listeners and bitrate, then
        // everything after the sixth comma as the song title.
        StreamMetadata m = StreamMetadata.parse("<html><body>5,0,7,9,4,96,A, B</body></html>");
        assertEquals(5, m.currentListeners);
        assertEquals(0, m.streamStatus);
        assertEquals(7, m.peakListeners);
        assertEquals(9, m.maxListeners);
        assertEquals(4, m.uniqueListeners);
        assertEquals(96, m.bitrate);
        assertEquals("A, B", m.getSongTitle());
        // Six numbers with nothing after them give a page with an empty title, not null.
        assertEquals("", StreamMetadata.parse("1,1,1,1,1,1").getSongTitle());
        // Text without the number list gives null.
        assertNull(StreamMetadata.parse("<html>SHOUTcast server</html>"));
        // One non-numeric field among the numbers makes the whole result null.
        assertNull(StreamMetadata.parse("1,x,1,1,1,1,T"));
    }
}
