/*
 * Drives the ringtone entries of the audio screen's context menu and checks what
 * SetRingtoneService makes of them. Each test opens the screen through TrackInfoTest.open and
 * picks an entry with choose. runService then executes the service requests the screen queued, and
 * assertDefault reads back three things: the broadcast answer collected in answers, the default
 * sound URI and that URI's media store row. setUp gives every test mounted storage, the storage
 * permission and a loopback HTTP server whose port goes into the web track URLs. answers must be
 * read only after runService, because the service runs only there and its local broadcast reaches
 * the receiver once the main looper idles.
 */
package com.ixlerel.dev14664.app730453;

import static com.ixlerel.dev14664.app730453.TrackInfoTest.choose;
import static com.ixlerel.dev14664.app730453.TrackInfoTest.idle;
import static com.ixlerel.dev14664.app730453.TrackInfoTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Served at /sound.mp3 and compared byte for byte with the copy the media store returns.
     */
    private static final byte[] WEB_SOUND = "ID3 web sound bytes".getBytes();

    private Application app;
    private HttpServer server;
    private int port;
    /**
     * Every RINGTONE_SET or ERROR broadcast, in arrival order; the list is fresh for each test
     * because JUnit builds a new instance for each test method.
     */
    private final List<Intent> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Mounted external storage and the granted write permission are the baseline;
        // permissionFlowAndRefusals later revokes the permission to reach the refusal path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // A filter with categories still matches broadcasts that carry none, so adding the default
        // category only widens it to answers that do carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
        // Port 0 lets the system choose a free port, which is read back on the next line. Any path
        // without a context, such as /gone.mp3, gets the server's 404 answer.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        port = server.getAddress().getPort();
        server.createContext("/sound.mp3", ex -> {
            ex.sendResponseHeaders(200, WEB_SOUND.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(WEB_SOUND);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Sets the shadow app-op that Settings.System.canWrite consults, so a test can switch mid-test
     * between refused (MODE_ERRORED) and allowed (MODE_ALLOWED) write-settings access.
     */
    private void setWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Runs every SetRingtoneService request the screen started, as the system would; returns how many. */
    private int runService() {
        int count = 0;
        Intent intent;
        // Drains the started-service queue completely; intents for other services are consumed and
        // skipped, so they are not counted.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                // onHandleIntent is called directly on the test thread, so the work is finished
                // when it returns and there is no worker thread to wait for.
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
                count++;
            }
        }
        // Delivers the local broadcasts the service posted, so answers is filled before the caller
        // asserts.
        idle();
        return count;
    }

    /** Checks the last answer set a media store copy of bytes, in directory, as the default sound of type. */
    private void assertDefault(int type, String directory, String name, byte[] bytes) throws Exception {
        // Only the newest answer is checked, so callers must call this right after the runService
        // that produced it.
        Intent answer = answers.get(answers.size() - 1);
        assertEquals(SetRingtoneService.RINGTONE_SET, answer.getAction());
        // Using -1 as the default makes a missing type extra fail instead of matching type 0.
        assertEquals(type, answer.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Reading through the content resolver proves the default URI points at stored bytes equal
        // to the source, not just at some row.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).startsWith(directory));
            // The regex removes everything from the first dot, so "tone.wav" becomes "tone"; the
            // prefix check then accepts a display name that keeps, changes or extends the
            // extension.
            assertTrue(row.getString(1).startsWith(name.replaceAll("\\..*", "")));
            // Exactly one of the three flags must be 1, the one matching type; for TYPE_ALARM the
            // expected values are 0, 0 and 1.
            assertEquals(type == RingtoneManager.TYPE_RINGTONE ? 1 : 0, row.getInt(2));
            assertEquals(type == RingtoneManager.TYPE_NOTIFICATION ? 1 : 0, row.getInt(3));
            assertEquals(type == RingtoneManager.TYPE_ALARM ? 1 : 0, row.getInt(4));
        }
    }

    /**
     * The bytes the "asset" track named tone.wav must end up as, for comparison with the stored
     * copy.
     */
    private byte[] asset() throws Exception {
        try (InputStream in = app.getAssets().open("Audioplayer_1589035204_122b2cf09d/playlist_0/tone.wav")) {
            return in.readAllBytes();
        }
    }

    // Each entry on an asset track makes it the default sound of its type.
    @Test
    public void assetTrackBecomesEachKindOfDefaultSound() throws Exception {
        Audioplayer_1589035204_122b2cf09d activity = open(new String[]{"tone.wav"}, new String[]{"asset"}).get();
        byte[] asset = asset();
        choose(activity, 0, R.string.audio_context_menu_ringtone);
        // Exactly one service request per menu choice; a second request would fail this count.
        assertEquals(1, runService());
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone.wav", asset);
        choose(activity, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(1, runService());
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone.wav", asset);
        choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(1, runService());
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone.wav", asset);
        // Three RINGTONE_SET answers in all, with no ERROR among them.
        assertEquals(3, answers.size());
    }

    // A web file on 127.0.0.1 is downloaded and set; a missing one answers ERROR and sets nothing.
    @Test
    public void webFileIsDownloadedAndSet() throws Exception {
        String base = "http://127.0.0.1:" + port;
        Audioplayer_1589035204_122b2cf09d activity = open(new String[]{base + "/sound.mp3", base + "/gone.mp3"},
                new String[]{"file", "file"}).get();
        choose(activity, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(1, runService());
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "sound.mp3", WEB_SOUND);

        choose(activity, 1, R.string.audio_context_menu_ringtone);
        assertEquals(1, runService());
        // Index 1 is the answer that follows the notification answer from the first track.
        assertEquals(SetRingtoneService.ERROR, answers.get(1).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // There is one row overall, so the failed download left no media store entry beside the
        // notification copy.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
    }

    // Write-settings explanation -> system screen -> request resumes; denied storage and
    // live streams set nothing.
    @Test
    public void permissionFlowAndRefusals() throws Exception {
        Audioplayer_1589035204_122b2cf09d activity = open(new String[]{"tone.wav", "http://127.0.0.1:" + port + "/live"},
                new String[]{"asset", "stream"}).get();

        // MODE_ERRORED makes canWrite false, which sends the screen to the explanation dialog
        // instead of to the service.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(app));
        choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(explanation).getMessage().toString());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The settings screen must be started for a result, because that result is what resumes
        // the pending alarm request.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
        // Nothing runs while write access is still missing.
        assertEquals(0, runService());
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Access is granted before the result arrives, the order in which the system screen would
        // report it.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        idle();
        assertEquals(1, runService());
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone.wav", asset());

        // storage permission asked for and denied: nothing is set
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(activity, 0, R.string.audio_context_menu_ringtone);
        // With storage denied, the screen asks for the permission instead of starting the service.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, runService());
        // No ringtone default was set earlier in this test, so null shows the denied request left
        // it unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // a live stream is refused with the toast
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(activity, 1, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(0, runService());
        // Only the alarm answer from the first part exists; both refusals broadcast nothing.
        assertEquals(1, answers.size());
    }
}
