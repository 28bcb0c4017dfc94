/*
 * Runs playlist loading, expanding and saving as queued background jobs on an Android
 * IntentService, and reports each outcome through local broadcasts. onHandleIntent dispatches on
 * the intent action. A load reads a file through Playlist.PlaylistLoader, an expand builds a
 * larger playlist from the current one plus string-array resources through
 * Playlist.PlaylistExpander, and a save writes the current or just-expanded playlist to a file.
 * Every state change goes through setStatus, which keeps the status in a field and in shared
 * preferences so other components can query it with the static is* helpers. Cancellation arrives
 * on the main thread through onStartCommand and reaches the worker through volatile fields.
 */
package com.lordenia.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583596291_dce00bd596_PlaylistManager extends IntentService {

    /**
     * Doubles as the shared-preferences file name for the status and as the start of every action
     * and broadcast name.
     */
    private static final String PREFIX = "com.lordenia.songs.Audioplayer_1583596291_dce00bd596.PlaylistManager";
    private static final String LOAD_ACTION = PREFIX + ".action.LOAD";
    private static final String EXPAND_ACTION = PREFIX + ".action.EXPAND";
    private static final String SAVE_ACTION = PREFIX + ".action.SAVE";
    private static final String CANCEL_ACTION = PREFIX + ".action.CANCEL";
    /**
     * Extra keys use their own fixed prefix, distinct from PREFIX, so senders and receivers must
     * use these exact strings.
     */
    private static final String FILENAME_EXTRA = "com.lordenia.songs.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.lordenia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = "com.lordenia.songs.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.lordenia.songs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.lordenia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.lordenia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.lordenia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name at the time of a not-loaded or error broadcast, so receivers
     * can tell STALE from NOT_FOUND, for example.
     */
    private static final String STATUS_EXTRA = "com.lordenia.songs.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.lordenia.songs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_LOADED_BROADCAST = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = PREFIX + ".broadcast.ERROR";
    /**
     * Key of the single status entry in the PREFIX preferences file.
     */
    private static final String STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance. setCurrentPlaylist and each loaded or
     * expanded broadcast set it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile; once true it stays true for this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader or saver in progress, kept so onStartCommand and onDestroy can mark it cancelled
     * from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander of the running EXPAND job, held so it can be cancelled the same way.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set in onCreate; every broadcast method dereferences it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed up names the IntentService worker thread.
     */
    public Audioplayer_1583596291_dce00bd596_PlaylistManager() {
        super("Audioplayer_1583596291_dce00bd596_PlaylistManager");
    }

    /**
     * Sets a maximum age of 0, which turns off the age check in loadPlaylist, so any readable file
     * is accepted however old.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1583596291_dce00bd596_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filePath);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled or fails, or on a stale, missing or unreadable file.
     * A cancelled read leaves the status unchanged; a failed one is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlistLoader;
        // Stored in the field before reading so a CANCEL arriving mid-read can set its state.
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile == null) {
            return null;
        }
        playlistLoader = null;
        try {
            // The clock is read before the load, so the age is measured from when loading began.
            long currentTimeMillis = System.currentTimeMillis();
            this.playlistFile.load(this, fileName);
            // Only failure sets a status here; a cancelled read returns null with status still
            // LOADING, for onHandleIntent to replace.
            if (this.playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
                return null;
            }
            // Example: with maxAgeMillis 86400000 and a file stamped 172800000 ms before the read,
            // the age of 172800000 exceeds the limit, giving STALE and null.
            long age = currentTimeMillis - this.playlistFile.timestamp;
            // A positive maximum age rejects files that are too old or dated in the future
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlistLoader = this.playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist here, before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlistLoader);
            return playlistLoader;
        } catch (FileNotFoundException e) {
            // A missing file is not logged and gives NOT_FOUND; any other IO error is logged and
            // gives ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlistLoader;
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlistLoader;
        }
    }

    /**
     * Static so any component can read the last status the service stored; it returns UNKNOWN when
     * nothing has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains(STATUS)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Every action and broadcast name starts with this string, so a receiver can match names
     * against it.
     */
    public static String getActionPrefix() {
        return PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name fails before SAVING is set and sends an error
        // without a playlist id.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING is set here as well because the expand path calls this method directly, without
        // passing through SAVE_ACTION.
        setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistLoader(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            // A write error is logged and reported as ERROR_SAVING; success sends PLAYLIST_SAVED
            // with the file name.
            this.playlistFile.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Single entry point for status changes: the field feeds broadcast extras, and the stored
     * preference feeds readStatus in other components.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus(STATUS, playlistStatus);
    }

    /**
     * Also replaces the shared current playlist, so a later EXPAND or SAVE works on this one; a
     * null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_BROADCAST);
            intent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            intent.putExtra(FILENAME_EXTRA, fileName);
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Like the loaded broadcast but without a file name; it makes the expanded playlist current
     * before any save runs.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            intent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sent for stale, missing or unreadable files; the status extra tells which.
     */
    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(STATUS_EXTRA, this.status.name());
        intent.putExtra(FILENAME_EXTRA, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(FILENAME_EXTRA, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously; every caller runs on the worker thread, and the value is stored
     * before the following broadcast is sent.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Shared by every failure and cancellation. File name and playlist id are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(STATUS_EXTRA, this.status.name());
        if (fileName != null) {
            intent.putExtra(FILENAME_EXTRA, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still pending or running is marked cancelled, but a save in progress is left to
        // finish.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistFile == null || !(this.playlistFile.isPending() || this.playlistFile.isRunning()))) {
            this.playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        // A pending or running expansion is cancelled.
        if (!(this.playlistExpander == null || !(this.playlistExpander.isRunning() || this.playlistExpander.isPending()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while an
        // earlier job is still running rather than waiting its turn.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still handed to super and queued, and later reaches onHandleIntent,
        // which takes no further step for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(FILENAME_EXTRA);
                // Without the extra, the age limit defaults to 86400000 ms, that is 24 hours;
                // createLoadIntent always sets 0 instead.
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation takes precedence over a result: even a loaded playlist is then
                // reported as CANCELLED_LOADING through the error broadcast.
                if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(fileName, playlist);
                } else {
                    broadcastPlaylistNotLoaded(fileName);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The id is captured before expanding so later error broadcasts can name the
                    // source playlist.
                    String playlistId = currentPlaylist.id;
                    // The four extras are resource ids of string arrays passed together to
                    // addTracks; a missing extra yields 0.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String saveFileName = intent.getStringExtra(FILENAME_EXTRA);
                    // Saving needs both the flag and a file name that is not empty.
                    boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    Playlist expandedPlaylist;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (currentPlaylist == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // The expander takes id and name from the current playlist; author,
                            // artwork, description and genre are copied onto it below.
                            this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.playlistExpander;
                                expander.author = currentPlaylist.author;
                                expander.artwork = currentPlaylist.artwork;
                                expander.description = currentPlaylist.description;
                                expander.genre = currentPlaylist.genre;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        }
                    }
                    // A cancel during expansion wins over a built playlist, which is then dropped.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist. The broadcast below carries
                        // it too and makes it current before any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // The expanded playlist is passed straight to the save rather than read
                        // back from the shared field.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached only when there is no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current, from the last load, expand or
                // setCurrentPlaylist call.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else {
                CANCEL_ACTION.equals(action);
            }
        }
    }
}
