/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Each step records a PlaylistStatus both in the volatile
 * status field and in SharedPreferences under "STATUS", so any component can query progress
 * through readStatus and the isXxx helpers, even when the service is not running. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which later expand requests use as
 * their source and save requests write out. Cancel requests are handled in onStartCommand on the
 * main thread, which flags the loader or expander that the worker thread is using, and the worker
 * checks those flags once each step returns.
 */
package com.albelia.ringtonesminionoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio325343_PlaylistManager extends IntentService {
    /**
     * Written only by persistStatus on the worker thread and read by onDestroy on the main thread,
     * hence volatile; broadcastError sends its current name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static final String ACTION_LOAD = "com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.PLAYLIST_ID";

    public static final String PREFS_NAME = "com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used when a load intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;

    /**
     * Static so the playlist outlives this service instance, which an IntentService stops once its
     * queue is empty; expand and save read it, and successful load and expand replace it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Replaced on each load or save and read from the main thread by onStartCommand and onDestroy
     * to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set by a cancel intent and never reset, so every later request handled by this instance sees
     * it; a new instance starts with false.
     */
    private volatile boolean cancelled = false;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio325343_PlaylistManager() {
        super("Audio325343_PlaylistManager");
    }

    /**
     * Reads the persisted value rather than the field, so callers outside the service get the last
     * recorded state.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return (((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING)));
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((settings != null)
                && settings.contains("STATUS")) {
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
     * the job the worker thread is running; the cancel intent is still handed to super and later
     * reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // try handling cancel despite the fact onHandleIntent() would get called and try to process
        // all the intents in the queue
        if ((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * While status is SAVING the loader is left unflagged, so a save under way is not marked
     * cancelled; an active load or a pending or running expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING)
                && (playlistLoader != null)
                && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if ((playlistExpander != null)
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null unless the file opens, is not cancelled or failed, and is fresh enough.
     * Example: maxAgeMilliSecs 86,400,000 and a file modified two days ago gives age 172,800,000,
     * which is larger, so STALE is stored and nothing is read. A max age of zero or less turns the
     * check off, and a modification time in the future (negative age) counts as stale. When the
     * loader reports cancelled or failed, no status is stored here, so LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {

                // The time is taken before open(), so the time spent reading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();

                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                    long ageMilliSecs = now - playlistLoader.lastModified;

                    if ((maxAgeMilliSecs > 0)
                            && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
                        persistStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.read(this);
                        persistStatus(PlaylistStatus.FRESH);
                    }


                }

            } catch (FileNotFoundException e) {
                persistStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                persistStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Stores SAVING, writes the playlist through a loader built from it, then stores SAVED and
     * broadcasts the filename. A null playlist, a null or empty filename, or an IOException ends
     * in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null)
                && (filename != null)
                && !"".equals(filename)) {
            persistStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {

                playlistLoader.save(this, filename);

                persistStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                // Keeps the success path from reaching the error tail below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        persistStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * EXTRA_STATUS is taken from the status field, so callers persist the error status before
     * calling this.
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
        sendBroadcast(broadcastIntent);

    }

    /**
     * The field is set before the preferences, and commit() writes synchronously, so readStatus in
     * another component sees the new value once this returns.
     */
    private void persistStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The worker thread handles queued intents one at a time in arrival order, so a load, expand
     * and save sent together run in that sequence.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                persistStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day default; an explicit 0 turns off the age
                // check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Also picks up an expander cancelled during an earlier expand request handled
                    // by this instance.
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        persistStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers can fetch it through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }

                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                        // the loader failed without an exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }

                } else {
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                persistStatus(PlaylistStatus.EXPANDING);

                // The source is whatever was last loaded or expanded; without one, the request
                // ends in ERROR_EXPANDING with neither filename nor playlist id.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Missing resource ids default to 0, which is not a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException for it.
                    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this request ran stops it before any resources are
                    // read.
                    if (cancelled) {
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;

                    } else if (sourcePlaylist != null) {

                        Resources resources = getResources();

                        if (resources != null) {
                            playlist = null;
                            // The expander takes id and title at construction; the remaining
                            // metadata is copied from the source below.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesArrayId);
                                String[] titles = resources.getStringArray(titlesArrayId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.version = sourcePlaylist.version;
                                playlistExpander.image = sourcePlaylist.image;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // the expander may have been cancelled while it was running
                    if ((playlistExpander != null)
                            && playlistExpander.isCancelled()) {
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        // Stored before the broadcast; an optional save then moves the status on
                        // to SAVING and then SAVED or ERROR_SAVING, with its own broadcast.
                        persistStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        persistStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }


            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist stores SAVING again; with no current playlist it goes straight to
                // ERROR_SAVING.
                persistStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // actual work happens in onStartCommand()
            }
        }
    }
}
