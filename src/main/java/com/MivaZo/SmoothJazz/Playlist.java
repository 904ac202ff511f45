package com.MivaZo.SmoothJazz;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a cursor (the current index), a shuffle order and the
 * shuffle and repeat modes. PlaylistExpander builds one from the track resource arrays and
 * PlaylistLoader saves it to and loads it from a JSON file.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    // MANUAL is a user's request; END_OF_TRACK is the player reaching the end of a track.
    public enum AdvanceReason {MANUAL, END_OF_TRACK}

    public enum LoadMode {AUTOMATIC}

    // The format of the playlists built here and of their saved files.
    static final int VERSION = 1;

    private static Random random;

    public String id;
    public String name;
    public String ownerClass;
    public String folder;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State state = AudioService.State.Stopped;
    public PlaylistExpander.Source source;
    public String sourceType;
    public int version = VERSION;
    public LoadMode loadMode;
    public JSONObject metadata;
    public JSONObject options;
    public JSONObject settings;
    public JSONObject extras;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Builds the playlist that the loader read. The context and flags are not needed by this
     * file format. The state is not saved: a loaded playlist is stopped.
     */
    public Playlist(PlaylistLoader loader, Context context, byte flags) {
        final JSONObject json = loader.json;
        id = string(json, "id");
        name = string(json, "name");
        folder = string(json, "folder");
        ownerClass = string(json, "ownerClass");
        source = json.isNull("source") ? null : PlaylistExpander.Source.valueOf(json.optString("source"));
        sourceType = string(json, "sourceType");
        version = json.optInt("version", VERSION);
        loadMode = json.isNull("loadMode") ? null : LoadMode.valueOf(json.optString("loadMode"));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        metadata = json.optJSONObject("metadata");
        options = json.optJSONObject("options");
        settings = json.optJSONObject("settings");
        extras = json.optJSONObject("extras");
        final JSONArray jsonItems = json.optJSONArray("items");
        for (int j = 0; jsonItems != null && j < jsonItems.length(); j++) {
            final JSONObject o = jsonItems.optJSONObject(j);
            final AudioItem item = new AudioItem(string(o, "title"), string(o, "description"),
                    string(o, "uri"), o.isNull("type") ? null : AudioItem.Type.valueOf(o.optString("type")));
            item.artist = string(o, "artist");
            item.album = string(o, "album");
            item.year = string(o, "year");
            items.add(item);
        }
        final JSONArray order = json.optJSONArray("shuffleOrder");
        for (int j = 0; order != null && j < order.length(); j++) {
            shuffleOrder.add(order.optInt(j));
        }
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    private static String string(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Creates the shared random source used by shuffle, once per process.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether the app's track list holds a remote playlist entry, which only an expansion can
     * turn into tracks.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio69755_track_types)) {
            if (AudioItem.Type.fromString(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    // An invalid index clears the current track (-1).
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new random play order of all the tracks.
     */
    public void shuffle() {
        ensureInitialized();
        final ArrayList<Integer> order = new ArrayList<>();
        for (int j = 0; j < size(); j++) {
            order.add(j);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    // The position of a track in the play order, or -1 when it is not in it.
    private int playPosition(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size()) {
            return shuffleOrder.indexOf(index);
        }
        return isValidIndex(index) ? index : -1;
    }

    // The track at a position of the play order.
    private int trackAt(int position) {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size()) {
            return shuffleOrder.get(position);
        }
        return position;
    }

    /**
     * Moves to the track before the current one in the play order. Before the first track it
     * goes to the last one with ALL_TRACKS, otherwise it stays on the first.
     *
     * @return Whether there is a track to play.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        int position = playPosition(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the next track in the play order. At a track's end ONE_TRACK stays on it. After
     * the last track a track's end with OFF stops (false), anything else wraps to the first.
     *
     * @return Whether there is a track to play.
     */
    public boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = playPosition(currentIndex) + 1;
        if (position >= size()) {
            if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Builds a playlist from the track resource arrays. Entries of type "playlist" are fetched
     * and replaced by the streams they list; an entry that cannot be fetched is left out.
     */
    public static class PlaylistExpander {
        public enum State {PENDING, RUNNING, FINISHED, CANCELLED}

        public enum Source {RESOURCES}

        private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)");

        public volatile State state = State.PENDING;
        public String id;
        public String name;
        public Source source = Source.RESOURCES;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public JSONObject metadata = new JSONObject();
        public JSONObject options = new JSONObject();
        public JSONObject settings = new JSONObject();
        public JSONObject extras = new JSONObject();
        private final ArrayList<String[]> entries = new ArrayList<>();
        private volatile boolean cancelled;

        // The owner defaults to the class of the context that builds the playlist.
        public PlaylistExpander(Context context) {
            ownerClass = context.getClass().getName();
        }

        // Rebuilds the playlist with this id. The id is the playlist's name, so the name follows.
        public PlaylistExpander(String id, Source source) {
            this.id = id;
            this.name = id;
            this.source = source;
        }

        /**
         * Records one entry per index of the four parallel arrays.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int j = 0; j < files.length; j++) {
                entries.add(new String[]{files[j], titles[j], descriptions[j], types[j]});
            }
            return this;
        }

        public void cancel() {
            cancelled = true;
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * @return The new playlist, or null when the expansion was cancelled.
         */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            state = State.RUNNING;
            final Playlist playlist = new Playlist();
            playlist.name = name;
            // The id comes from the name, so building the same name again gives the same playlist.
            playlist.id = id != null ? id : name;
            final int slash = name != null ? name.lastIndexOf('/') : -1;
            playlist.folder = slash >= 0 ? name.substring(0, slash) : "";
            playlist.ownerClass = ownerClass;
            playlist.source = source;
            playlist.sourceType = source != null ? source.name().toLowerCase(Locale.US) : null;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.metadata = metadata;
            playlist.options = options;
            playlist.settings = settings;
            playlist.extras = extras;
            for (String[] entry : entries) {
                if (cancelled) {
                    return null;
                }
                final AudioItem.Type type = AudioItem.Type.fromString(entry[3]);
                if (type == AudioItem.Type.PLAYLIST) {
                    playlist.items.addAll(fetchStreams(entry[0], entry[1], entry[2]));
                } else {
                    playlist.items.add(new AudioItem(entry[1], entry[2], entry[0], type));
                }
            }
            playlist.shuffle();
            state = cancelled ? State.CANCELLED : State.FINISHED;
            return cancelled ? null : playlist;
        }

        /**
         * Fetches an M3U or PLS playlist and returns its streams. A stream without a title of its
         * own takes the entry's title; every stream takes the entry's description. A failed fetch
         * gives no streams.
         */
        private static ArrayList<AudioItem> fetchStreams(String address, String title, String description) {
            final ArrayList<AudioItem> streams = new ArrayList<>();
            final TreeMap<Integer, String> plsFiles = new TreeMap<>();
            final TreeMap<Integer, String> plsTitles = new TreeMap<>();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                    // A PLS file starts with [playlist]; anything else is read as M3U.
                    boolean isPls = false;
                    String extinfTitle = null;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.equalsIgnoreCase("[playlist]")) {
                            isPls = true;
                        } else if (isPls) {
                            final Matcher pls = PLS_LINE.matcher(line);
                            if (pls.matches()) {
                                (pls.group(1).equalsIgnoreCase("File") ? plsFiles : plsTitles)
                                        .put(Integer.valueOf(pls.group(2)), pls.group(3).trim());
                            }
                        } else if (line.startsWith("#EXTINF:")) {
                            final int comma = line.indexOf(',');
                            extinfTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            streams.add(stream(line, extinfTitle, title, description));
                            extinfTitle = null;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return new ArrayList<>();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            for (Integer n : plsFiles.keySet()) {
                streams.add(stream(plsFiles.get(n), plsTitles.get(n), title, description));
            }
            return streams;
        }

        private static AudioItem stream(String uri, String ownTitle, String title, String description) {
            final boolean hasTitle = ownTitle != null && ownTitle.length() > 0;
            return new AudioItem(hasTitle ? ownTitle : title, description, uri, AudioItem.Type.STREAM);
        }
    }

    /**
     * Saves a playlist to, and reads one from, a JSON file in the app's private files.
     */
    public static class PlaylistLoader {
        public enum State {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        public volatile State state = State.PENDING;
        // When the file was saved, in milliseconds since the epoch.
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file. A cancelled loader reads nothing.
         *
         * @throws FileNotFoundException When there is no such file.
         * @throws IOException           When the file cannot be read or is not a saved playlist.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                final StringBuilder text = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        text.append(line).append('\n');
                    }
                }
                final JSONObject read = new JSONObject(text.toString());
                timestamp = read.getLong("timestamp");
                json = read;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a saved playlist: " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                state = State.FINISHED;
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                final JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("ownerClass", playlist.ownerClass);
                out.put("source", playlist.source != null ? playlist.source.name() : null);
                out.put("sourceType", playlist.sourceType);
                out.put("version", playlist.version);
                out.put("loadMode", playlist.loadMode != null ? playlist.loadMode.name() : null);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                out.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                out.put("metadata", playlist.metadata);
                out.put("options", playlist.options);
                out.put("settings", playlist.settings);
                out.put("extras", playlist.extras);
                final JSONArray jsonItems = new JSONArray();
                for (AudioItem item : playlist.items) {
                    jsonItems.put(new JSONObject().put("title", item.title)
                            .put("description", item.description).put("uri", item.uri)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("type", item.type != null ? item.type.name() : null));
                }
                out.put("items", jsonItems);
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes("UTF-8"));
                }
                timestamp = out.getLong("timestamp");
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }
    }
}
