package com.meldetec.doaqunutoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of tracks with a current index, shuffle and repeat modes. The id carries the
 * playlist's path, and the folder the asset tracks live in is that same path, so a playlist
 * rebuilt from its id alone keeps both its identity and its tracks' folder.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum UpdateMode {
        AUTOMATIC
    }

    public enum ChangeReason {
        MANUAL,
        END_OF_TRACK
    }

    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public int version;
    public String path;
    public String folder;
    public String ownerClassName;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    public ArrayList<AudioItem> items;
    public ArrayList<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;

    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Takes the contents of a loaded (or snapshotted) playlist file. The player state is not part
     * of the file and starts as Stopped.
     */
    public Playlist(PlaylistFile file, Context context) {
        if (file.playlist != null) {
            copy(file.playlist, this);
        }
    }

    private static void copy(Playlist from, Playlist to) {
        to.id = from.id;
        to.title = from.title;
        to.description = from.description;
        to.author = from.author;
        to.category = from.category;
        to.version = from.version;
        to.path = from.path;
        to.folder = from.folder;
        to.ownerClassName = from.ownerClassName;
        to.updateMode = from.updateMode;
        to.shuffleMode = from.shuffleMode;
        to.repeatMode = from.repeatMode;
        to.timestamp = from.timestamp;
        to.items = from.items != null ? new ArrayList<AudioItem>(from.items) : null;
        to.shuffleOrder = from.shuffleOrder != null ? new ArrayList<Integer>(from.shuffleOrder) : null;
        to.currentIndex = from.currentIndex;
    }

    /**
     * True when this screen's playlist is built and kept by a manager service made for it alone,
     * which by convention is named after the screen's class with "_PlaylistManager" appended.
     */
    public static boolean isExpandable(Context context) {
        try {
            Class.forName(context.getClass().getName() + "_PlaylistManager");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void checkState() {
        // Nothing to check: a hook called before two playlists are compared.
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getCount();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when there is no current track, also when the items changed under an old index.
     */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * An invalid index clears the current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes shuffleOrder a new random permutation of the item indexes.
     */
    public void shuffle() {
        int count = getCount();
        ArrayList<Integer> order = new ArrayList<Integer>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the following track, in shuffle order when shuffling, wrapping after the last one.
     * At the end of a track the repeat mode decides: ONE_TRACK stays on the current track, and OFF
     * stops after the last track (false, index unchanged). False also for an empty playlist.
     */
    public boolean next(ChangeReason reason) {
        int count = getCount();
        if (count == 0) {
            return false;
        }
        boolean endOfTrack = reason == ChangeReason.END_OF_TRACK;
        if (endOfTrack && repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1) {
            return true;
        }
        int position = getOrderPosition() + 1;
        if (position >= count) {
            if (endOfTrack && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    /**
     * Moves to the track before, in shuffle order when shuffling, wrapping before the first one.
     */
    public boolean previous() {
        int count = getCount();
        if (count == 0) {
            return false;
        }
        int position = getOrderPosition() - 1;
        if (position < 0) {
            position = count - 1;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    private boolean isShuffling() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // The mode can be switched on without a shuffle, or the items replaced since.
        if (shuffleOrder == null || shuffleOrder.size() != getCount()) {
            shuffle();
        }
        return true;
    }

    // Position of the current track in play order, -1 when there is none.
    private int getOrderPosition() {
        int index = getCurrentIndex();
        if (index == -1) {
            return -1;
        }
        return isShuffling() ? shuffleOrder.indexOf(index) : index;
    }

    private int getIndexAt(int position) {
        return isShuffling() ? shuffleOrder.get(position) : position;
    }

    public static class Builder {
        public enum State {
            PENDING,
            BUILDING,
            LOADING,
            LOADED,
            CANCELLED
        }

        public String id;
        public String title;
        public String description;
        public String author;
        public String category;
        public int version;
        public String path;
        public String ownerClassName;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        public ArrayList<AudioItem> items;

        public volatile State state = State.PENDING;

        private boolean tracksSet;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        /**
         * The caller sets path; the id is taken from it when the playlist is built.
         */
        public Builder(Context context) {
            this.ownerClassName = context.getClass().getName();
        }

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The tracks are made into items by build(), one per index of the four arrays. Null arrays
         * or arrays of unequal length leave the playlist without items. Each type must be an
         * AudioItem.Type name.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            this.tracksSet = true;
            return this;
        }

        /**
         * May be called from another thread while build() runs; build() then stops adding items
         * and returns null.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Playlist build() {
            synchronized (this) {
                if (isCancelled()) {
                    return null;
                }
                state = State.BUILDING;
            }

            if (tracksSet) {
                items = null;
                if (files != null && titles != null && descriptions != null && types != null &&
                        files.length == titles.length && files.length == descriptions.length &&
                        files.length == types.length) {
                    ArrayList<AudioItem> tracks = new ArrayList<AudioItem>(files.length);
                    for (int i = 0; i < files.length; i++) {
                        if (isCancelled()) {
                            return null;
                        }
                        AudioItem.Builder itemBuilder = new AudioItem.Builder();
                        itemBuilder.uri = files[i];
                        itemBuilder.title = titles[i];
                        itemBuilder.description = descriptions[i];
                        itemBuilder.type = AudioItem.Type.valueOf(types[i]);
                        tracks.add(itemBuilder.build());
                    }
                    items = tracks;
                }
                timestamp = System.currentTimeMillis();
            }

            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : path;
            playlist.path = path != null ? path : playlist.id;
            // The asset tracks live in the folder named by the path, which the id carries.
            playlist.folder = playlist.id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.version = version;
            playlist.ownerClassName = ownerClassName;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            playlist.items = items != null ? new ArrayList<AudioItem>(items) : null;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

            synchronized (this) {
                if (isCancelled()) {
                    return null;
                }
                state = State.LOADED;
            }
            return playlist;
        }
    }

    /**
     * A playlist as stored in the app's private files: one JSON object with savedAtMillis, the
     * playlist's fields, its items, shuffle order and current index.
     */
    public static class PlaylistFile {
        public enum State {
            LOADING,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        public volatile State state;
        public long savedAtMillis;

        private Playlist playlist;

        public PlaylistFile() {
        }

        /**
         * Takes a snapshot of the playlist, so later changes to it do not reach the file.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = new Playlist();
            copy(playlist, this.playlist);
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the named file from the app's files. A missing file throws FileNotFoundException
         * and a malformed one IOException with state FAILED. A cancel during loading leaves the
         * state CANCELLED and nothing loaded.
         */
        public void load(Context context, String name) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.LOADING;

            String text;
            InputStream in = context.openFileInput(name);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }

            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                long saved = json.getLong("savedAtMillis");
                loaded.id = getString(json, "id");
                loaded.title = getString(json, "title");
                loaded.description = getString(json, "description");
                loaded.author = getString(json, "author");
                loaded.category = getString(json, "category");
                loaded.version = json.optInt("version");
                loaded.path = getString(json, "path");
                loaded.folder = getString(json, "folder");
                loaded.ownerClassName = getString(json, "ownerClassName");
                loaded.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.timestamp = json.optLong("timestamp");

                JSONArray itemsJson = json.optJSONArray("items");
                if (itemsJson != null) {
                    loaded.items = new ArrayList<AudioItem>(itemsJson.length());
                    for (int i = 0; i < itemsJson.length(); i++) {
                        if (isCancelled()) {
                            return;
                        }
                        JSONObject itemJson = itemsJson.getJSONObject(i);
                        AudioItem item = new AudioItem();
                        item.uri = getString(itemJson, "uri");
                        item.title = getString(itemJson, "title");
                        item.description = getString(itemJson, "description");
                        item.artist = getString(itemJson, "artist");
                        item.album = getString(itemJson, "album");
                        item.year = getString(itemJson, "year");
                        item.type = AudioItem.Type.valueOf(itemJson.getString("type"));
                        loaded.items.add(item);
                    }
                }

                JSONArray orderJson = json.optJSONArray("shuffleOrder");
                if (orderJson != null) {
                    loaded.shuffleOrder = new ArrayList<Integer>(orderJson.length());
                    for (int i = 0; i < orderJson.length(); i++) {
                        loaded.shuffleOrder.add(orderJson.getInt(i));
                    }
                }
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));

                if (isCancelled()) {
                    return;
                }
                savedAtMillis = saved;
                playlist = loaded;
                // What is held now matches the file.
                state = State.SAVED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist file " + name, e);
            }
        }

        /**
         * Writes the snapshot as UTF-8 JSON, stamping savedAtMillis with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist != null ? playlist : new Playlist();
            savedAtMillis = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("savedAtMillis", savedAtMillis);
                json.put("id", p.id);
                json.put("title", p.title);
                json.put("description", p.description);
                json.put("author", p.author);
                json.put("category", p.category);
                json.put("version", p.version);
                json.put("path", p.path);
                json.put("folder", p.folder);
                json.put("ownerClassName", p.ownerClassName);
                json.put("updateMode", p.updateMode.name());
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("repeatMode", p.repeatMode.name());
                json.put("timestamp", p.timestamp);
                if (p.items != null) {
                    JSONArray itemsJson = new JSONArray();
                    for (AudioItem item : p.items) {
                        JSONObject itemJson = new JSONObject();
                        itemJson.put("uri", item.uri);
                        itemJson.put("title", item.title);
                        itemJson.put("description", item.description);
                        itemJson.put("artist", item.artist);
                        itemJson.put("album", item.album);
                        itemJson.put("year", item.year);
                        itemJson.put("type", item.type.name());
                        itemsJson.put(itemJson);
                    }
                    json.put("items", itemsJson);
                }
                if (p.shuffleOrder != null) {
                    JSONArray orderJson = new JSONArray();
                    for (Integer index : p.shuffleOrder) {
                        orderJson.put(index.intValue());
                    }
                    json.put("shuffleOrder", orderJson);
                }
                json.put("currentIndex", p.getCurrentIndex());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        // A null value is written by leaving the key out, so an absent key reads back as null.
        private static String getString(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
