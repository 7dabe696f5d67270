/*
 * Keeps the tracks of one playlist screen, which track is current, and the play order that shuffle
 * and repeat settings give. The nested helpers make Playlist instances. Builder makes one from
 * tracks the caller supplies. PlaylistBuilder makes one from resource-style parallel arrays,
 * fetching RSS feeds to expand them on a worker thread. Storage turns a playlist into JSON and
 * back, and the Playlist(Storage, Context) constructor may only run after Storage.load has
 * finished. The only state shared between instances is the static Random, which is created lazily
 * under the class lock.
 */
package com.aldatia.nigeriansong;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one playlist screen, with the current track and the play order.
 */
public class Playlist {

    /**
     * Only next() consults this, and only when a track ended by itself; a user's skip ignores it.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * SHUFFLE makes next() and previous() walk play positions through shuffledIndices instead of
     * the track indices themselves.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Where the tracks came from.
     */
    public enum Source {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: the user asked, or the current track ended.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * The assets folder that embedded tracks are in.
     */
    static final String AUDIO_FOLDER = "audio";

    /**
     * One generator serves every playlist; ensureInitialized creates it on first use.
     */
    private static Random random;

    String playlistId;
    String filename;
    String title;
    String description;
    String subtitle;
    String imageUrl;
    String componentName;
    String audioFolder = AUDIO_FOLDER;
    Source source = Source.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    Builder.PopulationStatus populationStatus = Builder.PopulationStatus.EMPTY;
    long timestamp;
    List<AudioItem> tracks;
    /**
     * Entry p holds the track index played at position p, e.g. [2, 0, 1] plays track 2 first;
     * isShuffled rebuilds it whenever its size no longer matches the track count.
     */
    List<Integer> shuffledIndices;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * A value of -1 means no current track; setCurrentIndex stores any value, so readers check it
     * with isValidIndex first.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Null shuffle, repeat or source in the builder keep the field defaults; the builder's track
     * list becomes this playlist's list itself, not a copy.
     */
    private Playlist(Builder builder) {
        playlistId = builder.playlistId;
        componentName = builder.componentName;
        if (null != builder.source)
            source = builder.source;
        if (null != builder.shuffleMode)
            shuffleMode = builder.shuffleMode;
        if (null != builder.repeatMode)
            repeatMode = builder.repeatMode;
        populationStatus = builder.populationStatus;
        timestamp = builder.timestamp;
        tracks = builder.tracks;
    }

    /**
     * The playlist that the storage has loaded.
     */
    Playlist(Storage storage, Context context) {
        // Reads the private field of the Storage directly; the load must have set it, and the
        // lists are shared with the loaded instance rather than copied.
        final Playlist loaded = storage.playlist;
        playlistId = loaded.playlistId;
        filename = loaded.filename;
        title = loaded.title;
        description = loaded.description;
        subtitle = loaded.subtitle;
        imageUrl = loaded.imageUrl;
        componentName = loaded.componentName;
        audioFolder = loaded.audioFolder;
        source = loaded.source;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        populationStatus = loaded.populationStatus;
        timestamp = loaded.timestamp;
        tracks = loaded.tracks;
        shuffledIndices = loaded.shuffledIndices;
        currentIndex = loaded.currentIndex;
    }

    /**
     * The lock stops two threads from each creating a Random and one replacing the other's.
     */
    static void ensureInitialized() {
        synchronized (Playlist.class) {
            if (null == random)
                random = new Random();
        }
    }

    /**
     * True when the screen's track types hold a feed, which only expansion can turn into tracks.
     */
    static boolean isExpandable(Context context) {
        // Entries are compared with TrackType names, so a resource entry must be spelled exactly
        // like the enum constant to count.
        final String[] types = context.getResources().getStringArray(R.array.Audio454357_track_types);
        for (String type : types) {
            if (AudioItem.TrackType.PODCAST_FEED.name().equals(type))
                return true;
        }
        return false;
    }

    int size() {
        // A playlist whose list was never set reports zero tracks, so every index check fails
        // instead of throwing.
        return (null != tracks) ? tracks.size() : 0;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    String getTrackUri(int index) {
        final AudioItem item = getTrack(index);
        return (null != item) ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        // An out-of-range current index never matches, even when index equals it.
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    /**
     * Playlists are the same when their ids are, whichever instance holds the tracks.
     */
    boolean isSamePlaylist(Playlist other) {
        // Two instances with null ids count as the same playlist, because ObjectUtils.equal treats
        // two nulls as equal.
        return null != other && (this == other || ObjectUtils.equal(playlistId, other.playlistId));
    }

    /**
     * Makes a new random play order of all tracks.
     */
    void shuffle() {
        ensureInitialized();
        // For three tracks this builds [0, 1, 2] and then permutes it, e.g. into [2, 0, 1].
        final List<Integer> order = new ArrayList<>(size());
        for (int i = 0, len = size(); i < len; ++i)
            order.add(i);
        Collections.shuffle(order, random);
        shuffledIndices = order;
    }

    /**
     * Moves to the next track in play order and returns its index. When a track ends, repeat one
     * stays on it, and after the last track repeat all starts over while repeat off returns -1
     * and stays. Asked by the user, the list always wraps around.
     */
    int next(AdvanceMode mode) {
        final int count = size();
        if (count == 0)
            return -1;
        // Repeat one needs a valid current track; with none, the code falls through and starts at
        // the first position.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex))
            return currentIndex;
        // With no current track getPlayPosition gives -1, so position becomes 0. With order [2, 0,
        // 1] and current track 0, position 1 + 1 = 2 selects track 1.
        int position = getPlayPosition(currentIndex) + 1;
        if (position >= count) {
            // Only an automatic advance without repeat all stops at the end, and it leaves
            // currentIndex unchanged; a manual skip wraps to position 0.
            if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            position = 0;
        }
        currentIndex = getIndexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, from the first to the last, and returns it.
     */
    int previous() {
        final int count = size();
        if (count == 0)
            return -1;
        // From no current track, -1 - 1 = -2 wraps to the last position, the same as stepping back
        // from the first.
        int position = getPlayPosition(currentIndex) - 1;
        if (position < 0)
            position = count - 1;
        currentIndex = getIndexAt(position);
        return currentIndex;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return false;
        // Any change in track count discards the old order, because stale indices could point past
        // the list or leave tracks out.
        if (null == shuffledIndices || shuffledIndices.size() != size())
            shuffle();
        return true;
    }

    private int getPlayPosition(int index) {
        if (!isValidIndex(index))
            return -1;
        // indexOf is a linear search over the order, which is fine at playlist sizes.
        return isShuffled() ? shuffledIndices.indexOf(index) : index;
    }

    private int getIndexAt(int position) {
        // The position must already lie in 0..size-1; next() and previous() ensure that before
        // calling.
        return isShuffled() ? shuffledIndices.get(position) : position;
    }

    /**
     * Builds a playlist from tracks that the caller has listed.
     */
    public static class Builder {
        public enum PopulationStatus {
            EMPTY,
            COMPLETE,
            CANCELLED
        }

        /**
         * The caller sets these fields directly before build(); unset enums are filled with
         * defaults by the Playlist constructor.
         */
        String playlistId;
        Source source;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        String componentName;
        PopulationStatus populationStatus = PopulationStatus.EMPTY;
        List<AudioItem> tracks;
        long timestamp;

        public Builder(Context context) {
            // Records the class name of the Context that built the playlist; Storage saves it as
            // componentName.
            componentName = context.getClass().getName();
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Builds an expanded playlist from the track arrays, with each feed entry replaced by the
     * feed's episodes. Runs on a worker thread; {@link #cancel()} may come from another one.
     */
    public static class PlaylistBuilder {
        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        final String playlistId;
        final String filename;
        String title;
        String description;
        String subtitle;
        String imageUrl;
        /**
         * Volatile, so a cancel() from another thread is seen by the worker's loop checks without
         * locking.
         */
        volatile State state = State.PENDING;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(String playlistId, String filename) {
            this.playlistId = playlistId;
            this.filename = filename;
        }

        /**
         * Adds the entries of the four parallel arrays, in order, each feed entry as the feed's
         * episodes.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            // A builder cancelled before it starts adds nothing and keeps the state CANCELLED
            // instead of moving it to RUNNING.
            if (isCancelled())
                return this;
            state = State.RUNNING;
            // Cancellation is checked between entries, not inside a feed fetch. The other arrays
            // must be at least as long as files, and valueOf throws IllegalArgumentException for a
            // type name that is not a TrackType constant.
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                final AudioItem.Builder item = new AudioItem.Builder();
                item.uri = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.trackType = AudioItem.TrackType.valueOf(trackTypes[i]);
                if (item.trackType == AudioItem.TrackType.PODCAST_FEED)
                    addEpisodes(item.uri);
                else
                    tracks.add(item.build());
            }
            return this;
        }

        /**
         * Fetches an RSS 2.0 feed and adds each item with an enclosure as a remote file. A feed
         * that cannot be fetched or read adds nothing.
         */
        private void addEpisodes(String feedUrl) {
            // Episodes gather in their own list and are added only after the whole feed parses, so
            // a feed that fails midway adds none of its items.
            final List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    final XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take the charset from the XML declaration or
                    // the bytes.
                    parser.setInput(in, null);
                    AudioItem.Builder item = null;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                         event = parser.next()) {
                        // Text and other events have no name; equals on a literal handles that
                        // null.
                        final String name = parser.getName();
                        if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                            item = new AudioItem.Builder();
                            item.trackType = AudioItem.TrackType.REMOTE_FILE;
                        } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                            // An item without an enclosure URL has no playable file and is
                            // dropped.
                            if (null != item && null != item.uri)
                                episodes.add(item.build());
                            item = null;
                        } else if (event == XmlPullParser.START_TAG && null != item) {
                            if ("title".equals(name))
                                item.title = parser.nextText();
                            else if ("description".equals(name))
                                item.description = parser.nextText();
                            else if ("enclosure".equals(name))
                                item.uri = parser.getAttributeValue(null, "url");
                        }
                    }
                }
                // A playlist entry's own title and description are not used for its episodes; each
                // episode keeps its own.
                tracks.addAll(episodes);
            } catch (IOException | XmlPullParserException e) {
                // The feed is left out; the other entries stay.
            } finally {
                if (null != connection)
                    connection.disconnect();
            }
        }

        /**
         * The playlist of the tracks added so far, or null once cancelled.
         */
        public Playlist build() {
            // A cancelled builder yields null even if it added tracks, so callers must check for
            // null.
            if (isCancelled())
                return null;
            final Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.filename = filename;
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.imageUrl = imageUrl;
            // A copy, so tracks added to this builder afterwards do not show up in the built
            // playlist.
            playlist.tracks = new ArrayList<>(tracks);
            playlist.populationStatus = Builder.PopulationStatus.COMPLETE;
            playlist.timestamp = System.currentTimeMillis();
            state = State.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist and its timestamp as JSON.
     */
    public static class Storage {
        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile, so a cancel written from another thread stops a load in progress between
         * reads.
         */
        volatile State state = State.PENDING;
        long timestamp;
        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the app's private file. A missing file throws FileNotFoundException; a file that
         * is not a playlist leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancelled load returns without touching playlist, so the state stays CANCELLED.
            if (isCancelled())
                return;
            state = State.RUNNING;
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                // Cancellation is checked after every 8 KiB read, so a large file can be abandoned
                // partway through.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                    data.write(buffer, 0, n);
            }
            // A load cancelled during reading is not parsed at all.
            if (isCancelled())
                return;
            try {
                // IllegalArgumentException comes from valueOf on an enum name the file holds but
                // the code does not know; such a file counts as FAILED, like malformed JSON.
                playlist = fromJson(new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8)));
                timestamp = playlist.timestamp;
                state = State.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        /**
         * Writes the playlist given to the constructor as UTF-8 JSON without a length prefix or
         * trailer.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Track enums are stored by name, so renaming a constant makes older files unreadable by
         * fromJson.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            final JSONArray tracks = new JSONArray();
            for (int i = 0, len = p.size(); i < len; ++i) {
                final AudioItem item = p.tracks.get(i);
                tracks.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("trackType", item.trackType.name())
                        .put("album", item.album)
                        .put("albumArtist", item.albumArtist)
                        .put("artist", item.artist));
            }
            final JSONObject json = new JSONObject()
                    .put("playlistId", p.playlistId)
                    .put("filename", p.filename)
                    .put("title", p.title)
                    .put("description", p.description)
                    .put("subtitle", p.subtitle)
                    .put("imageUrl", p.imageUrl)
                    .put("componentName", p.componentName)
                    .put("audioFolder", p.audioFolder)
                    .put("source", p.source.name())
                    .put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name())
                    .put("populationStatus", p.populationStatus.name())
                    .put("timestamp", p.timestamp)
                    .put("currentIndex", p.currentIndex)
                    .put("tracks", tracks);
            // The play order is stored only when one exists, so a sequential playlist's file has
            // no such key.
            if (null != p.shuffledIndices)
                json.put("shuffledIndices", new JSONArray(p.shuffledIndices));
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final Playlist p = new Playlist();
            // With Android's org.json, put with a null value stores nothing, so a missing key
            // reads back as the null fallback here.
            p.playlistId = json.optString("playlistId", null);
            p.filename = json.optString("filename", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.subtitle = json.optString("subtitle", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.componentName = json.optString("componentName", null);
            // Files without a folder fall back to the default assets folder.
            p.audioFolder = json.optString("audioFolder", AUDIO_FOLDER);
            // getString throws JSONException when the key is missing, and load then marks the file
            // FAILED.
            p.source = Source.valueOf(json.getString("source"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.populationStatus = Builder.PopulationStatus.valueOf(json.getString("populationStatus"));
            p.timestamp = json.getLong("timestamp");
            // Without a stored index the playlist starts with no current track.
            p.currentIndex = json.optInt("currentIndex", -1);
            final JSONArray tracks = json.getJSONArray("tracks");
            p.tracks = new ArrayList<>(tracks.length());
            for (int i = 0; i < tracks.length(); ++i) {
                final JSONObject t = tracks.getJSONObject(i);
                p.tracks.add(new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null),
                        AudioItem.TrackType.valueOf(t.getString("trackType")),
                        t.optString("album", null), t.optString("albumArtist", null),
                        t.optString("artist", null)));
            }
            // A missing order leaves shuffledIndices null; isShuffled builds a fresh one when
            // SHUFFLE needs it.
            final JSONArray order = json.optJSONArray("shuffledIndices");
            if (null != order) {
                p.shuffledIndices = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); ++i)
                    p.shuffledIndices.add(order.getInt(i));
            }
            return p;
        }
    }
}
