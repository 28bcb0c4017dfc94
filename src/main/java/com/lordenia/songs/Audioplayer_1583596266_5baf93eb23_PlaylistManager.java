/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. The current state is stored as an enum name in private SharedPreferences,
 * so other components can read it through the static helpers without a reference to the service.
 * LOAD reads a file through Playlist.PlaylistLoader, checks its age and publishes it into the
 * static currentPlaylist. EXPAND builds a new playlist from currentPlaylist plus four string-array
 * resources and can then save it; SAVE writes currentPlaylist to a file. CANCEL is acted on in
 * onStartCommand on the main thread, which marks the active loader or expander that the worker is
 * checking.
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

public class Audioplayer_1583596266_5baf93eb23_PlaylistManager extends IntentService {
    /**
     * Resolves to "Audioplayer_1583596266_5baf93eb23.PlaylistManager" and is the middle part of
     * both PREFS_NAME and ACTION_PREFIX.
     */
    private static final String LOGTAG = new StringBuilder(
                        "Audioplayer_1583596266_5baf93eb23").append(".")
                    .append("PlaylistManager").toString();

	/**
	 * getStatus and saveStatus both open the preferences file by this name, so the two must keep
	 * using the same constant.
	 */
	private static final String PREFS_NAME = new StringBuilder(
		        "com.lordenia.songs").append(".")
		    .append(LOGTAG).toString();

    /**
     * For example, ACTION_LOAD becomes
     * "com.lordenia.songs.Audioplayer_1583596266_5baf93eb23.PlaylistManager.action.LOAD".
     */
    private static final String ACTION_PREFIX = new StringBuilder(
		        "com.lordenia.songs").append(".")
		    .append(LOGTAG).append(".").toString();

    // extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX = new StringBuilder(
		        "com.lordenia.songs").append(".")
		    .append("PlaylistManager").append(".").toString();

    /**
     * Intent actions this service handles in onHandleIntent, or in onStartCommand for CANCEL.
     */
    public static final String ACTION_LOAD = new StringBuilder(
		        ACTION_PREFIX).append("action.")
		    .append("LOAD").toString();
    public static final String ACTION_CANCEL = new StringBuilder(
		        ACTION_PREFIX).append("action.")
		    .append("CANCEL").toString();
    public static final String ACTION_SAVE = new StringBuilder(
		        ACTION_PREFIX).append("action.")
		    .append("SAVE").toString();
    public static final String ACTION_EXPAND = new StringBuilder(
		        ACTION_PREFIX).append("action.")
		    .append("EXPAND").toString();

    /**
     * Sent only through LocalBroadcastManager, so only receivers registered with this app's local
     * manager get them.
     */
    static final String ACTION_PLAYLIST_LOADED =
        new StringBuilder(ACTION_PREFIX).append("broadcast.")
        .append("PLAYLIST_LOADED").toString();

    static final String ACTION_PLAYLIST_NOT_LOADED =
        new StringBuilder(ACTION_PREFIX).append("broadcast.")
        .append("PLAYLIST_NOT_LOADED").toString();

    static final String ACTION_ERROR = new StringBuilder(
            ACTION_PREFIX).append("broadcast.")
        .append("ERROR").toString();

    static final String ACTION_PLAYLIST_SAVED =
        new StringBuilder(ACTION_PREFIX).append("broadcast.")
        .append("PLAYLIST_SAVED").toString();

    static final String ACTION_PLAYLIST_EXPANDED =
        new StringBuilder(ACTION_PREFIX).append("broadcast.")
        .append("PLAYLIST_EXPANDED").toString();

    /**
     * For example, this resolves to "com.lordenia.songs.PlaylistManager.extra.FILENAME".
     */
    public static final String	EXTRA_FILENAME = new StringBuilder(
                    EXTRA_PREFIX).append("extra.")
		    .append("FILENAME").toString();

    public static final String EXTRA_STATUS = new StringBuilder(
    				EXTRA_PREFIX).append("extra.")
        	    .append("STATUS").toString();

    public static final String EXTRA_PLAYLIST_ID = new StringBuilder(
    				EXTRA_PREFIX).append("extra.")
	    	    .append("PLAYLIST_ID").toString();

    public static final String EXTRA_FILES_RES_ID = new StringBuilder(
					EXTRA_PREFIX).append("extra.")
			.append("FILES_RES_ID").toString();

    public static final String EXTRA_TITLES_RES_ID = new StringBuilder(
	    			EXTRA_PREFIX).append("extra.")
	    		.append("TITLES_RES_ID").toString();

    public static final String EXTRA_DESCRIPTIONS_RES_ID = new StringBuilder(
												EXTRA_PREFIX).append("extra.")
										.append("DESCRIPTIONS_RES_ID").toString();

    public static final String EXTRA_TRACK_TYPES_RES_ID = new StringBuilder(
	    			EXTRA_PREFIX).append("extra.")
	    		.append("TRACK_TYPES_RES_ID").toString();

    public static final String EXTRA_MAX_AGE_MILLISECS = new StringBuilder(EXTRA_PREFIX)
	.append("extra.").append("MAX_AGE_MILLISECS").toString();

    public static final String EXTRA_SAVE_AFTER_EXPANDING = new StringBuilder(EXTRA_PREFIX)
        .append("extra.").append("SAVE_AFTER_EXPANDING").toString();


    /**
     * Preference key for the status; getStatus parses the stored value with valueOf, so only enum
     * constant names may be written here.
     */
    public static final String STATUS_KEY = "STATUS";

	/**
	 * Assigned in onCreate; every broadcast helper dereferences it, so it must not be used before
	 * onCreate runs.
	 */
	private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single intent and a single service instance within the process.
     * LOAD and EXPAND write it, EXPAND and SAVE read it, and setCurrentPlaylist lets callers
     * replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true. For the rest of this instance's life, later LOAD and EXPAND intents
     * therefore report cancellation.
     */
    private volatile boolean cancelled;


    /**
     * The name is given to the worker thread that IntentService creates.
     */
    public Audioplayer_1583596266_5baf93eb23_PlaylistManager() {
		super("Audioplayer_1583596266_5baf93eb23_PlaylistManager");
	}

    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist. Without this
     * extra, onHandleIntent would default to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(Audioplayer_1583596266_5baf93eb23_PlaylistManager.ACTION_LOAD, null, context,
    			Audioplayer_1583596266_5baf93eb23_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	long age = 0;

    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, age);
    	return intent;
    }

    /**
     * Returns null on a missing file, an I/O error, a loader failure, cancellation or staleness,
     * and the status set tells the caller which. The clock is read before load, so time spent
     * loading is not counted in the age. AudioService is told about the playlist here, but
     * currentPlaylist is only switched later by onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if(storage != null) {
			try {
				final long currentTimeMilliSecs = System.currentTimeMillis();
				storage.load(this, filename);
				if(storage.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

				if(!(storage.isCancelled() || storage.isFailed())) {
					long age = currentTimeMilliSecs - storage.timestamp;

					// With a max age of 86400000 ms and a file stamped 90000000 ms ago, age
					// exceeds the limit and the result is STALE with a null playlist. A timestamp
					// in the future gives a negative age, which is also treated as stale.
					if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583596266_5baf93eb23_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING plus an error broadcast. An IOException also falls through to that same ending.
     * Only a completed save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if(storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			broadcastSaved(filename);
    			return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	/**
	 * Keeps the in-memory copy, used for broadcast extras, and the persisted copy, used by the
	 * static readers, in step. Every status change should go through here.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

    /**
     * commit writes synchronously on the calling thread, so the value is on disk before the next
     * step broadcasts.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which kind of failure happened. For
     * that reason, callers set the status before calling this. The filename and id extras are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1583596266_5baf93eb23_PlaylistManager.currentPlaylist;
    }

    /**
     * These read the persisted status, not the instance field, so they reflect the last value
     * written by any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

    static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
	public void onCreate() {
    	super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
        // A loader that is still pending or running is marked cancelled unless a save is in
        // progress, so a write is left to finish. A running expander is cancelled in any case.
        if(status != PlaylistStatus.SAVING && storage != null
                && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }

        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
	}

    /**
     * IntentService calls this on its single worker thread, one queued intent at a time, so a
     * LOAD, an EXPAND and a SAVE never overlap with each other.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
	        return;
	    }

        final String action = intent.getAction();

        if (Audioplayer_1583596266_5baf93eb23_PlaylistManager.ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Defaults to 86400000 ms (one day) when the intent lacks the extra.
        	long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        	if(filename == null || "".equals(filename)) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(filename, null);
	    		return;
        	}

            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

        	// Cancellation takes precedence even if the load succeeded, and the loaded playlist is
        	// then dropped. An expander left cancelled by an earlier EXPAND in this instance also
        	// counts here.
        	if(cancelled || (storage != null && storage.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(filename, null);
	    		return;
	    	}

        	// The status extra tells receivers why nothing was loaded, for example NOT_FOUND,
        	// STALE or ERROR_LOADING.
        	if(playlist == null) {
	    		Intent bcIntent = new Intent();
	        	bcIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		bcIntent.putExtra(EXTRA_STATUS, this.status.name());
	    		bcIntent.putExtra(EXTRA_FILENAME, filename);
	    		broadcastManager.sendBroadcast(bcIntent);
	        	return;
	        }

	    	if(playlist != null) {
		    	Intent bcIntent = new Intent();
	        	bcIntent.setAction(ACTION_PLAYLIST_LOADED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	// Assigned before the broadcast is sent, so receivers calling getCurrentPlaylist
            	// already see the new playlist.
            	Audioplayer_1583596266_5baf93eb23_PlaylistManager.currentPlaylist = playlist;
                bcIntent.putExtra(EXTRA_FILENAME, filename);
                bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    	broadcastManager.sendBroadcast(bcIntent);
	    	}
        	return;
        } else if (Audioplayer_1583596266_5baf93eb23_PlaylistManager.ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            String playlistId = null;
            Playlist oldPlaylist = Audioplayer_1583596266_5baf93eb23_PlaylistManager.currentPlaylist;

            if(oldPlaylist != null) {
                playlistId = oldPlaylist.id;
                Playlist playlist = null;
                // Missing extras default to 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist. Callers therefore
                // need to supply all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off here. A null filename passes through, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename)?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if(oldPlaylist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                    	// The expander is seeded with the old id and name, and the metadata below
                    	// is copied over, so the expanded playlist keeps the old playlist's
                    	// identity.
                    	expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                    	if(expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.artwork = oldPlaylist.artwork;
                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.genre = oldPlaylist.genre;

                            playlist = expander.
                            		addTracks(files, titles, descriptions, trackTypes).
                            		build();
                    	}
                    }
                }

            	// Checked after the build, because onStartCommand can call cancel on the main
            	// thread while addTracks and build are running.
            	if(expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
            	}

                if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist here, before currentPlaylist is
                    // switched to it.
                    AudioService.onPlaylistExpanded(playlist);

                    if(playlist != null) {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current before the broadcast, matching the
                        // order used for LOAD.
                        currentPlaylist = playlist;
                        bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcIntent);
                    }

                    // Saving runs after the expanded broadcast. savePlaylist then overwrites the
                    // persisted status with SAVING and then either SAVED or ERROR_SAVING, so
                    // EXPANDED does not remain the stored status.
                    if(saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            return;
        } else if (Audioplayer_1583596266_5baf93eb23_PlaylistManager.ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = Audioplayer_1583596266_5baf93eb23_PlaylistManager.currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        } else if(Audioplayer_1583596266_5baf93eb23_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();

            if(Audioplayer_1583596266_5baf93eb23_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(storage != null) {
                    storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
