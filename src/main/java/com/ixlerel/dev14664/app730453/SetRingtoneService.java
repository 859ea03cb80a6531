/*
 * Runs each request on the IntentService worker thread, one at a time: onHandleIntent reads the
 * item, folder and sound type from the intent, setSound does the work, and a local broadcast
 * reports the outcome. setSound picks the shared folder for the type and opens the source as an
 * asset or over HTTP. It then writes the track to shared storage (through the media store from
 * Android Q on, as a plain file before that), registers it as that kind of sound and makes it the
 * default. Any IOException or RuntimeException ends the request as ERROR.
 */
package com.ixlerel.dev14664.app730453;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track (an asset
 * under AUDIO_FOLDER, or a web file) is copied into the shared folder for that kind of sound,
 * added to the media store as that kind and set with RingtoneManager. Answers with the local
 * broadcast RINGTONE_SET, or ERROR when any step fails; both carry RINGTONE_TYPE and AUDIO_ITEM.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.ixlerel.dev14664.app730453.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.ixlerel.dev14664.app730453.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.ixlerel.dev14664.app730453.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.ixlerel.dev14664.app730453.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.ixlerel.dev14664.app730453.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra the track becomes the ringtone; any value other than the notification
        // or alarm type is filed under the ringtones folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Uri uri = null;
        // With no item the request goes straight to ERROR, and the answer carries a null
        // AUDIO_ITEM.
        if (item != null) {
            try {
                uri = setSound(item, folder, type);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        // A non-null uri is the only sign of success, since every failure inside setSound is
        // thrown and caught above.
        Intent answer = new Intent(uri != null ? RINGTONE_SET : ERROR);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(RINGTONE_TYPE, type);
        answer.putExtra(AUDIO_ITEM, item);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        // The file name is the URL's last segment, so .../sounds/bell.mp3 is saved as bell.mp3;
        // when there is no segment the title is used, which usually has no extension.
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = item.title;
        }
        // The type guessed from the name's extension wins; the server's Content-Type is used only
        // when no type was found, and anything not starting with audio/, including null, becomes
        // audio/mpeg.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));

        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            String path = item.url;
            // Asset paths are relative to the playlist folder when one is set, as in the player.
            if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            in = getAssets().open(path);
        } else {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status but 200 fails the request before anything is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
            }
            if (mimeType == null) {
                mimeType = connection.getContentType();
            }
            in = connection.getInputStream();
        }
        if (mimeType == null || !mimeType.startsWith("audio/")) {
            mimeType = "audio/mpeg";
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // For the three known types exactly one of these flags is true; for an unknown type all
        // three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        File file = null;
        try {
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through the media store, into the folder for the kind.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // From Q on the row is inserted first and the bytes are written into it, so on
                // failure the row is what must be removed.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store refused " + name);
                }
                out = resolver.openOutputStream(uri);
            } else {
                // Before Q the file is written straight into the public folder, which is created
                // if needed, and it is registered afterwards by its absolute path.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                file = new File(dir, name);
                out = new FileOutputStream(file);
            }
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Closed in finally so the output is released even when a read or write fails,
                // before the cleanup below runs.
                out.close();
            }
            if (file != null) {
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("The media store refused " + file);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Nothing half-written is left behind.
            if (file != null) {
                // Cleanup follows whichever path was taken: before Q the partly written or
                // unregistered file is deleted, and from Q on the inserted row is deleted.
                file.delete();
            } else if (uri != null) {
                resolver.delete(uri, null, null);
            }
            throw e;
        } finally {
            // The source stream and the connection are closed whether the copy succeeded or
            // failed.
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Reached only after the copy and the media store row have both succeeded, so the default
        // is never set to a partly written track.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }
}
