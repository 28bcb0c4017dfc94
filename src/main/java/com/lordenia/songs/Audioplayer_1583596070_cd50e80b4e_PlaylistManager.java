/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix. Each
 * step records a PlaylistStatus in the volatile field and in a private SharedPreferences file, so
 * the static query methods can read progress through readStatus without the service instance.
 * Loaded or expanded playlists go into the static currentPlaylist, which EXPAND and SAVE read, so
 * a LOAD or setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand on the main
 * thread; it sets flags on the shared loader and expander that the worker checks after its steps.
 */
package com.lordenia.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583596070_cd50e80b4e_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives this service instance, since an IntentService stops itself
     * once its queue is empty.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes these fields while onDestroy and onStartCommand
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never cleared in this class, so later LOAD and EXPAND requests
     * handled by this instance that reach the cancellation checks end as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1583596070_cd50e80b4e_PlaylistManager() {
        super(Audioplayer_1583596070_cd50e80b4e_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sends the current status field, so callers set the status before calling; a null filename or
     * id is left out rather than sent as an extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lordenia.songs.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.lordenia.songs.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.lordenia.songs.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lordenia.songs.PlaylistManager.extra.FILENAME",
                filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A max age of 0 tells loadPlaylist to accept a saved playlist of any age; an intent without
     * this extra falls back to 86400000 ms, which is 24 hours.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, ctx,
                Audioplayer_1583596070_cd50e80b4e_PlaylistManager.class);
        i.putExtra("com.lordenia.songs.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.lordenia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null when loading is cancelled, fails, is stale or throws. The status set here tells
     * the caller which case applied. A failed load is ERROR_LOADING. If the loader is cancelled,
     * no status is set and LOADING stays in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // Taken before the load, so the age is measured from when the read began rather than
            // after it finished.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A failed load sets ERROR_LOADING here, and the next test then skips the freshness
            // check, leaving the result null.
            if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (!loader.isCancelled() && !loader.isFailed()) {
                // Example: with maxAgeMillis 86400000 and a timestamp 1000 ms before now, age is
                // 1000 and the playlist is accepted; a timestamp later than now gives a negative
                // age, which is rejected unless the maximum is non-positive.
                long age = now - loader.timestamp;
                // a non-positive maximum age accepts a saved playlist of any age
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent stores it in
                    // currentPlaylist and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND instead of ERROR_LOADING.
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ex) {
            ex.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        if (errorStatus != null) {
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so other components can query it; a missing key gives UNKNOWN,
     * and stored values are enum names written by saveStatusPref, so they round-trip through
     * valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                ctx.getSharedPreferences("com.lordenia.songs.Audioplayer_1583596070_cd50e80b4e.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Action and broadcast names are this prefix plus a suffix such as "action.LOAD"; extra keys
     * use their own fixed strings.
     */
    public static String getActionPrefix() {
        return "com.lordenia.songs.Audioplayer_1583596070_cd50e80b4e.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist, null filename or empty filename ends at once as ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new loader that replaces the shared field, so onDestroy sees the
     * saving loader and, while the status is SAVING, leaves it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are updated together; commit writes synchronously, so
     * readStatus on another thread sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String prefName, PlaylistStatus status) {
        SharedPreferences settings =
                getSharedPreferences("com.lordenia.songs.Audioplayer_1583596070_cd50e80b4e.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component without the service instance.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so they reach receivers in this app's
        // process only.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled unless a save is in progress, so teardown
        // does not abandon a file write; a pending or running expansion is cancelled as well.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            // LOADING is persisted before the filename is checked, so isLoadingOrExpanding reports
            // true at once.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.lordenia.songs.PlaylistManager.extra.FILENAME");
            final long maxAgeMillis = intent.getLongExtra("com.lordenia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist p = loadPlaylist(filename, maxAgeMillis);
            // Cancellation can come from the CANCEL flag or from the loader or expander being
            // cancelled, and it is reported as CANCELLED_LOADING whatever loadPlaylist returned.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (p != null) {
                if (p != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() +
                            "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only after a successful load; failures keep the
                    // previous playlist.
                    currentPlaylist = p;
                    broadcastIntent.putExtra("com.lordenia.songs.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcastIntent.putExtra("com.lordenia.songs.PlaylistManager.extra.PLAYLIST_ID",
                            p.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // A null result is reported as not loaded with the status loadPlaylist left, so
                // receivers can tell a stale file from a missing or unreadable one.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() +
                        "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here may be STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra("com.lordenia.songs.PlaylistManager.extra.STATUS",
                        status.name());
                broadcastIntent.putExtra("com.lordenia.songs.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands the playlist held from an earlier LOAD, EXPAND or setCurrentPlaylist; none
            // gives ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;

            // Four string-array resource ids; the arrays read from them are handed to addTracks in
            // this order.
            final int baseFilenamesResId = intent.getIntExtra("com.lordenia.songs.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.lordenia.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.lordenia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.lordenia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            final String filename = intent.getStringExtra("com.lordenia.songs.PlaylistManager.extra.FILENAME");
            // Saving needs the flag and a filename that is not empty; a null filename passes this
            // test, and savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding =
                    (!"".equals(filename) && intent.getBooleanExtra("com.lordenia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            Playlist playlist2 = null;
            // A CANCEL received before this point stops the expansion before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.name);
                    if (expander != null) {
                        final String[] baseFilenames =
                                res.getStringArray(baseFilenamesResId);
                        final String[] titles =
                                res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The expander constructor takes only id and name, so the remaining
                        // metadata is copied from the source playlist.
                        expander.description = playlist.description;
                        expander.artwork = playlist.artwork;
                        expander.author = playlist.author;
                        expander.genre = playlist.genre;
                        playlist2 = expander.addTracks(baseFilenames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation is checked before success, so a cancelled expansion is reported as
            // cancelled even if build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist2 != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist2);

                if (playlist2 != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() +
                            "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one, so a later SAVE writes the
                    // expanded version.
                    currentPlaylist = playlist2;
                    broadcastIntent.putExtra("com.lordenia.songs.PlaylistManager.extra.PLAYLIST_ID",
                            playlist2.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    // Runs after the expanded broadcast, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(playlist2, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            // Saves whatever currentPlaylist holds; a null playlist or filename ends as
            // ERROR_SAVING inside savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra("com.lordenia.songs.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
