/*
 * Runs HTTP downloads as an IntentService. onStartCommand runs on the main thread as each intent
 * arrives and records a CancellationToken per source URL. onHandleIntent takes intents one at a
 * time on the worker thread and streams the response body into the target file. A CANCEL intent
 * for the same URL raises that token, which the worker checks before starting and after every
 * buffer read. Each outcome goes out through LocalBroadcastManager as an action made of the prefix
 * plus a status word.
 */
package com.ixlerel.dev14664.app730453;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on a worker thread. Every request
 * gets DOWNLOADING and PROGRESS broadcasts while it runs and ends with DOWNLOADED, CANCELLED or
 * ERROR; each broadcast carries the request's extras. A failed or cancelled download leaves no
 * file behind.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.ixlerel.dev14664.app730453.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.ixlerel.dev14664.app730453.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.ixlerel.dev14664.app730453.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ixlerel.dev14664.app730453.extra.TO_PATH";

    /**
     * Set in onCreate, before any intent is handled; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * One token per requested URL, made when the request arrives so a CANCEL also stops a
     * download that is still waiting its turn.
     */
    private final Map<String, Cancellable> tokens = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service raises every recorded token, so a download still reading stops at
        // its next check.
        for (Cancellable token : tokens.values()) {
            token.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // CANCEL is handled here on the main thread because onHandleIntent runs requests
                // strictly in order; a cancel queued behind the download it targets would arrive
                // only after that download ended.
                if (ACTION_CANCEL.equals(intent.getAction())) {
                    Cancellable token = tokens.get(fromUri);
                    if (token != null) {
                        token.cancel();
                    }
                } else {
                    // A repeated request for the same URL replaces the map entry; the worker looks
                    // the token up only when it starts that request.
                    tokens.put(fromUri, new CancellationToken());
                }
            }
        }
        // The superclass queues every intent for onHandleIntent, CANCEL intents included, which
        // onHandleIntent then skips.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents were already acted on in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A missing URL or an empty target path ends the request with ERROR without opening a
        // connection.
        if (fromUri == null || toPath == null || toPath.length() == 0) {
            broadcast(intent, "ERROR", getString(R.string.download_failed, fromUri));
            return;
        }
        Cancellable token = tokens.get(fromUri);
        // No token is recorded when an earlier request for the same URL already removed the entry;
        // a local token lets the download run, though a CANCEL cannot reach it.
        if (token == null) {
            token = new CancellationToken();
        }
        try {
            if (token.isCancelled()) {
                broadcast(intent, "CANCELLED", null);
            } else {
                download(intent, fromUri, new File(toPath), token);
            }
        } finally {
            // Removes the entry only while it still holds this request's token, so a token put in
            // by a newer request survives.
            if (tokens.get(fromUri) == token) {
                tokens.remove(fromUri);
            }
        }
    }

    private void download(Intent intent, String fromUri, File file, Cancellable token) {
        // DOWNLOADING is sent before connecting, so receivers hear of the request even when the
        // connection fails.
        broadcast(intent, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        boolean done = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // 15 seconds to connect and 30 seconds between reads; a timeout throws an IOException,
            // which ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Optional extra: when present it is sent as the request's Accept header.
            String accept = intent.getStringExtra("com.ixlerel.dev14664.app730453.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 ends with ERROR, e.g. a 404 gives the failure message
            // followed by (404).
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(intent, "ERROR", getString(R.string.download_failed, fromUri) + " (" + code + ")");
                return;
            }
            String type = connection.getContentType();
            if (type != null) {
                // Parameters are dropped and case is folded with a fixed locale before matching,
                // so "Text/HTML; charset=utf-8" is compared as "text/html".
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptables = intent.getStringArrayListExtra("com.ixlerel.dev14664.app730453.extra.UNACCEPTABLE_MIME_TYPES");
                // Optional list of MIME types to refuse; when the server sends no Content-Type
                // this check is skipped.
                if (unacceptables != null && unacceptables.contains(type)) {
                    broadcast(intent, "ERROR", getString(R.string.download_unacceptable_type, type));
                    return;
                }
            }
            // -1 when the server gives no length, in which case PROGRESS broadcasts carry -1 as
            // the total until the final one.
            long total = connection.getContentLengthLong();
            File dir = file.getParentFile();
            if (dir != null) {
                // Creates missing parent folders; the result is not checked, and a failure appears
                // when the output file is opened.
                dir.mkdirs();
            }
            long progress = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked after each read and before writing, so the buffer just read is
                    // discarded on cancel.
                    if (token.isCancelled()) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    // Progress goes out at most twice a second.
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always reports; after that,
                    // reports are at least 500 ms apart.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        broadcastProgress(intent, progress, total);
                    }
                }
            }
            // Checked again after the streams close because a cancel break and a normal end of
            // stream both leave the loop the same way.
            if (token.isCancelled()) {
                broadcast(intent, "CANCELLED", null);
                return;
            }
            // A final PROGRESS with the full total; when the length was unknown the byte count is
            // used as the total, so progress equals total.
            broadcastProgress(intent, progress, total > 0 ? total : progress);
            // done is set only here, so every other exit, ERROR and CANCELLED included, deletes
            // the file in the finally block.
            done = true;
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(intent, "ERROR", getString(R.string.download_failed, fromUri));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!done) {
                // This also removes a file left at this path by an earlier attempt when the
                // request fails before writing anything.
                file.delete();
            }
        }
    }

    private void broadcastProgress(Intent intent, long progress, long total) {
        Intent broadcastIntent = new Intent(BROADCAST + "PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers read the source URL, target path and any
        // caller extras from each broadcast.
        broadcastIntent.putExtras(intent);
        broadcastIntent.putExtra("com.ixlerel.dev14664.app730453.extra.PROGRESS_BYTES", progress);
        // Both values are longs; the total may be -1 while the download runs.
        broadcastIntent.putExtra("com.ixlerel.dev14664.app730453.extra.TOTAL_BYTES", total);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcast(Intent intent, String what, String errorMessage) {
        // Receivers filter on the prefix plus the status word and on the default category.
        Intent broadcastIntent = new Intent(BROADCAST + what);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        // Only ERROR broadcasts carry a message; the other statuses pass null.
        if (errorMessage != null) {
            broadcastIntent.putExtra("com.ixlerel.dev14664.app730453.extra.ERROR_MESSAGE", errorMessage);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
