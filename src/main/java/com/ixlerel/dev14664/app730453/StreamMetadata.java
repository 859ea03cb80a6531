/*
 * Parses a status page into a StreamMetadata by stripping tags and splitting the remaining text on
 * commas. empty() supplies one shared instance that parse never returns, so callers can tell "no
 * metadata" from a parsed page by identity.
 */
package com.ixlerel.dev14664.app730453;

/**
 * What a SHOUTcast server's status page (7.html) tells about a live stream: the comma list of
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * song title.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Starts empty, so getSongTitle never returns null, even for a page without a title field.
     */
    String songTitle = "";

    /**
     * The one "no metadata" value; callers compare against it by identity.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page such as
     * {@code <html><body>3,1,10,100,2,128,Artist - Song</body></html>}. The song title may hold
     * commas, so it takes the rest of the list. Returns null when the text is not such a page.
     */
    static StreamMetadata parse(String html) {
        if (html == null) {
            return null;
        }
        String body = html.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title: "3,1,10,100,2,128,Artist - Song, Live"
        // gives the seventh field "Artist - Song, Live".
        String[] fields = body.split(",", 7);
        // Six fields still count as a page, with an empty title; a non-numeric value in any of the
        // first six fields also makes parse return null.
        if (fields.length < 6) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (fields.length == 7) {
            metadata.songTitle = fields[6].trim();
        }
        return metadata;
    }
}
