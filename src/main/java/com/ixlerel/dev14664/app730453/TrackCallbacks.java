/*
 * Fetches a stream's SHOUTcast status page on a worker thread and reports the result to the
 * listener on the main thread. doInBackground builds the page URL from the stream URL's protocol,
 * host and port, reads the whole body and hands it to StreamMetadata.parse. On the way it records
 * the stream URL and, on failure, an error code in fields. onPostExecute reads those fields
 * afterwards, so a zero errorCode means success and any other value sends onError before
 * onMetadataLoaded.
 */
package com.ixlerel.dev14664.app730453;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's metadata from its server's SHOUTcast status page (/7.html on the
 * stream's host and port). On failure the listener first gets onError with the stream URL and
 * one of the codes below, then onMetadataLoaded with null. A cancelled fetch tells nothing.
 */
public class TrackCallbacks extends MetadataTask<String, StreamMetadata> {

    /** The server could not be reached or the stream URL is not a URL. */
    static final int ERROR_CONNECTION = -1;
    /** The server answered, but not with a status page. */
    static final int ERROR_NO_STATUS_PAGE = -3;

    public interface LoadListener extends OnMetadataLoadedListener {
        /**
         * @param streamUrl the stream URL whose status page failed
         * @param code     {@link #ERROR_CONNECTION} or {@link #ERROR_NO_STATUS_PAGE}
         */
        void onError(String streamUrl, int code);
    }

    private final LoadListener listener;
    private String url;
    private int errorCode;

    public TrackCallbacks(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            // SHOUTcast servers send the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A server that cannot be reached makes getResponseCode throw, which lands in the
            // IOException branch, so only servers that answered reach this check.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_STATUS_PAGE;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // A cancel stops the read early, and whatever was read so far is still parsed below.
            while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                out.write(buffer, 0, count);
            }
            in.close();
            StreamMetadata metadata = StreamMetadata.parse(out.toString("UTF-8"));
            if (metadata == null) {
                errorCode = ERROR_NO_STATUS_PAGE;
            }
            return metadata;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (listener != null) {
            // On every failure the listener gets both calls in this order, so onMetadataLoaded is
            // the single closing call per fetch.
            if (errorCode != 0) {
                listener.onError(url, errorCode);
            }
            listener.onMetadataLoaded(metadata);
        }
    }
}
