/*
 * Holds a playlist as an item list plus a current index and computes next and previous by walking
 * a play order: the identity order when sequential, or a stored shuffled permutation led by the
 * current track. PlaylistExpander assembles items from resource arrays, fetching M3U, PLS or RSS
 * sources over HTTP in place of the entries that name them, and build copies its settings into a
 * new Playlist. PlaylistLoader writes every field and item to a private JSON file and parses one
 * back. Both helpers move through Task states so other code can watch or cancel them.
 */
package com.ixlerel.dev14664.app730453;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and repeat and shuffle modes. Built from the
 * resource arrays by {@link PlaylistExpander}, saved and read as JSON by {@link PlaylistLoader}.
 */
public class Playlist {

    /** How the screen that built the list keeps it up to date; kept with the saved list. */
    public enum UpdateMode {
        MANUAL,
        AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** MANUAL: the user asked for another track. AUTOMATIC: the current track has ended. */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Shared by every playlist and created lazily by prepare; shuffle calls prepare first, so it
     * is never null there.
     */
    private static Random random;

    public final String id;
    public final String name;
    public String title;
    public String author;
    public String description;
    public String version;
    /** Asset folder that asset track URLs are relative to. */
    public String folder;
    public String activityClassName;
    public UpdateMode updateMode = UpdateMode.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState state = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index for the
     * current size.
     */
    private int currentIndex = -1;
    /** Play order while shuffled (indexes into items), null for sequential order. */
    private int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        // A null id becomes empty so isSameAs can call equals on it.
        this.id = id != null ? id : "";
        this.name = name;
        // Copied, so later changes to the caller's list do not alter this playlist.
        this.items = new ArrayList<AudioItem>(items);
    }

    /**
     * Makes the shared random source used for shuffling ready.
     */
    static synchronized void prepare() {
        // The method is synchronized, so concurrent first calls create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * @return true when one of the tracks is a playlist file or podcast feed whose entries must
     * be fetched to build the list.
     */
    static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources r = context.getResources();
        String[] types = r.getStringArray(trackTypesResId);
        String[] files = r.getStringArray(trackFilesResId);
        // Stops at the shorter array; an expandable type whose file entry is blank does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]).isExpandable() && files[i].trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Sets the current track; an index outside the list clears it to -1.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        if (item != null) {
            for (int i = 0; i < items.size(); i++) {
                AudioItem it = items.get(i);
                // Matches the same object, or an item with the same track, title and type; the
                // first match wins.
                if (it == item || (it.isSameTrack(item) && it.title.equals(item.title) && it.type == item.type)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        if (url != null) {
            for (int i = 0; i < items.size(); i++) {
                if (url.equals(items.get(i).url)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same playlist: the same id, whatever its tracks or order.
     */
    public boolean isSameAs(Playlist other) {
        // The constructor made ids non-null, so only other needs a null check.
        return other != null && id.equals(other.id);
    }

    /**
     * Same playlist with the same tracks in the same positions.
     */
    public boolean isEqualTo(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!isSameAs(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Only URLs are compared; titles and other fields may differ.
            if (!items.get(i).url.equals(other.items.get(i).url)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true when both lists play their tracks in the same order.
     */
    public boolean sharesOrderWith(Playlist other) {
        // In shuffle mode playOrder may draw a new order for either list as a side effect.
        return other != null && other.size() == size()
                && Arrays.equals(playOrder(), other.playOrder());
    }

    /**
     * Draws a new play order. The current track, if any, comes first so every other track follows
     * it once.
     */
    public void shuffle() {
        prepare();
        int n = items.size();
        int[] o = new int[n];
        for (int i = 0; i < n; i++) {
            o[i] = i;
        }
        // Fisher-Yates: each position i swaps with a random position from 0 to i, so every
        // permutation is equally likely.
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = o[i];
            o[i] = o[j];
            o[j] = t;
        }
        // Moves the current track to the front, e.g. order [2,0,1] with current 1 becomes [1,0,2].
        if (isValidIndex(currentIndex)) {
            for (int i = 0; i < n; i++) {
                if (o[i] == currentIndex) {
                    o[i] = o[0];
                    o[0] = currentIndex;
                    break;
                }
            }
        }
        order = o;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one drawn for a different item count, is redrawn so the order
            // always covers every index.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // Sequential mode builds a fresh identity order on each call, e.g. [0,1,2] for three
        // items.
        int[] o = new int[items.size()];
        for (int i = 0; i < o.length; i++) {
            o[i] = i;
        }
        return o;
    }

    private int orderPosition(int[] o) {
        for (int i = 0; i < o.length; i++) {
            if (o[i] == currentIndex) {
                return i;
            }
        }
        // -1 when no track is current.
        return -1;
    }

    /**
     * Moves to the next track in play order. When a track ends (AUTOMATIC), ONE_TRACK stays on it,
     * and OFF stops after the last track; a MANUAL request and ALL_TRACKS wrap to the first.
     *
     * @return false when there is no next track (the current index is then unchanged).
     */
    public boolean next(AdvanceMode advanceMode) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one holds only on automatic advance; a manual next still moves on.
        if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int[] o = playOrder();
        int pos = orderPosition(o);
        // When no track is current pos is -1, which skips this branch and lands on o[0] below.
        if (pos == o.length - 1) {
            if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE && repeatMode == RepeatMode.ALL_TRACKS) {
                // another round in a new order
                // the current track leads the new order; step past it
                shuffle();
                // The new order starts with the track that just finished, so the second entry is
                // taken; with a single track it plays again.
                currentIndex = order.length > 1 ? order[1] : order[0];
                return true;
            }
            // Wraps: pos -1 makes the next line pick o[0].
            pos = -1;
        }
        // e.g. order [2,0,1] with current 0 (position 1) moves to track 1.
        currentIndex = o[pos + 1];
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] o = playOrder();
        int pos = orderPosition(o);
        // With no current track, previous starts at the head of the order.
        if (pos == -1) {
            currentIndex = o[0];
        } else {
            // e.g. order [2,0,1]: from track 2 (position 0) it wraps to track 1, and from track 1
            // it goes to track 0.
            currentIndex = o[pos > 0 ? pos - 1 : o.length - 1];
        }
        return true;
    }

    /**
     * The states an expander or a loader runs through, which the playlist managers check and set.
     */
    public abstract static class Task {
        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * volatile because cancel is called from a thread other than the one doing the work.
         */
        public volatile State state = State.PENDING;

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a playlist from resource arrays, fetching the entries of playlist files and podcast
     * feeds ({@link #expand}) so they take the place of the entry that named them.
     */
    public static class PlaylistExpander extends Task {
        private final String id;
        private final String name;
        /** Asset folder of the built playlist. */
        public String basePath;
        public String title;
        public String author;
        public String description;
        public String version;
        public String activityClassName;
        public UpdateMode updateMode = UpdateMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Set while fetch has a connection open, so cancel from another thread can disconnect it
         * and end a blocked read.
         */
        private volatile HttpURLConnection connection;

        /**
         * A new playlist named after the component that builds it; its id is taken from that name
         * and the base path when it is built.
         */
        public PlaylistExpander(Context context) {
            // id stays null, so build derives the id from this name and basePath.
            this(null, context.getClass().getName());
        }

        /**
         * Expands into the playlist with this id and name.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            // The state is set before disconnecting, so when the read breaks off, fetch and expand
            // already see CANCELLED.
            state = State.CANCELLED;
            // Read once into a local because fetch may clear the field at any moment.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        /**
         * Adds the entries of the resource arrays as they are, without fetching anything.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources r = context.getResources();
            String[] files = r.getStringArray(filesResId);
            String[] titles = r.getStringArray(titlesResId);
            String[] descriptions = r.getStringArray(descriptionsResId);
            String[] types = r.getStringArray(trackTypesResId);
            // Iterates over files; the other arrays may be shorter, and at() yields an empty
            // string past their end.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.parse(at(types, i))));
            }
            return this;
        }

        /**
         * Adds the entries; each playlist file or podcast feed among them is fetched over HTTP and
         * its entries are added in its place. A failed fetch leaves the expander FAILED, and
         * {@link #build} then returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before starting leaves the expander CANCELLED with nothing added.
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            // The loop stops as soon as the state leaves RUNNING, i.e. after a failure or a
            // cancel.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(at(trackTypes, i));
                if (type.isExpandable()) {
                    try {
                        items.addAll(fetchEntries(files[i], type, at(titles, i), at(descriptions, i)));
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // A cancel also makes fetch throw; this check keeps that case reported as
                        // CANCELLED rather than FAILED.
                        if (state == State.RUNNING) {
                            state = State.FAILED;
                        }
                    }
                } else {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            // Only a run that was neither cancelled nor failed becomes FINISHED.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
            return this;
        }

        /**
         * @return the playlist, or null when expanding failed.
         */
        public Playlist build() {
            // A cancelled expander still builds, from whatever items were added before the cancel.
            if (state == State.FAILED) {
                return null;
            }
            String playlistId = id;
            if (playlistId == null) {
                // e.g. name Screen with basePath music gives the id Screen:music; without a
                // basePath the id is the name alone.
                playlistId = name + (basePath != null ? ":" + basePath : "");
            }
            // The constructor copies items, so the playlist does not share the expander's list.
            Playlist playlist = new Playlist(playlistId, name, items);
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.version = version;
            playlist.folder = basePath;
            playlist.activityClassName = activityClassName;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        private static String at(String[] values, int i) {
            // Null arrays and indexes past the end read as empty strings.
            return values != null && i < values.length ? values[i] : "";
        }

        private List<AudioItem> fetchEntries(String url, AudioItem.TrackType type, String title, String description)
                throws IOException, XmlPullParserException {
            URL source = new URL(url);
            String body = fetch(source);
            String head = body.trim().toLowerCase();
            // The start of the body picks the format: a PODCAST type, or a body starting as XML or
            // RSS, is parsed as a feed, a [playlist] header as PLS, and anything else as M3U.
            if (type == AudioItem.TrackType.PODCAST || head.startsWith("<?xml") || head.startsWith("<rss")) {
                return parseFeed(body);
            } else if (head.startsWith("[playlist]")) {
                return parsePls(source, body, title, description);
            }
            return parseM3u(source, body, title, description);
        }

        private String fetch(URL url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            // Published so cancel can disconnect it; cleared again in the finally block.
            connection = c;
            try {
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                int code = c.getResponseCode();
                // A status other than 200 throws, which expand turns into FAILED.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                InputStream in = c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked for each chunk so a cancel arriving between reads also stops the
                    // fetch.
                    if (state == State.CANCELLED) {
                        throw new IOException("cancelled");
                    }
                    out.write(buffer, 0, n);
                }
                in.close();
                // The whole body is decoded as UTF-8, whatever charset the server names.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                c.disconnect();
                connection = null;
            }
        }

        /** M3U: one URL a line; an #EXTINF line before it gives its length and title. */
        private static List<AudioItem> parseM3u(URL base, String body, String title, String description)
                throws IOException {
            List<AudioItem> result = new ArrayList<AudioItem>();
            String entryTitle = null;
            boolean live = false;
            // Splits on LF or CRLF, so either line-ending style parses the same way.
            for (String line : body.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    // 8 is the length of the #EXTINF: prefix; e.g. "#EXTINF:-1,Radio" gives length
                    // -1, so live, and the title Radio.
                    String info = line.substring(8);
                    int comma = info.indexOf(',');
                    String length = comma >= 0 ? info.substring(0, comma).trim() : info.trim();
                    live = length.startsWith("-");
                    entryTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    result.add(entry(base, line, entryTitle, title, description, live));
                    // The title and live flag apply only to the next URL line, so they are reset
                    // after each entry.
                    entryTitle = null;
                    live = false;
                }
            }
            return result;
        }

        /** PLS: FileN=, TitleN=, LengthN= keys; a length of -1 marks a live stream. */
        private static List<AudioItem> parsePls(URL base, String body, String title, String description)
                throws IOException {
            List<String[]> entries = new ArrayList<String[]>();
            for (String line : body.split("\r?\n")) {
                int eq = line.indexOf('=');
                // Lines with no '=' or starting with it, such as the [playlist] header, are
                // skipped.
                if (eq <= 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim().toLowerCase();
                String value = line.substring(eq + 1).trim();
                // field picks the slot, 0 for file, 1 for title, 2 for length; other keys such as
                // NumberOfEntries are ignored.
                int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
                if (field < 0) {
                    continue;
                }
                int n;
                try {
                    // The digits after the key name give the entry number, e.g. title3 gives 3; a
                    // key without a number is skipped.
                    n = Integer.parseInt(key.substring(field == 0 ? 4 : field == 1 ? 5 : 6));
                } catch (NumberFormatException e) {
                    continue;
                }
                // Grows the list to hold entry n, so gaps in the numbering leave empty slots that
                // the second loop drops.
                while (entries.size() < n) {
                    entries.add(new String[3]);
                }
                // Numbering starts at 1; an entry numbered 0 has no slot and is dropped.
                if (n > 0) {
                    entries.get(n - 1)[field] = value;
                }
            }
            List<AudioItem> result = new ArrayList<AudioItem>();
            for (String[] e : entries) {
                // Only entries with a file become tracks; a title or length without a file is
                // dropped.
                if (e[0] != null && e[0].length() > 0) {
                    result.add(entry(base, e[0], e[1], title, description, e[2] != null && e[2].startsWith("-")));
                }
            }
            return result;
        }

        private static AudioItem entry(URL base, String location, String entryTitle, String title,
                                       String description, boolean live) throws IOException {
            // Relative locations resolve against the playlist's own URL, so a bare file name lands
            // in that URL's folder; a malformed location throws and fails the whole expand.
            String url = new URL(base, location).toString();
            // An empty or missing entry title falls back to the title of the entry that named the
            // playlist.
            String t = entryTitle != null && entryTitle.length() > 0 ? entryTitle : title;
            return new AudioItem(url, t, description,
                    live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.WEB_FILE);
        }

        /** RSS podcast feed: each item with an enclosure becomes a web file track. */
        private static List<AudioItem> parseFeed(String body) throws IOException, XmlPullParserException {
            List<AudioItem> result = new ArrayList<AudioItem>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(body));
            boolean inItem = false;
            String itemTitle = null, itemDescription = null, enclosure = null, author = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        inItem = true;
                        // Every item starts with cleared fields, so values never carry over from
                        // one item to the next.
                        itemTitle = itemDescription = enclosure = author = null;
                    } else if (inItem && "title".equals(tag)) {
                        itemTitle = parser.nextText().trim();
                    } else if (inItem && ("description".equals(tag) || ("itunes:summary".equals(tag) && itemDescription == null))) {
                        itemDescription = parser.nextText().trim();
                    } else if (inItem && ("author".equals(tag) || "itunes:author".equals(tag))) {
                        author = parser.nextText().trim();
                    } else if (inItem && "enclosure".equals(tag)) {
                        // The enclosure's url attribute is the track address; an item without one
                        // is not added.
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    inItem = false;
                    if (enclosure != null && enclosure.length() > 0) {
                        // Feed items become WEB_FILE tracks whatever their media type.
                        AudioItem item = new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.TrackType.WEB_FILE);
                        item.artist = author;
                        result.add(item);
                    }
                }
                // nextText leaves the parser on the matching end tag, so next moves on past the
                // element it read.
                event = parser.next();
            }
            return result;
        }
    }

    /**
     * Writes a playlist as JSON to a file in app storage, with the time it was saved, and reads it
     * back.
     */
    public static class PlaylistLoader extends Task {
        /** When the file read was written, in milliseconds since the epoch. */
        public long savedAt;
        /**
         * Either the playlist to write or the one last built by toPlaylist.
         */
        private Playlist playlist;
        /**
         * Raw JSON from the last successful read, parsed later by toPlaylist.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the JSON file; FileNotFoundException when there is none.
         */
        public void read(Context context, String fileName) throws IOException {
            // A cancel before starting leaves the loader CANCELLED without touching the file.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            try {
                FileInputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                in.close();
                JSONObject o = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                // A file without savedAt throws JSONException and so fails the read.
                savedAt = o.getLong("savedAt");
                json = o;
            } catch (JSONException e) {
                state = State.FAILED;
                // Parse errors are rethrown as IOException so callers handle one exception type;
                // the state is FAILED either way.
                throw new IOException("bad playlist file " + fileName, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // Leaves a cancel that arrived during the read in place.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }

        /**
         * @return the playlist read by {@link #read}, or null.
         */
        public Playlist toPlaylist(Context context) {
            if (json == null) {
                // Before any read this returns the playlist given to the constructor, or null.
                return playlist;
            }
            try {
                JSONArray a = json.getJSONArray("items");
                List<AudioItem> list = new ArrayList<AudioItem>();
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("url"), o.optString("title"),
                            o.optString("description"), AudioItem.TrackType.parse(o.optString("type")));
                    item.album = o.has("album") ? o.getString("album") : null;
                    item.artist = o.has("artist") ? o.getString("artist") : null;
                    item.year = o.has("year") ? o.getString("year") : null;
                    list.add(item);
                }
                // getString requires the id key, so a file without it fails.
                Playlist p = new Playlist(json.getString("id"), json.has("name") ? json.getString("name") : null, list);
                p.title = json.has("title") ? json.getString("title") : null;
                p.author = json.has("author") ? json.getString("author") : null;
                p.description = json.has("description") ? json.getString("description") : null;
                p.version = json.has("version") ? json.getString("version") : null;
                p.folder = json.has("folder") ? json.getString("folder") : null;
                p.activityClassName = json.has("activityClassName") ? json.getString("activityClassName") : null;
                // An unknown enum name throws IllegalArgumentException, caught below and turned
                // into FAILED.
                p.updateMode = UpdateMode.valueOf(json.optString("updateMode", UpdateMode.MANUAL.name()));
                p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                // Goes through setCurrentIndex, so a saved index beyond the item count becomes -1.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                playlist = p;
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = State.FAILED;
                return null;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void write(Context context, String fileName) throws IOException {
            // Unlike read and expand, write runs whatever the current state, CANCELLED included.
            state = State.RUNNING;
            try {
                JSONObject o = new JSONObject();
                // The timestamp is also kept on the loader, so the caller can read it after
                // writing.
                savedAt = System.currentTimeMillis();
                o.put("savedAt", savedAt);
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                // In org.json, putting a null value removes the key, so null fields are absent
                // from the file and read back as null through has().
                o.put("title", playlist.title);
                o.put("author", playlist.author);
                o.put("description", playlist.description);
                o.put("version", playlist.version);
                o.put("folder", playlist.folder);
                o.put("activityClassName", playlist.activityClassName);
                o.put("updateMode", playlist.updateMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray a = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    JSONObject j = new JSONObject();
                    j.put("url", item.url);
                    j.put("title", item.title);
                    j.put("description", item.description);
                    j.put("type", item.type.name());
                    j.put("album", item.album);
                    j.put("artist", item.artist);
                    j.put("year", item.year);
                    a.put(j);
                }
                o.put("items", a);
                // MODE_PRIVATE replaces any existing file of that name in the app's own storage.
                FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                // JSON errors are wrapped in IOException, as in read.
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }
    }
}
