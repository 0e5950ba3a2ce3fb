/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file if it is recent enough, EXPAND fills the current playlist's tracks from
 * string-array resources, and SAVE writes the current playlist to a file. CANCEL is caught in
 * onStartCommand on the main thread, so it can flag the running loader or expander before it is
 * queued. The result lives in the static currentPlaylist, so EXPAND and SAVE depend on an earlier
 * LOAD or setCurrentPlaylist. Each step records a PlaylistStatus in shared preferences, which
 * getStatus reads back, and announces its outcome by broadcast.
 */
package com.albelia.ringtonesminionoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio325359_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance and can be read through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status. setStatus also persists it, and broadcastError and the
	 * NOT_LOADED broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	private volatile boolean cancelled;

	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when loading returns no playlist without being cancelled. EXTRA_STATUS says why, for
	 * example STALE or NOT_FOUND.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_STATUS, plus the filename or playlist id when the failing step knows it.
	 */
	public static final String BROADCAST_ERROR = "com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.broadcast.ERROR";

	// Broadcast extras
	public static final String EXTRA_FILENAME = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.STATUS";

	// Intent actions
	private static final String ACTION_LOAD_PLAYLIST = "com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = "com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.action.CANCEL";

	// Intent extras
	private static final String EXTRA_FILES_RES_ID = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Constants
	private static final String PREFS_NAME = "com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager";
	/**
	 * Used when a LOAD intent carries no max age.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	public Audio325359_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio325359_PlaylistManager");
	}

	//Handle cancel requests straight away instead of queuing them behind the running work
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs before the intent is queued, so a cancel reaches the job already running instead of
		// waiting behind it.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				cancelled = true; // Cancel flag will be checked by long-running methods

				// Either may still be null if no job has created one. The loader is signalled
				// through its cancelReason field and the expander through cancel().
				if (loader != null) 
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;  
				if (expander != null) 
					expander.cancel(); 

				//Exit service
				stopSelf(); //This causes the onDestroy() method to be called
			}
		}

		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);

	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) //If a file is being written then finish writing it
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))  
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED; 
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))  
			expander.cancel(); 

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_MAX_AGE_MILLISECS);
				// An empty or missing name fails at once with ERROR_LOADING, before any file is
				// touched.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after the load returns, so a playlist read before the cancel is thrown
				// away and currentPlaylist is left unchanged.
				if (cancelled || (loader != null && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				//broadcast
				if (playlist != null)
				{
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success, so a failed load keeps the previous playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				}           
				else {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left, for example STALE for an
					// out-of-date file, or LOADING if the loader failed without throwing.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
					return;
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once, so every later step of this job works on the same playlist.
				Playlist unexpandedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				String filename = null;
				if (unexpandedPlaylist != null)
				{
					playlistId = unexpandedPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Both the flag and a non-empty name are needed. A null name passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// Only on this path is playlistId still null, so the error broadcast carries
				// neither a filename nor an id.
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else
				{
					Resources res = getResources();
					if (res != null)
					{
						// A new expander is made per job and kept in the field so onStartCommand
						// and onDestroy can cancel it. The header fields copied below carry over
						// from the unexpanded playlist.
						expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,unexpandedPlaylist.title);
						if (expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.description = unexpandedPlaylist.description;
							expander.version = unexpandedPlaylist.version;
							expander.author = unexpandedPlaylist.author;
							expander.image = unexpandedPlaylist.image;
							// The four arrays are passed side by side, one entry per track.
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// expander.cancel() from onStartCommand can land during expand or build. When
				// it does, the result is reported as cancelled, not expanded.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
				} 
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// From here a later SAVE writes the expanded playlist.
					currentPlaylist = expandedPlaylist; 
					i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					sendBroadcast(i);
				}

				if (saveAfterExpanding) {
					// Runs in the same worker job, so no other queued intent can change
					// currentPlaylist between the expand and the save.
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Intents run in order, so a SAVE queued after a LOAD or EXPAND saves that job's
				// result.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}  
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Persist the status so that other components can check it
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());                
				editor.commit();
			}
		}
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without a live
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);                        
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);                        
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN until the first setStatus has stored a value.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			} 
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reports the current status field, so callers set the failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}  

	@SuppressWarnings("unused")
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;        
		// Replaces any earlier loader so that a cancel reaches the one now in use.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before open, so the age is measured from when the load started.
				final long currentTime = System.currentTimeMillis();

				loader.open(this, filename);
				// If open was cancelled or failed, nothing is read and null is returned with the
				// status left as it was.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: maxAge is one day (86,400,000 ms) and the file changed 90,000,000
					// ms ago, so loadAge exceeds maxAge and the status becomes STALE. A negative
					// age, meaning a modification time in the future, is also treated as stale.
					long loadAge = currentTime - loader.lastModified;

					if (maxAgeMillisecs > 0 && (loadAge < 0 || loadAge > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					else
					{    	        
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty name skips straight to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field, so onDestroy sees isSaving and lets the write finish.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
				return;
			} catch (IOException e) {
				// An IOException falls through to the shared error path below.
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}    
}
