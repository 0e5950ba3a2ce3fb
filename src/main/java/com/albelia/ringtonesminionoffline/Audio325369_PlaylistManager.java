/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * keeps the newest playlist in a static field that these requests read or replace. Each request
 * first stores an in-progress status in shared preferences, so other components can poll it
 * through readStatus and its helpers. It then ends by writing a final status and sending a
 * broadcast that carries a filename, playlist id or status extra. A CANCEL intent is handled on
 * the main thread, outside the queue, and sets flags that a running request checks after its long
 * steps.
 */
package com.albelia.ringtonesminionoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands queued intents to onHandleIntent one after another on a single worker
 * thread, while onStartCommand and onDestroy run on the main thread; the volatile fields below are
 * what those threads share.
 */
public class Audio325369_PlaylistManager extends IntentService {
  /**
   * Loader for the latest load or save; each loadPlaylist and savePlaylist call replaces it, and
   * onDestroy and the CANCEL handler set its cancel reason.
   */
  private volatile Playlist.PlaylistLoader storage;
  /**
   * Expander from the latest expand request; it stays after that request ends, so a later LOAD
   * still checks whether it was cancelled.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the last status passed to setStatus; broadcasts send its name, and onDestroy
   * reads it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent and not cleared anywhere here, so it stays set for the rest of this
   * service instance.
   */
  private volatile boolean cancelled;

  /**
   * Shared by all callers of the static accessors; a successful load or expand replaces it, and
   * expand and save read it.
   */
  private static Playlist currentPlaylist;

  public Audio325369_PlaylistManager() {
    super("Audio325369_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns UNKNOWN until setStatus has stored something; the stored name goes through valueOf,
   * which throws IllegalArgumentException for a name that matches no PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.exampleapps.ringtonesminionoffline.Audio325369.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // Unless the last status is SAVING, a loader that is still loading or saving is marked
    // CANCELLED, and an expander that is running or pending is cancelled when the service goes
    // away.
    if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
      storage.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();

      // Handled here and not in onHandleIntent, because that method runs intents one after
      // another: a cancel queued behind a long load would only be seen after the load finished.
      if ("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;

        if (storage != null) {
          storage.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }

        stopSelf();
      }
    }
    // The CANCEL intent still reaches super.onStartCommand; onHandleIntent matches none of its
    // branches for that action.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.action.LOAD".equals(action)) {
        // The in-progress status is stored before any work starts, so the static isLoadingOrExpanding,
        // isSavingOrExpanding and isExpanding checks report it during the operation.
        setStatus(PlaylistStatus.LOADING);
      } else if ("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
      } else if ("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
      }

      if ("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.action.LOAD".equals(action)) {
        String filename = intent.getStringExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the extra is missing; zero or less turns off the age check in
        // loadPlaylist.
        long maxAgeMillisecs = intent.getLongExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

        // A missing or empty filename ends the request at once with ERROR_LOADING and an error
        // broadcast that has no filename extra.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Returns what storage.read gave only in the FRESH case; in every other case it returns
        // null and leaves STALE, NOT_FOUND, ERROR_LOADING or the unchanged LOADING as the status.
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

        // Cancellation is checked after the load finishes, so a cancelled load throws away any
        // playlist it read; the expander checked here is the one left by an earlier EXPAND
        // request.
        if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (playlist != null) {
          if (playlist != null) {
            Intent playlistLoaded = new Intent();
            playlistLoaded.setAction("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist becomes the current one before the broadcast is sent.
            currentPlaylist = playlist;
            playlistLoaded.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(playlistLoaded);
          }
        } else {
          Intent playlistNotLoaded = new Intent();
          playlistNotLoaded.setAction("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries the status left by loadPlaylist, such as STALE for a file older than the
          // allowed age, so receivers can tell why nothing was loaded.
          playlistNotLoaded.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.STATUS", status.name());
          playlistNotLoaded.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(playlistNotLoaded);
        }
      } else if ("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.action.EXPAND".equals(action)) {
        Playlist playlist = null;
        // Read once, so the rest of the request works on one playlist even if setCurrentPlaylist
        // runs meanwhile.
        Playlist sourcePlaylist = currentPlaylist;

        if (sourcePlaylist != null) {
          String playlistId = sourcePlaylist.id;
          // A missing resource id extra defaults to 0, and getStringArray throws
          // Resources.NotFoundException for an id that is not an array resource.
          int fileNamesResId = intent.getIntExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME");
          // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename that is not
          // empty; a null filename passes this test, and savePlaylist then reports ERROR_SAVING.
          boolean writePlaylistAfterExpanding = !"".equals(filename) &&
              intent.getBooleanExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          } else if (sourcePlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The new expander starts from the source playlist's id and title and copies its
              // other metadata before expand and build turn the four resource arrays into the new
              // playlist.
              expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

              if (expander != null) {
                String[] fileNames = resources.getStringArray(fileNamesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                expander.description = sourcePlaylist.description;
                expander.version = sourcePlaylist.version;
                expander.author = sourcePlaylist.author;
                expander.image = sourcePlaylist.image;

                playlist = expander.
                    expand(fileNames, titles, descriptions, trackTypes).
                    build();
              }
            }
          }

          // A cancel during expansion reports CANCELLED_EXPANDING with the source id, even when
          // build returned a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            if (playlist != null) {
              Intent playlistExpanded = new Intent();
              playlistExpanded.setAction("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              playlistExpanded.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(playlistExpanded);
            }

            if (writePlaylistAfterExpanding) {
              // The save runs in this same request, so status moves from EXPANDED to SAVING and
              // then SAVED or ERROR_SAVING.
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // With no current playlist there is nothing to expand, so the error broadcast has
          // neither a filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.action.SAVE".equals(action)) {
        String filename = intent.getStringExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME");
        // Saves whatever playlist is current; a null playlist or an empty filename ends in
        // ERROR_SAVING inside savePlaylist.
        savePlaylist(currentPlaylist, filename);
      }
    }
  }

  // Playlist Storage

  private void setStatus(PlaylistStatus newStatus) {
    // commit writes synchronously, so once this returns, readStatus called from another component
    // sees the new value.
    status = newStatus;
    SharedPreferences sharedPrefs = getSharedPreferences("com.exampleapps.ringtonesminionoffline.Audio325369.PlaylistManager", Context.MODE_PRIVATE);
    if(sharedPrefs != null) {
      SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
      if (sharedPrefsEditor != null) {
        sharedPrefsEditor.putString("STATUS", newStatus.name());
        sharedPrefsEditor.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String playlistId) {
    Intent playlistError = new Intent();
    playlistError.setAction("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.broadcast.ERROR");
    playlistError.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name is always sent; the filename and playlist id are added only when they are
    // given.
    playlistError.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.STATUS", status.name());
    if(filename != null) {
      playlistError.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", filename);
    }
    if(playlistId != null) {
      playlistError.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(playlistError);
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    storage = new Playlist.PlaylistLoader();

    if (storage != null) {
      try {
        // current time, compared against the file's last modified time to get its age
        long now = System.currentTimeMillis();

        // open the file for reading
        storage.open(this, filename);

        // If opening was cancelled or failed without throwing, no status is set here, so the
        // status stays LOADING.
        if (!storage.isCancelled()) {
          if (!storage.hasFailed()) {
            // Example: with the default one-day limit of 86,400,000 ms, a file changed 25 hours
            // ago has an age of 90,000,000 ms and is STALE. A negative age, from a modified time
            // after now, is STALE too unless the check is turned off.
            long age = now - storage.lastModified;
            if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
              playlist = storage.read(this);
              setStatus(PlaylistStatus.FRESH);
            } else {
              setStatus(PlaylistStatus.STALE);
            }
          }
        }
      } catch (FileNotFoundException e) {
        // the playlist file doesn't exist
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        // Any other read error is logged and reported as ERROR_LOADING, and null is returned.
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // Without a playlist or a filename that is not empty, nothing is written and the code drops to
    // ERROR_SAVING below.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // A loader built around the playlist does the writing; keeping it in the field lets a CANCEL
      // intent set its cancel reason.
      storage = new Playlist.PlaylistLoader(playlist);
      if (storage == null) {
        return;
      }
      try {
        storage.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent playlistSaved = new Intent();
        playlistSaved.setAction("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(playlistSaved);

        // Returning here means the error status and broadcast below run only for bad arguments or
        // an IOException.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);

    broadcastError(filename, null);
  }
}
