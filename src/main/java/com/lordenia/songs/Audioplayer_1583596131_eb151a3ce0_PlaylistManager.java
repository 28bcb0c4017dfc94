/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks from string-array resources, and saving it back to a file.
 * onHandleIntent picks the job from the intent action, and the static currentPlaylist carries the
 * result of one job into the next. Each step of progress goes through setStatus, which keeps an
 * in-memory copy and also commits it to private SharedPreferences, where the static getStatus
 * helpers read it. Results and failures go out as local broadcasts. CANCEL is handled in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks after
 * loading or building.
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

public class Audioplayer_1583596131_eb151a3ce0_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single service instance. Successful LOAD and EXPAND jobs replace
     * it, setCurrentPlaylist can set it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it for their STATUS extra, so the failure status must be set before they run.
     */
    private volatile PlaylistStatus status;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy mark these objects cancelled from the main
     * thread while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1583596131_eb151a3ce0_PlaylistManager()
    {
        super("Audioplayer_1583596131_eb151a3ce0_PlaylistManager");
        // Only the field is set here; the stored preference keeps its old value until the first
        // setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Puts a maximum age of 0, which turns off the staleness check in loadPlaylist; a LOAD intent
     * without this extra gets 86400000 ms instead.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.lordenia.songs.Audioplayer_1583596131_eb151a3ce0.PlaylistManager.action.LOAD", null, context, Audioplayer_1583596131_eb151a3ce0_PlaylistManager.class);
        intent.putExtra("com.lordenia.songs.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.lordenia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable or cancelled. If the loader
     * reports it was cancelled, the status is left as it was; a failed load is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Stored in the field before load runs so a CANCEL arriving mid-load can reach it.
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null)
        {
            PlaylistStatus failureStatus;
            try
            {
                // Captured before loading, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if(playlistLoader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if(!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    // Example with maxAgeMillis 86400000 and now 100000000: a timestamp of
                    // 10000000 gives age 90000000, which is too old, so the result is STALE; a
                    // timestamp of 200000000 gives a negative age, which is also STALE.
                    long age = now - playlistLoader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch(FileNotFoundException notFound)
            {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                failureStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * Reads the stored preference, not the field, so callers can query it with any ContextWrapper
     * while no job is running. The result is UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.lordenia.songs.Audioplayer_1583596131_eb151a3ce0.PlaylistManager", Context.MODE_PRIVATE);
        return sharedpreferences != null && sharedpreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : playliststatus;
    }

    /**
     * Matches the start of the action and broadcast strings used in this class.
     */
    public static String getActionPrefix()
    {
        return "com.lordenia.songs.Audioplayer_1583596131_eb151a3ce0.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null file name or an empty file name skips the save and ends in
     * ERROR_SAVING with an error broadcast. An IOException falls through to the same ending. Only
     * a successful save returns early, after SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving; onDestroy leaves it alone while the status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null)
                return;
            try
            {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and the stored copy together, so the STATUS extra in broadcasts and
     * getStatus agree.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        putStatus("STATUS", playliststatus);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.lordenia.songs.Audioplayer_1583596131_eb151a3ce0.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lordenia.songs.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus playliststatus)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("com.lordenia.songs.Audioplayer_1583596131_eb151a3ce0.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString(key, playliststatus.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The file name and playlist id extras are added only when non-null; EXPAND failures pass only
     * the id.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.lordenia.songs.Audioplayer_1583596131_eb151a3ce0.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lordenia.songs.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.lordenia.songs.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.lordenia.songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts depend on this manager; onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Marks an unfinished loader cancelled on teardown unless a save is in progress. The
        // expander is cancelled whenever it is still pending or running.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.lordenia.songs.Audioplayer_1583596131_eb151a3ce0.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.lordenia.songs.PlaylistManager.extra.FILENAME");
            // Without the extra, playlists older than 86400000 ms are rejected as STALE.
            long maxAge = intent.getLongExtra("com.lordenia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A missing or empty name fails before any loader is created.
            if(fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist loaded = loadPlaylist(fileName, maxAge);
            // Cancellation takes priority over the result: even a playlist that loaded is dropped,
            // and CANCELLED_LOADING is broadcast. The expander field is not cleared between jobs,
            // so an earlier cancelled expansion on this instance also lands here.
            if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if(loaded != null)
            {
                if(loaded != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.lordenia.songs.Audioplayer_1583596131_eb151a3ce0.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist changes only on a successful, uncancelled load.
                    currentPlaylist = loaded;
                    loadedIntent.putExtra("com.lordenia.songs.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.lordenia.songs.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else
            {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.lordenia.songs.Audioplayer_1583596131_eb151a3ce0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING from
                // loadPlaylist.
                notLoadedIntent.putExtra("com.lordenia.songs.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.lordenia.songs.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
            return;
        }
        if("com.lordenia.songs.Audioplayer_1583596131_eb151a3ce0.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if(playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            Playlist expanded = null;
            // Each resource id defaults to 0 when the extra is absent; the four arrays are passed
            // together to addTracks.
            int filesResId = intent.getIntExtra("com.lordenia.songs.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.lordenia.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.lordenia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.lordenia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveFileName = intent.getStringExtra("com.lordenia.songs.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // Only an empty name turns saving off. A missing name (null) still reads the flag, and
            // savePlaylist then ends in ERROR_SAVING.
            if(!"".equals(saveFileName))
                saveAfterExpanding = intent.getBooleanExtra("com.lordenia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else
            if(playlist != null)
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    // Stored in the field before the arrays are read so CANCEL can reach the
                    // build.
                    playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if(playlistBuilder != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        // The new playlist keeps the current one's id, name and metadata; only its
                        // tracks come from the resource arrays.
                        playlistBuilder.description = playlist.description;
                        playlistBuilder.genre = playlist.genre;
                        playlistBuilder.artwork = playlist.artwork;
                        playlistBuilder.author = playlist.author;
                        expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after build returns, so a cancel during building discards the result.
            if(playlistBuilder != null && playlistBuilder.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(expanded != null)
            {
                // Order: EXPANDED, then AudioService, then currentPlaylist and the broadcast, then
                // the optional save, which moves the status on to SAVING and then SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist. currentPlaylist is replaced only
                // below.
                AudioService.onPlaylistExpanded(expanded);
                if(expanded != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.lordenia.songs.Audioplayer_1583596131_eb151a3ce0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.lordenia.songs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if(saveAfterExpanding)
                    savePlaylist(expanded, saveFileName);
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if("com.lordenia.songs.Audioplayer_1583596131_eb151a3ce0.PlaylistManager.action.SAVE".equals(action))
        {
            // Set here as well because savePlaylist sets SAVING only when its arguments are valid.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.lordenia.songs.PlaylistManager.extra.FILENAME"));
            return;
        }
        // Cancel requests are handled in onStartCommand
        "com.lordenia.songs.Audioplayer_1583596131_eb151a3ce0.PlaylistManager.action.CANCEL".equals(action);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier job. The intent is still passed to
        // super, so it also reaches onHandleIntent, where it does nothing.
        if(intent != null && "com.lordenia.songs.Audioplayer_1583596131_eb151a3ce0.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            if(playlistBuilder != null)
                playlistBuilder.cancel();
            // Stopping the service leads to onDestroy, which repeats the cancel pass on any
            // unfinished loader or expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
