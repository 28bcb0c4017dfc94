/*
 * Runs playlist jobs one at a time on a worker thread: loading a playlist file, adding tracks from
 * string-array resources to the current playlist, and saving it to a file. Each job reports its
 * outcome as a local broadcast. A successful load or expand stores the list in a static field, so
 * EXPAND and SAVE need an earlier successful LOAD or a call to setCurrentPlaylist. Each status
 * change is also written to private shared preferences, which the static readStatus and isXxx
 * helpers query even when the service is not running. A CANCEL intent is handled in onStartCommand
 * on the main thread and reaches the worker through volatile fields.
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

public class Audioplayer_1583596038_32b154d401_PlaylistManager extends IntentService {
  /**
   * Action and broadcast names use this prefix, which getActionPrefix exposes; extra keys use the
   * shorter INTENT_PREFIX instead.
   */
  private static final String BROADCAST_INTENT_PREFIX =
      "com.lordenia.songs.Audioplayer_1583596038_32b154d401.PlaylistManager.";
  private static final String INTENT_PREFIX = "com.lordenia.songs.PlaylistManager.";

  private static final String PREFS_NAME =
      "com.lordenia.songs.Audioplayer_1583596038_32b154d401.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  private static final String ACTION_LOAD =
      BROADCAST_INTENT_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND =
      BROADCAST_INTENT_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE =
      BROADCAST_INTENT_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL =
      BROADCAST_INTENT_PREFIX + "action.CANCEL";

  private static final String EXTRA_FILES_RES_ID =
      INTENT_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      INTENT_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      INTENT_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      INTENT_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_FILENAME = INTENT_PREFIX + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      INTENT_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
      INTENT_PREFIX + "extra.STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      INTENT_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID =
      INTENT_PREFIX + "extra.PLAYLIST_ID";

  private static final String BCAST_PLAYLIST_LOADED =
      BROADCAST_INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BCAST_PLAYLIST_EXPANDED =
      BROADCAST_INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BCAST_PLAYLIST_ERROR =
      BROADCAST_INTENT_PREFIX + "broadcast.ERROR";
  private static final String BCAST_PLAYLIST_SAVED =
      BROADCAST_INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";

  public static String getActionPrefix() {
    return BROADCAST_INTENT_PREFIX;
  }

  /**
   * Static, so it is shared by every service instance and outlives the service; it changes only on
   * a successful load or expand, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcastManager;

  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
   * cancel them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Only a CANCEL intent sets this, and it stays set for the rest of this service instance.
   */
  private volatile boolean cancelled;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * A max age of 0 turns off the staleness test in loadPlaylist, so a file with any timestamp is
   * accepted.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1583596038_32b154d401_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public Audioplayer_1583596038_32b154d401_PlaylistManager() {
    super("Audioplayer_1583596038_32b154d401_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // CANCEL is handled here, ahead of the queue, because onHandleIntent would see it only after
    // the running job finished; the intent is still queued by super and is then ignored.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // The loader is not cancelled while status is SAVING, so a save that is in progress is not
    // marked cancelled.
    if (status != PlaylistStatus.SAVING &&
        loader != null && (loader.isPending() || loader.isRunning())) {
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
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // When the extra is absent the limit is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          24 * 60 * 60 * 1000L);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // A cancel that arrives while loading turns even a loaded list into a CANCELLED_LOADING
      // error, and currentPlaylist keeps its old value.
      if (cancelled || (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // The loader produced no playlist (stale, not found or failed); the status name in the
      // broadcast tells receivers which case occurred.
      if (playlist == null) {
        Intent broadcast = new Intent();
        broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
        return;
      }
      if (playlist != null) {
        Intent broadcast = new Intent();
        broadcast.setAction(BCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers that call getCurrentPlaylist see the new list.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Local copy of the static field, so a concurrent setCurrentPlaylist cannot swap the list
      // mid-expansion.
      final Playlist currentList = currentPlaylist;
      boolean playlistExpanded = false;
      if (currentList == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      final String playlistId = currentList.id;
      // The ids default to 0, which getStringArray rejects with Resources.NotFoundException, so
      // callers must supply all four.
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes the empty check, for example !"".equals(null) is true, so the save
      // is attempted and savePlaylist reports ERROR_SAVING.
      boolean saveAfterExpanding = !"".equals(filename) &&
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      Playlist newList = null;
      String[] files;
      String[] titles;
      String[] descriptions;
      String[] trackTypes;

      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentList.id);
        return;
      } else if (currentList != null) {
        Resources resources = getResources();
        if (resources != null) {
          // Stored in the field so that a cancel from onStartCommand or onDestroy can interrupt
          // addTracks or build.
          expander = new Playlist.PlaylistExpander(currentList.id, currentList.name);
          if (expander != null) {
            files = resources.getStringArray(filesResId);
            titles = resources.getStringArray(titlesResId);
            descriptions = resources.getStringArray(descriptionsResId);
            trackTypes = resources.getStringArray(trackTypesResId);
            expander.author = currentList.author;
            expander.artwork = currentList.artwork;
            expander.description = currentList.description;
            expander.genre = currentList.genre;
            // The new list keeps the current id and name, and its author, artwork, description and
            // genre are copied from the current list.
            newList = expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      playlistExpanded = newList != null;
      // A cancel discards even a list that was fully built; currentPlaylist stays unchanged.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (playlistExpanded) {
        setStatus(PlaylistStatus.EXPANDED);
        // Receives the expanded list; currentPlaylist is replaced just below.
        AudioService.onPlaylistExpanded(newList);
        if (newList != null) {
          Intent broadcast = new Intent();
          broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = newList;
          broadcast.putExtra(EXTRA_PLAYLIST_ID, newList.id);
          broadcastManager.sendBroadcast(broadcast);
        }
        // The return leaves the final status at SAVED or ERROR_SAVING rather than EXPANDED.
        if (saveAfterExpanding) {
          savePlaylist(newList, filename);
          return;
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // If no playlist is current, savePlaylist receives null and reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      Playlist currentList = currentPlaylist;
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(currentList, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand.
    }
  }

  /**
   * Returns null on cancel, failure, staleness or a missing file, and sets a status for each case.
   * Example: with a max age of 86,400,000 ms, a file stamped 90,000,000 ms before now is STALE. A
   * timestamp later than now gives a negative age and is also STALE.
   */
  private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled load sets no status here; onHandleIntent turns it into CANCELLED_LOADING.
        if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        if (loader.isCancelled() || loader.isFailed()) {
          playlist = null;
        } else {
          final long playlistFileAge = now - loader.timestamp;
          if (maxAgeMillis > 0L &&
              (playlistFileAge < 0L || playlistFileAge > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores the list and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        playlist = null;
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        playlist = null;
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist newList, final String filename) {
    if (newList == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces the loader field, so onDestroy's status check covers this save as well.
    loader = new Playlist.PlaylistLoader(newList);
    if (loader != null) {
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
  }

  /**
   * The in-memory status is updated first because broadcastError and the NOT_LOADED broadcast read
   * the field; callers therefore set the status before broadcasting.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus(PREF_STATUS, newStatus);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor prefsEditor = null;
    if (prefs != null) {
      prefsEditor = prefs.edit();
    }
    if (prefsEditor != null) {
      prefsEditor.putString(key, status.name());
      // commit writes synchronously, so other components can read the new status as soon as this
      // returns.
      prefsEditor.commit();
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BCAST_PLAYLIST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers can recover the enum with PlaylistStatus.valueOf.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(
          Audioplayer_1583596038_32b154d401_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(
          Audioplayer_1583596038_32b154d401_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(
        Audioplayer_1583596038_32b154d401_PlaylistManager.EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);
    // Returns UNKNOWN when nothing has been stored yet. Stored values come only from saveStatus,
    // so they are always valid enum names for valueOf.
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Returns null until a load or expand succeeds or setCurrentPlaylist is called.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * These helpers read the stored status, not the live field, so they report the last status
   * written even after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    boolean expanding = PlaylistStatus.EXPANDING == status;
    return expanding;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    boolean loadingOrExpanding =
        PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    return loadingOrExpanding;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    boolean savingOrExpanding =
        PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    return savingOrExpanding;
  }
}
