/*
 * Holds a playlist's tracks and metadata plus the navigation state that AudioService drives. That
 * state is a current index into items and a separate order array giving the sequence in which
 * advance and previous walk them. shuffle rebuilds the order, and advance and previous move the
 * current index along it under the repeat mode. PlaylistBuilder creates playlists from resource
 * arrays, fetching remote .m3u/.pls entries. PlaylistFile saves and restores a playlist as JSON,
 * and a restored one gets the identity order, no current index and default modes.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index, a play order (sequential or shuffled) and
 * the repeat mode that decides where playback goes at the end of a track.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current one ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Created lazily under the class lock and shared by all playlists.
     */
    private static Random random;

    public String id;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public String homepage;
    /** Asset folder of the asset tracks, e.g. "Audio569150/playlist_0". */
    public String assetFolder;
    /** Class name of the screen that shows this playlist. */
    public String className;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Mirror of the service's state, written by AudioService.setState and setPlaylist.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Never changed in this class. build() passes in a copy of the builder's list, so later
     * builder changes do not reach the playlist.
     */
    private final List<AudioItem> items;
    /** order[n] is the index of the n-th item to play. */
    private int[] order;
    /**
     * -1 means no current track. It indexes items, not order. setCurrentIndex keeps it either
     * valid or -1, and advance and previous take their values from order.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        // The identity order 0..n-1 matches SEQUENTIAL. build() calls shuffle afterwards to apply
        // the mode.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Prepares the shared random source of shuffle. */
    public static void ensureInitialized() {
        // Locking the class makes concurrent first calls create a single Random.
        synchronized (Playlist.class) {
            if (random == null) {
                random = new Random();
            }
        }
    }

    /**
     * A list is expandable when one of its remote entries is itself a playlist (.m3u or .pls) whose
     * tracks must be fetched over the network.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Arrays of unequal length are compared only up to the shorter one.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (isRemotePlaylist(files[i], AudioItem.TrackType.fromName(types[i]))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRemotePlaylist(String file, AudioItem.TrackType type) {
        // Lower-casing before the tests also matches upper-case schemes and extensions. ASSET and
        // FILE entries never count, whatever their name.
        String lower = file.toLowerCase();
        return (type == AudioItem.TrackType.URL || type == AudioItem.TrackType.STREAM)
                && lower.startsWith("http") && (lower.endsWith(".m3u") || lower.endsWith(".pls"));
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

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range values, including -1, clear the current track rather than throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The uri of the item, which is also its key in the audio cache. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // With duplicates in the list, the first item of the same type, uri and title wins.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Matches on uri alone, whatever the type or title. A null uri argument finds nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id are never the same, not even the same object compared with
        // itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list with the same items in the same order, standing at the same current track. */
    public boolean matches(Object o) {
        if (o == this) {
            return true;
        }
        // The cheap checks come first: id, size and current index must match before items are
        // compared one by one. Play order and modes are not compared.
        if (!(o instanceof Playlist) || !isSamePlaylist((Playlist) o) || ((Playlist) o).size() != size()
                || ((Playlist) o).currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), ((Playlist) o).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares only the order arrays, so two different lists of the same length whose orders
        // are equal also match.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * In SHUFFLE mode makes a new random play order that starts with the current item; in
     * SEQUENTIAL mode restores the list order.
     */
    public void shuffle() {
        // Resetting to the identity first makes SEQUENTIAL a plain restore and gives the shuffle a
        // known start.
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            ensureInitialized();
            // Fisher-Yates: each pass swaps position i with a random position from 0 to i, which
            // gives every order the same chance.
            for (int i = order.length - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int t = order[i];
                order[i] = order[j];
                order[j] = t;
            }
            // The current item is then swapped to the front. Example: currentIndex 2 and order [3,
            // 2, 0, 1] give at 1, and the order becomes [2, 3, 0, 1]. With no current track, at is
            // -1 and the shuffled order stays as it is.
            int at = positionOf(currentIndex);
            if (at > 0) {
                order[at] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    private int positionOf(int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next item of the play order. At the end of a track (AUTOMATIC) ONE_TRACK stays
     * on the same item; past the last item ALL_TRACKS wraps round. Returns false when there is no
     * next item; the current index then stays.
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK holds only an automatic advance on a valid track; a manual next still moves
        // on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, positionOf gives -1, so next is 0 and the first item of the order
        // plays. Example: with order [2, 0, 1], index 0 moves to index 1. At index 1 the position
        // is past the end, and only ALL_TRACKS wraps it to index 2.
        int next = positionOf(currentIndex) + 1;
        if (next >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = order[next];
        return true;
    }

    /** Moves to the previous item of the play order; before the first, only ALL_TRACKS wraps. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int previous = positionOf(currentIndex) - 1;
        if (previous < 0) {
            // Without ALL_TRACKS the first item of the order stays current, so previous at the
            // start replays it. With no current track, positionOf gives -1 and previous is -2,
            // which also lands here.
            previous = repeatMode == RepeatMode.ALL_TRACKS ? order.length - 1 : 0;
        }
        currentIndex = order[previous];
    }

    /**
     * Builds a Playlist: on a screen from the four track arrays (fromResources), in a
     * PlaylistManager by expanding the arrays (addTracks, which fetches remote .m3u/.pls entries
     * and can be cancelled from another thread).
     */
    public static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Playlist id, which is also the asset folder, e.g. "Audio569150/playlist_0". */
        public String id;
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        public String homepage;
        public String className;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() may come from another thread. Only PENDING turns into RUNNING,
         * and the add loop runs only while the state is RUNNING.
         */
        private volatile State state = State.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // Remote .m3u/.pls entries among the arrays are fetched over the network on the
            // calling thread.
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // After build, a failure or cancel, another addTracks adds nothing, since the loop
            // needs RUNNING. After an earlier successful call it appends more tracks.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // A cancel() from another thread is seen between entries; an entry that is already
            // fetching finishes first.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                // The files array sets the count. Shorter titles, descriptions or types arrays
                // give "", "" or URL for the missing entries. Example: with 3 files and 2 titles,
                // the third track has the title "".
                AudioItem.TrackType type = AudioItem.TrackType.fromName(i < types.length ? types[i] : null);
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                if (isRemotePlaylist(files[i], type)) {
                    try {
                        // Every stream of a remote list becomes its own item, carrying the entry's
                        // title, description and type. A fetch failure sets FAILED, which ends the
                        // loop and makes build return null.
                        for (String uri : fetchEntries(files[i])) {
                            items.add(new AudioItem(uri, title, description, type));
                        }
                    } catch (IOException e) {
                        state = State.FAILED;
                    }
                } else {
                    items.add(new AudioItem(files[i], title, description, type));
                }
            }
            return this;
        }

        /** The stream URLs of an .m3u (one per line) or .pls (FileN=) playlist. */
        private static List<String> fetchEntries(String url) throws IOException {
            List<String> result = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any non-2xx code fails the fetch; for example 404 divided by 100 gives 4.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                // The body is decoded as UTF-8 whatever charset the server names.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.matches("(?i)file\\d+=.*")) {
                        line = line.substring(line.indexOf('=') + 1).trim();
                    }
                    if (line.startsWith("http://") || line.startsWith("https://")) {
                        result.add(line);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // A list with no usable stream counts as a failure, which fails the whole build.
            if (result.isEmpty()) {
                throw new IOException("No entries in " + url);
            }
            return result;
        }

        /** The playlist, or null when adding failed or was cancelled. */
        public Playlist build() {
            // A FAILED or CANCELLED builder stays that way, so build keeps returning null.
            // Otherwise build may be called again and makes a new playlist each time.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            state = State.DONE;
            // The playlist gets a copy of the items, so it does not share the builder's list.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            // The id doubles as the asset folder, so asset tracks resolve under it.
            playlist.assetFolder = id;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.homepage = homepage;
            playlist.className = className;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // shuffle applies shuffleMode. With no current index yet, a shuffled order keeps its
            // random first item.
            playlist.shuffle();
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            // Overrides any state, DONE included, so a later build returns null.
            state = State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's internal files, with the time it was
     * written.
     */
    public static class PlaylistFile {
        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so another thread can set CANCELLED and a reading thread sees it between buffer
         * reads.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when broken. */
        public void open(Context context, String fileName) throws IOException {
            state = LoaderState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput reads from the app's private files folder, by plain file name.
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // A CANCELLED state stops copying after the current 8 KB block. open then returns
                // without updating json or timestamp.
                for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp is treated as broken, just like malformed
                // JSON.
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Broken playlist file " + fileName, e);
            }
        }

        /** The playlist read by open. */
        public Playlist read(Context context) throws IOException {
            // open must have succeeded first; read only turns the kept JSON into a new Playlist.
            if (json == null) {
                throw new IOException("No playlist read");
            }
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // uri is required. A missing title or description becomes "", a missing type
                    // becomes URL, and missing tags stay null.
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"),
                            t.optString("description"), AudioItem.TrackType.fromName(t.optString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    items.add(item);
                }
                // The playlist comes back with the identity order, no current track and default
                // shuffle and repeat modes, since none of these are stored.
                Playlist result = new Playlist(items);
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.author = json.optString("author", null);
                result.description = json.optString("description", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.homepage = json.optString("homepage", null);
                result.assetFolder = json.optString("assetFolder", null);
                result.className = json.optString("className", null);
                return result;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Broken playlist", e);
            }
        }

        public void write(Context context, String fileName) throws IOException {
            state = LoaderState.WRITING;
            try {
                JSONObject out = new JSONObject();
                // The timestamp on this object is updated before the file is written.
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                // putOpt skips null values, so null fields are left out of the file and read back
                // as null through optString with a null fallback.
                out.putOpt("id", playlist.id);
                out.putOpt("title", playlist.title);
                out.putOpt("author", playlist.author);
                out.putOpt("description", playlist.description);
                out.putOpt("imageUrl", playlist.imageUrl);
                out.putOpt("homepage", playlist.homepage);
                out.putOpt("assetFolder", playlist.assetFolder);
                out.putOpt("className", playlist.className);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.putOpt("title", item.title);
                    t.putOpt("description", item.description);
                    // The type is stored by name rather than by ordinal, so it reads back through
                    // fromName.
                    t.put("type", item.type.name());
                    t.putOpt("artist", item.artist);
                    t.putOpt("album", item.album);
                    t.putOpt("year", item.year);
                    tracks.put(t);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    os.write(out.toString().getBytes("UTF-8"));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unable to write " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
