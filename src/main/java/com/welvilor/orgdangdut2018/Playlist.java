/*
 * Models a playlist in three steps: PlaylistExpander gathers AudioItems from resource arrays or
 * RSS feeds and builds a Playlist; the Playlist moves a current index through them under its
 * repeat mode; and PlaylistLoader saves and restores it as timestamped JSON. Once built, the
 * Playlist uses the expander's own item list, not a copy. sourceOf classifies each entry by its
 * type token or file string, both for isExpandable and for addTracks. The expander and the loader
 * keep volatile state flags, so another thread can read them and request cancellation.
 */
package com.welvilor.orgdangdut2018;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current position and the shuffle and repeat modes. It is made
 * only by {@link PlaylistExpander#build()} and {@link PlaylistLoader#readPlaylist(Context)}, and is
 * handed between components through the static holders of the activities and managers.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /**
     * Stable identity, equal to the expander's playlistId; {@link #matches(Playlist)} compares it.
     */
    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String artwork;
    /**
     * Prefix for asset paths when not empty.
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Copied from the AudioService; not saved.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Either the list of the expander that built this playlist or a fresh list parsed from JSON.
     * shuffle reorders it in place.
     */
    private final List<AudioItem> items;
    /**
     * Stays within -1..size-1. It is -1 only for an empty list, and setCurrentIndex refuses any
     * value out of range.
     */
    private int currentIndex;

    /**
     * The current index starts at 0, or -1 when there are no items.
     */
    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True if at least one entry of the resource arrays is a feed, whose tracks must be fetched by
     * the playlist manager.
     */
    public static boolean isExpandable(Context c, int trackTypesResId, int trackFilesResId) {
        final String[] types = c.getResources().getStringArray(trackTypesResId);
        final String[] files = c.getResources().getStringArray(trackFilesResId);
        // Pairs are compared only up to the shorter array, and blank file entries are skipped. For
        // example, types {"feed", "remote"} with files {"", an http url} gives false.
        for (int i = 0; i < Math.min(types.length, files.length); ++i) {
            if (!TextUtils.isEmpty(files[i]) && sourceOf(types[i], files[i]) == AudioItem.Source.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a playlist is synced with the service's. Nothing needs preparing.
     */
    public static void prepareSync() {
    }

    /**
     * The kind named by a track type token, in any case; an unknown or empty token is inferred
     * from the file string.
     */
    private static AudioItem.Source sourceOf(String type, String file) {
        // The match ignores case, so "Feed" and "FEED" both select FEED. A null or unknown type
        // matches nothing and falls through to inference.
        for (AudioItem.Source source : AudioItem.Source.values()) {
            if (source.name().equalsIgnoreCase(type)) {
                return source;
            }
        }
        // Inference goes in this order: http or https means REMOTE; a leading "/", "file:" or
        // "content:" means FILE; anything else, such as "songs/a.mp3", means ASSET. The file
        // string must not be null.
        final String lowerFile = file.toLowerCase();
        if (lowerFile.startsWith("http://") || lowerFile.startsWith("https://")) {
            return AudioItem.Source.REMOTE;
        }
        if (lowerFile.startsWith("/") || lowerFile.startsWith("file:") || lowerFile.startsWith("content:")) {
            return AudioItem.Source.FILE;
        }
        return AudioItem.Source.ASSET;
    }

    public int size() {
        return items.size();
    }

    /**
     * Null when the index is not valid.
     */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /**
     * -1 means there is no current item.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * An invalid index is ignored.
     */
    public void setCurrentIndex(int i) {
        if (isValidIndex(i)) {
            currentIndex = i;
        }
    }

    /**
     * Moves back one track. At the first track it wraps to the last only when repeating all
     * tracks; otherwise it stays.
     */
    public void previous() {
        // For example, with 3 tracks at index 0, ALL_TRACKS moves to 2, while OFF or ONE_TRACK
        // stays at 0. On an empty list the index stays -1.
        if (currentIndex > 0) {
            --currentIndex;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Moves on one track and returns whether it moved. A MANUAL step ignores ONE_TRACK; at the
     * last track it wraps to the first only when repeating all tracks.
     */
    public boolean advance(AdvanceReason reason) {
        // For example, with 3 tracks at index 2, ALL_TRACKS wraps to 0 and returns true, while OFF
        // or ONE_TRACK returns false and leaves index 2. An empty list returns false, because 0 <
        // 0 fails.
        if (currentIndex + 1 < items.size()) {
            ++currentIndex;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Reorders the items at random in place. The current item stays current at its new index.
     */
    public void shuffle() {
        final AudioItem current = getCurrentItem();
        // Reorders the list in place, so the expander that built this playlist sees the new order
        // too.
        Collections.shuffle(items);
        if (current != null) {
            // indexOf compares with isSameAs, so if an equal track sits earlier in the list, that
            // earlier copy becomes current.
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * True when o is this playlist, or holds the same tracks in the same order.
     */
    public boolean sameTracks(Playlist o) {
        if (o == this) {
            return true;
        }
        // A null or a size mismatch returns false before the item-by-item isSameAs walk.
        if (o == null || o.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); ++i) {
            if (!items.get(i).isSameAs(o.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Equivalence: o is a playlist with the same non-null id, whatever its tracks.
     */
    public boolean matches(Playlist o) {
        // A playlist with a null id matches nothing, not even itself.
        return o != null && id != null && id.equals(o.id);
    }

    /**
     * Identity: o is this very instance.
     */
    public boolean isSame(Object o) {
        return o == this;
    }

    /**
     * True when row i holds the current track.
     */
    public boolean isCurrentIndex(int i) {
        // For an empty playlist only i == -1 returns true.
        return i == getCurrentIndex();
    }

    public String getUri(int i) {
        final AudioItem item = getItem(i);
        // Null both for an invalid index and for an item whose uri is null.
        return item != null ? item.uri : null;
    }

    /**
     * First index whose item is the same track as a, else -1.
     */
    public int indexOf(AudioItem a) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).isSameAs(a)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * First index whose item has the uri u, else -1.
     */
    public int indexOfUri(String u) {
        for (int i = 0; i < items.size(); ++i) {
            // TextUtils.equals treats two nulls as equal, so a null u finds the first item with a
            // null uri.
            if (TextUtils.equals(items.get(i).uri, u)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist. An activity sets the id and modes, and either reads the tracks from its
     * resource arrays ({@link #fromResources}) or builds an empty playlist for its manager. The
     * manager expands that one on its worker thread ({@link #addTracks}), fetching the tracks of
     * feed entries from the network. The state fields are volatile because the main thread reads
     * them and may cancel.
     */
    public static class PlaylistExpander {
        /**
         * Used for both the connect and the read timeout of each feed fetch, 15 seconds each.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String playlistId;
        public String title;
        public String description;
        public String author;
        public String category;
        public String artwork;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        /**
         * Grows with every call, so calling fromResources and then addTracks joins both sets of
         * tracks.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * pending stays true until the first addTracks call; running is true only while addTracks
         * loops; cancelled is set by cancel and is never cleared.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set by any feed failure and never reset. Only build reads it.
         */
        private boolean failed;

        public PlaylistExpander(Context c) {
        }

        public PlaylistExpander(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        /**
         * Adds the tracks of the four resource arrays. It runs on the main thread, so the arrays
         * must hold no feed.
         */
        public PlaylistExpander fromResources(Context c, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            final Resources res = c.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds one track per entry of the parallel arrays, except that a feed entry is replaced by
         * the episodes it lists. A feed that cannot be read is recorded and skipped. Titles,
         * descriptions and types may be shorter than files.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Cleared even when the arrays are empty, so isPending is false after any call.
            pending = false;
            running = true;
            // Checked before each entry. A feed that is already being parsed stops on its own
            // check inside parseFeed.
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                // Past the end of types, entry() gives "", so sourceOf falls back to inferring the
                // kind from the file string.
                final AudioItem.Source source = sourceOf(entry(types, i), files[i]);
                if (source == AudioItem.Source.FEED) {
                    try {
                        addFeed(files[i]);
                    }
                    catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    // For example, titles {"A"} with two files gives the second item the title "".
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), source));
                }
            }
            running = false;
            return this;
        }

        private static String entry(String[] array, int i) {
            return i < array.length ? array[i] : "";
        }

        /**
         * Fetches an RSS feed and adds its episodes.
         */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            // A 4xx or 5xx status makes getInputStream throw an IOException (FileNotFoundException
            // for 404), which addTracks records as a failure.
            final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                final InputStream in = connection.getInputStream();
                final XmlPullParser parser = Xml.newPullParser();
                // Tags are matched with their prefix, as in "itunes:author".
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(in, null);
                parseFeed(parser);
            }
            finally {
                connection.disconnect();
            }
        }

        /**
         * Fills the channel metadata that is still null, and adds each item with an enclosure as
         * a remote track.
         */
        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            // inItem and inImage track nesting, so a title or description goes to the current
            // episode, is skipped inside the channel image, or becomes the channel's own.
            boolean inItem = false;
            boolean inImage = false;
            String itemTitle = null;
            String itemDescription = null;
            String enclosureUrl = null;
            // Each nextText() below consumes everything up to that element's END_TAG, so the loop
            // never sees that end tag. Only the item and image end tags are acted on here.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                // getName is null for text events, so those events match none of the string
                // comparisons.
                final String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(tag)) {
                        inItem = true;
                        itemTitle = null;
                        itemDescription = null;
                        enclosureUrl = null;
                    } else if ("image".equals(tag)) {
                        inImage = true;
                    } else if ("enclosure".equals(tag)) {
                        // The last enclosure of an item wins. An enclosure without a url attribute
                        // resets this to null and drops the episode.
                        enclosureUrl = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(tag)) {
                        final String text = parser.nextText();
                        if (inItem) {
                            itemTitle = text;
                        } else if (!inImage && title == null) {
                            title = text;
                        }
                    } else if ("description".equals(tag)) {
                        final String text = parser.nextText();
                        if (inItem) {
                            itemDescription = text;
                        } else if (!inImage && description == null) {
                            description = text;
                        }
                    } else if (!inItem) {
                        if ("itunes:author".equals(tag) && author == null) {
                            author = parser.nextText();
                        } else if ("category".equals(tag) && category == null) {
                            category = parser.nextText();
                        } else if ("url".equals(tag) && inImage && artwork == null) {
                            artwork = parser.nextText();
                        } else if ("itunes:image".equals(tag) && artwork == null) {
                            artwork = parser.getAttributeValue(null, "href");
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(tag)) {
                        inItem = false;
                        // An item without an enclosure, such as a text-only post, adds no track.
                        if (enclosureUrl != null) {
                            items.add(new AudioItem(enclosureUrl, itemTitle, itemDescription, AudioItem.Source.REMOTE));
                        }
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                }
            }
        }

        /**
         * The new playlist, shuffled when the shuffle mode asks for it, with the first track
         * current. Null only when an expansion failed and gave no tracks.
         */
        public Playlist build() {
            // A feed failure alongside other tracks still builds. A run with no failures and no
            // tracks builds an empty playlist with current index -1.
            if (failed && items.isEmpty()) {
                return null;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffles the expander's own list, which the Playlist then uses directly.
                Collections.shuffle(items);
            }
            final Playlist playlist = new Playlist(playlistId, items);
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            // folder and playbackState are not copied, so the playlist keeps their defaults.
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * Called from the main thread; the expansion stops before its next entry.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Made, but no tracks added yet.
         */
        public boolean isPending() {
            return pending;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. The state is volatile
     * because the main thread may set CANCELLED, which is then kept.
     */
    public static class PlaylistLoader {

        public enum FileState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile FileState state = FileState.IDLE;
        /**
         * When the file was saved, read by {@link #open} and stamped by {@link #save}.
         */
        public long savedAtMillis;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist p) {
            this.playlist = p;
        }

        /**
         * Reads and parses the file. A missing file throws FileNotFoundException. A file that is
         * not a playlist leaves the state FAILED without throwing.
         */
        public void open(Context c, String filename) throws IOException {
            // LOADING is set before the read, so a missing file throws while the state is still
            // LOADING, not FAILED.
            setState(FileState.LOADING);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final InputStream in = c.openFileInput(filename);
            try {
                final byte[] buffer = new byte[8192];
                // Read fully into memory first, because JSONObject parses a whole string.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            finally {
                in.close();
            }
            try {
                // savedAtMillis is set before fromJson, so it can change even when parsing then
                // fails. An unknown source, shuffle or repeat name throws IllegalArgumentException
                // from valueOf, which this catch does not cover.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                savedAtMillis = json.getLong("savedAtMillis");
                playlist = fromJson(json);
            }
            catch (JSONException e) {
                e.printStackTrace();
                setState(FileState.FAILED);
                return;
            }
            // Reached only on success. If the state was CANCELLED it stays so, even though
            // playlist has already been replaced.
            setState(FileState.LOADED);
        }

        /**
         * The playlist read by {@link #open}, or null if there is none.
         */
        public Playlist readPlaylist(Context c) {
            // Returns the playlist given to the constructor or produced by the last successful
            // open.
            return playlist;
        }

        /**
         * Writes the playlist, stamped with the current time.
         */
        public void save(Context c, String filename) throws IOException {
            setState(FileState.SAVING);
            try {
                // Stamped before serialising, so the file and the field carry the same time.
                savedAtMillis = System.currentTimeMillis();
                // toJson reads the private items and currentIndex of the playlist directly, which
                // a nested class may do.
                final byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any existing file of that name.
                final OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                }
                finally {
                    out.close();
                }
            }
            catch (JSONException e) {
                setState(FileState.FAILED);
                // Wrapped so that callers handle a single IOException type for both kinds of
                // failure.
                throw new IOException(e);
            }
            catch (IOException e) {
                setState(FileState.FAILED);
                throw e;
            }
            setState(FileState.SAVED);
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isLoading() {
            return state == FileState.LOADING;
        }

        public boolean isSaving() {
            return state == FileState.SAVING;
        }

        /**
         * Leaves a cancelled state as it is.
         */
        private void setState(FileState s) {
            if (state != FileState.CANCELLED) {
                state = s;
            }
        }

        private JSONObject toJson(Playlist p) throws JSONException {
            final JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                // JSONObject.wrap turns a null field into JSONObject.NULL, so the key is kept and
                // string() restores null on load.
                tracks.put(new JSONObject()
                        .put("uri", JSONObject.wrap(item.uri))
                        .put("title", JSONObject.wrap(item.title))
                        .put("description", JSONObject.wrap(item.description))
                        .put("artist", JSONObject.wrap(item.artist))
                        .put("album", JSONObject.wrap(item.album))
                        .put("year", JSONObject.wrap(item.year))
                        .put("source", item.source.name()));
            }
            // Enum names are stored, so renaming a constant makes older files fail in valueOf.
            return new JSONObject()
                    .put("savedAtMillis", savedAtMillis)
                    .put("id", JSONObject.wrap(p.id))
                    .put("title", JSONObject.wrap(p.title))
                    .put("description", JSONObject.wrap(p.description))
                    .put("author", JSONObject.wrap(p.author))
                    .put("category", JSONObject.wrap(p.category))
                    .put("artwork", JSONObject.wrap(p.artwork))
                    .put("folder", JSONObject.wrap(p.folder))
                    .put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name())
                    .put("currentIndex", p.currentIndex)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final JSONArray tracks = json.getJSONArray("tracks");
            final List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); ++i) {
                final JSONObject track = tracks.getJSONObject(i);
                final AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                        string(track, "description"), AudioItem.Source.valueOf(track.getString("source")));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                items.add(item);
            }
            final Playlist p = new Playlist(string(json, "id"), items);
            p.title = string(json, "title");
            p.description = string(json, "description");
            p.author = string(json, "author");
            p.category = string(json, "category");
            p.artwork = string(json, "artwork");
            p.folder = string(json, "folder");
            // Missing modes fall back to SEQUENTIAL and OFF; for example, a file without
            // repeatMode loads with repeat off.
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            // setCurrentIndex ignores an out-of-range saved index. For example, 5 for a
            // three-track list leaves the constructor's 0.
            p.setCurrentIndex(json.optInt("currentIndex", p.currentIndex));
            return p;
        }

        /**
         * A missing key or a JSON null gives null.
         */
        private static String string(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }
}
