/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. Each step records a PlaylistStatus in both a volatile
 * field and private SharedPreferences, so other components can query it through the static
 * readers. A loaded or expanded playlist is kept in the static lastPlaylist, which expand and save
 * then read, so they need an earlier successful load or expand in the same process. Cancel intents
 * are caught in onStartCommand on the main thread, which sets the cancelled flag and cancels the
 * current loader or expander. onDestroy does the same for unfinished work unless a save is under
 * way.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio325326_PlaylistManager extends IntentService {
	
	/**
	 * Written by setStatus on the worker thread and read in onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and never reset, so once true every later load
	 * or expand handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	//The most recently loaded or expanded playlist
	private static Playlist lastPlaylist;
	/**
	 * Replaced for each load or save and kept in a field so the main-thread cancel paths can reach
	 * the operation in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
    public Audio325326_PlaylistManager() {
        super("Audio325326_PlaylistManager");
    }
    
    /**
     * Returns UNKNOWN when no STATUS key is stored; otherwise the stored string must be a
     * PlaylistStatus name as written by setStatus, since valueOf throws IllegalArgumentException
     * for any other string.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null) {
    		if(prefs.contains("STATUS"))
    			status = PlaylistStatus.valueOf(
    				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
        
    /**
     * Reads the persisted value rather than the field, so it works from any component without a
     * reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = Audio325326_PlaylistManager.readStoredStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return Audio325326_PlaylistManager.readStoredStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts here because an expand can end with a save when EXTRA_SAVE_AFTER_EXPANSION
     * is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = Audio325326_PlaylistManager.readStoredStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// The store is left alone while SAVING, so a save in progress is not cancelled; a loader
    	// is cancelled by setting its cancelReason, not by a method call.
    	if(status != PlaylistStatus.SAVING && playlistStore != null)
    		if(playlistStore.isLoading() || playlistStore.isSaving())
    			playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
    	if(playlistExpander != null)
    		if(playlistExpander.isPending() || playlistExpander.isRunning())
    			playlistExpander.cancel();
    	super.onDestroy();
    }

	// 1) Load playlist from file
	private final static String
		  ACTION_LOAD ="com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.action.LOAD";
	// 2) Persist playlist to file
	private final static String
		 ACTION_SAVE = "com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.action.SAVE";
	// 3) Expand playlist from string array resources, optionally saving it afterwards
	private final static String
		ACTION_EXPAND = "com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.action.EXPAND";
	// 4) Cancel the current load/expand operation.
	//    NOTE: A cancelled expand or load operation does NOT cause the in-memory playlist to 
	//    be destroyed! It only stops the current load/expand operation.
	private final static String
		ACTION_CANCEL = "com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.action.CANCEL";
	
	/**
	 * Shared by setStatus and readStoredStatus.
	 */
	private static final String
			SHARED_PREFS_NAME = "com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager";
	
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// commit() writes synchronously, so the new value is stored before any broadcast that
    	// follows, and readStoredStatus in a receiver sees it.
    	SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }

	private final static String
		// (broadcast) Posted when playlist is loaded from file
		BROADCAST_PLAYLIST_LOADED =
			"com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.broadcast.PLAYLIST_LOADED",
	    // (broadcast) Posted when playlist is saved to file
		BROADCAST_PLAYLIST_SAVED =
			"com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.broadcast.PLAYLIST_SAVED",
		// (broadcast) Posted when playlist is expanded
		BROADCAST_PLAYLIST_EXPANDED =
			"com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		// (broadcast) Posted when no playlist could be loaded
		BROADCAST_PLAYLIST_NOT_LOADED =
			"com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		// (broadcast) Posted when something goes wrong
		BROADCAST_ERROR =
			"com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.broadcast.ERROR";
	// (broadcast extra) String - PlaylistStatus name
	public final static String
		EXTRA_STATUS = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.STATUS";
	// (broadcast extra) String
	public final static String
		EXTRA_FILENAME = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME";
	// (broadcast extra) 
	public final static String
		EXTRA_PLAYLIST_ID = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.PLAYLIST_ID";
	// (int extra) String array resource with the audio file names used for expansion.
	public final static String
		EXTRA_FILES_RES_ID = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILES_RES_ID";
	// (int extra) String array resource with the track titles used for expansion.
	public final static String
		EXTRA_TITLES_RES_ID = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.TITLES_RES_ID";
	// (boolean extra) If true this playlist will be saved to EXTRA_FILENAME after expansion is complete.
	public final static String
		EXTRA_SAVE_AFTER_EXPANSION = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without any write. Otherwise the result is SAVED plus BROADCAST_PLAYLIST_SAVED, or
	 * ERROR_SAVING plus an error broadcast when save throws an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if(playlistStore == null) return;
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent saved = new Intent();
			saved.setAction(Audio325326_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra(EXTRA_FILENAME, filename);
            this.sendBroadcast(saved);
		} catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns null on every failure and leaves a status saying why: STALE, NOT_FOUND or
	 * ERROR_LOADING. If open ends cancelled or failed without throwing, the status stays as the
	 * caller set it, LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore == null) return playlist;
		try {
			// Taken before open, so the time spent opening is not counted in the file's age.
			long now = System.currentTimeMillis();
			playlistStore.open(this, filename);
			if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
				long age = now - playlistStore.lastModified;
				// With the default one day (86,400,000 ms), a file modified 90,000,000 ms ago is
				// STALE. A modification time in the future gives a negative age and is also STALE.
				// A maxAgeMillisecs of 0 or less turns the check off.
				if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistStore.read(this);
				this.setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Sends the current status field, so callers set the status first. The filename and playlist
	 * id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio325326_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		    intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    this.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Set before the filename is checked, so readers see LOADING from the moment the
            	// request starts.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Default maximum age is one day
            	final long maxAgeMillisecs = intent.getLongExtra(
            		EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	if(filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            	// Checked after loading because a cancel can arrive on the main thread while open
            	// or read runs. An expander left cancelled by an earlier expand in this instance
            	// also marks the load as cancelled.
            	if(cancelled ||
            	  (playlistStore != null && playlistStore.isCancelled()) ||
            	  (playlistExpander != null && playlistExpander.isCancelled())) {
            	    setStatus(PlaylistStatus.CANCELLED_LOADING);
            	    broadcastError(filename, null);
            	} else if(playlist != null) {
            		if(playlist != null) {
            	        Intent posted = new Intent();
            	        posted.setAction(Audio325326_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        posted.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers that call getLastPlaylist get
                        // the new playlist.
                        Audio325326_PlaylistManager.setLastPlaylist(playlist);
                        posted.putExtra(EXTRA_FILENAME, filename);
                        this.sendBroadcast(posted);
            		}
            	} else {
            		Intent posted = new Intent();
            		posted.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    posted.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // open ended cancelled or failed without an exception.
                    posted.putExtra(EXTRA_STATUS, status.name());
                    posted.putExtra(EXTRA_FILENAME, filename);
                    this.sendBroadcast(posted);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion starts from the playlist held by the last load or expand; with none,
            	// the result is ERROR_EXPANDING.
            	final Playlist unexpanded = getLastPlaylist();
            	Playlist expanded = null;
            	String filename = null;
            	boolean save = false;
            	if(unexpanded != null) {
            		// All four resource ids must be supplied, since getStringArray throws
            		// Resources.NotFoundException for an id that does not exist, such as the
            		// default 0.
            		final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		filename = intent.getStringExtra(EXTRA_FILENAME);
            		// Only an empty filename turns saving off; a null filename lets save be true,
            		// and savePlaylist then reports ERROR_SAVING.
            		if(!"".equals(filename)) {
                		save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);
            		}
            		if(cancelled) {
            		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	        broadcastError(null, unexpanded.id);
            	        return;
            		} else if(unexpanded != null) {
            			Resources res = this.getResources();
            			if(res != null) {
            		        // The expander takes the id, title, description, author, image and
            		        // version from the unexpanded playlist; the track data comes from the
            		        // four string arrays.
            		        playlistExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
            		        if(playlistExpander != null) {
                        		final String[] filenames = res.getStringArray(filenamesResId);
                        		final String[] titles = res.getStringArray(titlesResId);
                        		final String[] descs = res.getStringArray(descsResId);
                        		final String[] trackTypes = res.getStringArray(trackTypesResId);
            		        	playlistExpander.description = unexpanded.description;
            		        	playlistExpander.author = unexpanded.author;
            		        	playlistExpander.image = unexpanded.image;
            		        	playlistExpander.version = unexpanded.version;
                                expanded = playlistExpander.expand(filenames, titles, descs, trackTypes).build();
            		        }
            			}
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	// Checked after expand because a cancel from the main thread may arrive during
            	// expansion.
            	if(playlistExpander != null && playlistExpander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	    broadcastError(null, unexpanded == null ? null : unexpanded.id);
            	} else if(expanded != null) {
            		setStatus(PlaylistStatus.EXPANDED);
	                if(expanded != null) {
	       	            Intent posted = new Intent();
	       	            posted.setAction(Audio325326_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
	                    posted.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Stored before the broadcast, so receivers, and a later ACTION_SAVE, see
	                    // the expanded playlist.
	                    Audio325326_PlaylistManager.setLastPlaylist(expanded);
	                    posted.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	                    this.sendBroadcast(posted);
	                }
            	    // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
            	    // then SAVED or ERROR_SAVING.
            	    if(save)
            		    savePlaylist(expanded, filename);
            	} else {
            	    setStatus(PlaylistStatus.ERROR_EXPANDING);
            	    broadcastError(null, unexpanded == null ? null : unexpanded.id);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist the last load or expand left; if there is none,
            	// savePlaylist reports ERROR_SAVING.
            	final Playlist playlist = getLastPlaylist();
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
		}
	}

	public static final String
       EXTRA_MAX_AGE_MILLISECS = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
       EXTRA_DESCRIPTIONS_RES_ID = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
       EXTRA_TRACK_TYPES_RES_ID = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null) {
    	    final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches work that is already running on the worker thread. The cancel intent is
            // still passed to super and reaches onHandleIntent, where it does nothing.
            if (Audio325326_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
            	if(playlistStore != null)
            		playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            	if(playlistExpander != null)
            		playlistExpander.cancel();
                stopSelf();
            }
    	}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Static, so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty.
	 */
	static Playlist getLastPlaylist() {
		return Audio325326_PlaylistManager.lastPlaylist;
	}
	static void setLastPlaylist(Playlist playlist) {
		Audio325326_PlaylistManager.lastPlaylist = playlist;
	}
	
}
