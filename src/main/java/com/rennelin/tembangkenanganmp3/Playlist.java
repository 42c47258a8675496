/*
 * Holds a playlist's metadata strings and its tracks. Loader turns a private JSON file into a
 * Playlist and saves one back, recording a Status and the save timestamp, and the public
 * constructor copies a Loader's result. Expander assembles the same structure from parallel string
 * arrays. Both helpers keep a volatile state that another thread may set to CANCELLED; their work
 * checks it between steps, stops, and leaves it CANCELLED.
 */
package com.rennelin.tembangkenanganmp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. A Loader reads and writes it as a JSON file in the
 * app's files folder; an Expander builds it from string arrays.
 */
public class Playlist {

    // Extension added to playlist file names
    private static final String EXTENSION = ".json";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public String id;
    public String name;
    public String info;
    public String details;
    public String extras;
    public String options;
    /**
     * The list reference is final but its contents are not; tracks go in through Loader, Expander
     * or the public constructor.
     */
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        /**
         * Package-private, so code outside the package gets tracks only from a Loader or an
         * Expander.
         */
        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Private; Loader and Expander start an empty playlist with it and then fill it.
     */
    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    // Makes the playlist that the loader read
    public Playlist(Loader loader, Context context) {
        // The loader must have finished load() or been built with a playlist; otherwise its
        // playlist is null and this throws NullPointerException. The Track objects are shared with
        // the loader's playlist, which is safe because their fields are final.
        this(loader.playlist.id, loader.playlist.name);
        info = loader.playlist.info;
        details = loader.playlist.details;
        extras = loader.playlist.extras;
        options = loader.playlist.options;
        tracks.addAll(loader.playlist.tracks);
    }

    /**
     * Reads a playlist from, or writes one to, "<name>.json" in the app's files folder. The state
     * may be set to CANCELLED from another thread; a load then stops and leaves it so.
     */
    public static class Loader {

        public enum Status { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Volatile so that a CANCELLED written on another thread is seen by the thread running
         * load().
         */
        public volatile Status state = Status.PENDING;
        // When the playlist was saved, in milliseconds since the epoch
        public long timestamp;
        // The playlist read by load() or written by save()
        private Playlist playlist;

        /**
         * For load(): the playlist stays null until a load completes.
         */
        public Loader() {
        }

        /**
         * For save(), which reads every field of this playlist.
         */
        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == Status.CANCELLED;
        }

        public void load(Context context, String filenameWithoutExtension) throws IOException {
            // An already-cancelled loader returns at once and leaves its state as it is.
            if (isCancelled()) return;
            state = Status.RUNNING;
            try {
                JSONObject json = new JSONObject(read(context, filenameWithoutExtension + EXTENSION));
                // A cancel during the file read stops here: the state stays CANCELLED and no
                // playlist is kept.
                if (isCancelled()) return;
                // optString with a null fallback leaves a missing key as null.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
                loaded.info = json.optString("info", null);
                loaded.details = json.optString("details", null);
                loaded.extras = json.optString("extras", null);
                loaded.options = json.optString("options", null);
                // The tracks array, each track's four fields and the timestamp are required; a
                // missing one throws JSONException, and the load fails.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("type")));
                }
                timestamp = json.getLong("timestamp");
                // The playlist is assigned only after everything has parsed, so a failure leaves
                // any earlier one in place.
                playlist = loaded;
            } catch (JSONException e) {
                fail();
                throw new IOException("Unreadable playlist file " + filenameWithoutExtension, e);
            } catch (IOException e) {
                // Also a FileNotFoundException when there is no such file
                fail();
                throw e;
            }
            // A cancel that lands after parsing still wins: the playlist is kept, but the state
            // stays CANCELLED.
            if (!isCancelled()) state = Status.FINISHED;
        }

        public void save(Context context, String filenameWithoutExtension) throws IOException {
            // save() does not check for cancellation; a CANCELLED state is replaced by RUNNING.
            state = Status.RUNNING;
            // The timestamp is taken before the write and kept even if the write fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                // On Android, put with a null value removes the key, so null metadata is left out
                // and load() reads it back as null.
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("info", playlist.info);
                json.put("details", playlist.details);
                json.put("extras", playlist.extras);
                json.put("options", playlist.options);
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    JSONObject item = new JSONObject();
                    item.put("file", track.file);
                    item.put("title", track.title);
                    item.put("description", track.description);
                    item.put("type", track.type);
                    tracks.put(item);
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filenameWithoutExtension + EXTENSION, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(UTF_8));
                } finally {
                    // Closing in finally releases the file even when the write throws.
                    out.close();
                }
            } catch (JSONException e) {
                state = Status.FAILED;
                throw new IOException("Unable to write playlist file " + filenameWithoutExtension, e);
            } catch (IOException e) {
                state = Status.FAILED;
                throw e;
            }
            state = Status.FINISHED;
        }

        private void fail() {
            // Used only on load failures, so a cancel that raced in stays CANCELLED rather than
            // becoming FAILED.
            if (!isCancelled()) state = Status.FAILED;
        }

        private static String read(Context context, String filename) throws IOException {
            // When the file is absent, openFileInput throws FileNotFoundException, which load()
            // marks FAILED and rethrows.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return new String(bytes.toByteArray(), UTF_8);
            } finally {
                in.close();
            }
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types. It
     * may be cancelled from another thread, and build() then gives null.
     */
    public static class Expander {

        /**
         * There is no FAILED value: build() either returns a playlist or returns null on cancel.
         */
        public enum Status { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile Status state = Status.PENDING;
        public String info;
        public String details;
        public String extras;
        public String options;
        private final String id;
        private final String name;
        /**
         * The empty defaults let build() run before setTracks, giving a playlist with no tracks.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = Status.CANCELLED;
        }

        public boolean isCancelled() {
            return state == Status.CANCELLED;
        }

        public Expander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are kept as given, not copied, so later changes to them show up in the
            // next build().
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        // One track for each file. A title, description or type missing at its index reads as "".
        public Playlist build() {
            // Cancelled before it starts: returns null and leaves the state CANCELLED.
            if (isCancelled()) return null;
            state = Status.RUNNING;
            Playlist playlist = new Playlist(id, name);
            playlist.info = info;
            playlist.details = details;
            playlist.extras = extras;
            playlist.options = options;
            // Entries in titles, descriptions or types beyond files.length are ignored. Example: 2
            // files with 3 titles give 2 tracks.
            for (int i = 0; i < files.length; i++) {
                // Checked for each track, so a long list stops soon after cancel().
                if (isCancelled()) return null;
                playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            // A cancel after the last track still gives null.
            if (isCancelled()) return null;
            state = Status.FINISHED;
            return playlist;
        }

        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }
    }
}
