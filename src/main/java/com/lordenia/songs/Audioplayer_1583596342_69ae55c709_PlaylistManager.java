/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through a
 * Playlist.PlaylistLoader and, if it is fresh enough, keeps it in the static loadedPlaylist. An
 * expand needs that stored playlist first, from a load or setLoadedPlaylist; it builds a new
 * playlist from it plus four resource string arrays and may then save it. Every status change is
 * also written to shared preferences, so the static helpers can query progress from any
 * ContextWrapper. Cancel intents are handled in onStartCommand on the main thread and reach the
 * worker through volatile fields.
 */
package com.lordenia.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583596342_69ae55c709_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.lordenia.songs.Audioplayer_1583596342_69ae55c709.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lordenia.songs.Audioplayer_1583596342_69ae55c709.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lordenia.songs.Audioplayer_1583596342_69ae55c709.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lordenia.songs.Audioplayer_1583596342_69ae55c709.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.lordenia.songs.Audioplayer_1583596342_69ae55c709.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lordenia.songs.Audioplayer_1583596342_69ae55c709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lordenia.songs.Audioplayer_1583596342_69ae55c709.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lordenia.songs.Audioplayer_1583596342_69ae55c709.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.lordenia.songs.Audioplayer_1583596342_69ae55c709.PlaylistManager.broadcast.ERROR";
    /**
     * Extras use a shorter prefix than the action and broadcast strings, so getPrefix does not
     * match them.
     */
    private static final String EXTRA_FILENAME = "com.lordenia.songs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lordenia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.lordenia.songs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lordenia.songs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lordenia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lordenia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lordenia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.lordenia.songs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lordenia.songs.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Key under which the status enum's name is stored in the PREFS_NAME preferences.
     */
    private static final String STATUS = "STATUS";
    private static final String PREFS_NAME = "com.lordenia.songs.Audioplayer_1583596342_69ae55c709.PlaylistManager";
    /**
     * Used only when a load intent carries no EXTRA_MAX_AGE_MILLISECS. createLoadIntent always
     * sets 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Static, so it outlives a single service instance and is shared by load, expand, save and the
     * static getters. It is replaced by a successful load, a successful expand or
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * the worker thread uses them. Each load, save or expand installs a new object.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status. broadcastError and the not-loaded broadcast send its name
     * as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent, and it stays set for the life of this instance, so later
     * intents handled by it report cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an IntentService.
     */
    public Audioplayer_1583596342_69ae55c709_PlaylistManager() {
        super("Audioplayer_1583596342_69ae55c709_PlaylistManager");
    }

    /**
     * Reads the last status of the playlist manager stored in the shared preferences.
     *
     * @return The stored status, or UNKNOWN if none was stored
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is also the result when preferences exist but hold no STATUS key yet.
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            // valueOf needs an exact enum name; saveStatus writes value.name(), so the stored
            // string round-trips.
            retval = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return retval;
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent retval = new Intent(ACTION_LOAD,
                null, context, Audioplayer_1583596342_69ae55c709_PlaylistManager.class);
        retval.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness test, so any readable file is
        // accepted whatever its timestamp.
        retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return retval;
    }

    public static String getPrefix() {
        // Matches the action and broadcast constants, not the extras.
        return "com.lordenia.songs.Audioplayer_1583596342_69ae55c709.PlaylistManager.";
    }

    /**
     * Lets a caller install a playlist that a later expand or save will use without running a load
     * first.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audioplayer_1583596342_69ae55c709_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last status written, even by an
     * instance that has since been destroyed.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts from this service go only to receivers in the same app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, loader is the one wrapping the playlist being written, so it is left
        // alone. Otherwise a pending or running load is marked cancelled by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            // Cancel the loading.
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so helpers such as
                // isLoadingOrExpanding report it at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel can arrive while load runs. The flag and both worker objects are
                    // checked only after loadPlaylist returns, and any of them discards the
                    // result.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The status in the extra is STALE, NOT_FOUND or ERROR_LOADING.
                        if (playlist == null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // status here is whatever loadPlaylist last set.
                            loadIntent.putExtra(EXTRA_STATUS, status.name());
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(loadIntent);
                        } else {
                            if (playlist != null) {
                                Intent loadIntent = new Intent();
                                loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast, so a receiver
                                // calling getLoadedPlaylist sees the new playlist.
                                loadedPlaylist = playlist;
                                loadIntent.putExtra(EXTRA_FILENAME, filename);
                                loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a later change to the static field does not change which
                // playlist is expanded.
                final Playlist masterPlaylist = loadedPlaylist;
                if (masterPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String masterPlaylistId = masterPlaylist.id;
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist playlist;
                    // A cancel seen before building ends the intent here with CANCELLED_EXPANDING
                    // and skips the rest.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterPlaylist.id);
                        playlist = null;
                        return;
                    } else {
                        if (masterPlaylist == null) {
                            playlist = null;
                        } else {
                            Resources resources = this.getResources();
                            if (resources == null) {
                                playlist = null;
                            } else {
                                // Stored in the field before addTracks runs, so onStartCommand or
                                // onDestroy can cancel it mid-build.
                                expander = new Playlist.PlaylistExpander(masterPlaylist.id, masterPlaylist.name);
                                if (expander == null) {
                                    playlist = null;
                                } else {
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypes = resources.getStringArray(trackTypesId);
                                    // Metadata comes from the master playlist; the tracks come
                                    // only from the four arrays.
                                    expander.description = masterPlaylist.description;
                                    expander.artwork = masterPlaylist.artwork;
                                    expander.author = masterPlaylist.author;
                                    expander.genre = masterPlaylist.genre;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation during addTracks or build is detected only here. A playlist
                    // built after a cancel is then discarded and CANCELLED_EXPANDING is reported.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, masterPlaylistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, not the master one, and
                            // it is told before the broadcast goes out.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent expandIntent = new Intent();
                                expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the master, so a later save or
                                // expand works on it.
                                loadedPlaylist = playlist;
                                expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(expandIntent);
                            }
                            if (saveAfterExpanding) {
                                // Saves the expanded playlist. Its SAVED or ERROR_SAVING status
                                // overwrites EXPANDED.
                                savePlaylist(playlist, saveFilename);
                            }

                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever loadedPlaylist holds: the last loaded or expanded playlist, or
                // one installed by setLoadedPlaylist.
                final Playlist masterPlaylist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(masterPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation intents are directly managed by onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist retval = null;
        // Kept in the field so a cancel can reach the loader while load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
            try {
                // now is taken before reading, so the age is measured from when the load began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed()) {
                    // No playlist is read; the caller handles this case
                } else {
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // age exceeds the limit, giving STALE and a null result. A negative age,
                    // meaning a timestamp after now, is also STALE.
                    long age = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        newStatus = PlaylistStatus.STALE;
                        setStatus(newStatus);
                    } else {
                        retval = loader.getPlaylist(this);
                        newStatus = PlaylistStatus.FRESH;
                        setStatus(newStatus);
                        // AudioService is told about the fresh playlist before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(retval);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }

        return retval;
    }

    private void savePlaylist(Playlist masterPlaylist, String filename) {
        if (masterPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist to write. onDestroy leaves
            // it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(masterPlaylist);
            if (loader == null) {
                return;
            }
            boolean success = false;
            try {
                // success becomes true only if save returns without an IOException.
                loader.save(this, filename);
                success = true;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }

            if (success) {
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates both copies: the field feeds broadcast extras, and the preference feeds the static
     * status queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Broadcast the fact that the playlist has been saved.
     *
     * @param filename Name of the file that was saved.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the worker goes on
                // and readStatus sees it right away.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS always carries the current status. Filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null until a load or expand succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        // Cancel is handled here, on the main thread, because queued intents run only after the
        // current job finishes, which would be too late.
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels any loader or expander still
            // pending or running.
            stopSelf();
        }
        // The cancel intent is still queued as usual; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);

    }
}
