/*
 * A playlist model with two helpers. PlaylistLoader writes a playlist to, and reads it back from,
 * a JSON file in the app's private storage, and keeps a state that another thread may set to
 * CANCELLED. PlaylistExpander builds a Playlist from parallel arrays, with its own started,
 * finished and cancelled flags. Both map each track to an AudioItem with the same four fields:
 * title, description, path and trackType.
 */
package com.lordenia.songs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with four descriptive properties.
 */
public class Playlist {
    public String id;
    public String name;
    /**
     * Starts as an empty, changeable ArrayList that load, build and addAll fill in.
     */
    public List<AudioItem> tracks;
    public String description;
    public String artwork;
    public String author;
    /**
     * The four descriptive properties are null when unset or when they are missing from a loaded
     * file.
     */
    public String genre;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        this.tracks = new ArrayList<AudioItem>();
    }

    /**
     * Reads (constructed empty) or writes (constructed with a playlist) a playlist file, as JSON,
     * in the app's private files.
     */
    public static class PlaylistLoader {
        /**
         * PENDING until a load or save begins, RUNNING while it works, then FINISHED, FAILED or
         * CANCELLED. An exception from load or save leaves the state at RUNNING.
         */
        public enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** A CANCELLED set from another thread stops a running load. */
        public volatile FileState state = FileState.PENDING;
        /** When the file read was last saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Null for a loader built empty, until a load parses a file.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file. A file that is not a playlist leaves
         * the state FAILED; a cancel leaves it CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
            try {
                // The file's modification time, read while the file is open.
                timestamp = context.getFileStreamPath(filename).lastModified();
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // Checked after each read of up to 4096 chars. A cancel returns with the
                    // partial text dropped and the earlier playlist kept.
                    if (state == FileState.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            } finally {
                // The finally block closes the reader after a cancel or a read error as well.
                reader.close();
            }
            try {
                // The playlist is replaced only when the whole text parses; a missing "tracks"
                // array also counts as not being a playlist.
                playlist = fromJson(new JSONObject(text.toString()));
            } catch (JSONException e) {
                state = FileState.FAILED;
                return;
            }
            // Only a load still marked RUNNING becomes FINISHED. A CANCELLED set during parsing
            // stays, even though the playlist has already been replaced.
            if (state == FileState.RUNNING) {
                state = FileState.FINISHED;
            }
        }

        /**
         * The context is not used. A loader built empty returns null until a load succeeds.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            String text;
            try {
                // The JSON is built before the file is opened, so a JSON error fails without
                // truncating an existing file.
                text = toJson(playlist).toString();
            } catch (JSONException e) {
                // Wrapped so that save throws only IOException.
                throw new IOException(e);
            }
            Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
            state = FileState.FINISHED;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                // JSONObject.put removes the key when the value is null, so null fields are left
                // out, and fromJson reads a missing key back as null.
                tracks.put(new JSONObject()
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("path", item.path)
                        .put("trackType", item.trackType));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("description", playlist.description)
                    .put("artwork", playlist.artwork)
                    .put("author", playlist.author)
                    .put("genre", playlist.genre)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // optString with a null fallback keeps absent fields null rather than turning them
            // into empty strings.
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null));
            playlist.description = json.optString("description", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.author = json.optString("author", null);
            playlist.genre = json.optString("genre", null);
            // getJSONArray throws when "tracks" is missing or is not an array, which fails the
            // whole load.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject item = tracks.getJSONObject(i);
                // AudioItem takes its arguments in the order title, description, path, trackType,
                // the same four keys toJson writes.
                playlist.tracks.add(new AudioItem(item.optString("title", null),
                        item.optString("description", null), item.optString("path", null),
                        item.optString("trackType", null)));
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist with the given id, name and properties from four parallel arrays, one
     * track per entry.
     */
    public static class PlaylistExpander {
        public String description;
        public String artwork;
        public String author;
        public String genre;
        private final String id;
        private final String name;
        /**
         * Collects tracks across addTracks calls; each build() copies them into a new Playlist.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile, so the state checks and cancel() work across threads without locking.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Stops at the next track once cancel() is called. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            started = true;
            // The loop runs to files.length, so titles, descriptions and trackTypes must be at
            // least as long as files. A cancel stops before the next track and keeps the tracks
            // already added.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            // Returns this so build() can be chained.
            return this;
        }

        /**
         * The cancelled flag is not checked, so a cancelled expander still builds a playlist from
         * the tracks added so far.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.genre = genre;
            playlist.tracks.addAll(tracks);
            // After this, isRunning is false.
            finished = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isPending() {
            // A cancel before addTracks moves the expander out of pending straight away.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
