/*
 * Runs playlist work in the background: it loads a playlist from a file, expands the current
 * playlist from string-array resources, and saves it back, handling one queued intent at a time on
 * the worker thread. Each step writes a PlaylistStatus to private shared preferences, where the
 * static helpers read it, and reports its outcome by broadcasts carrying filename, status or
 * playlist ID extras. The working playlist lives in a static field, so EXPAND and SAVE act on
 * whatever a LOAD, an earlier EXPAND or setPlaylist left there. CANCEL is caught in onStartCommand
 * on the main thread, which flags the active loader or expander and stops the service.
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

public class Audio325317_PlaylistManager extends IntentService {
	/**
	 * Mirrors the persisted status so broadcasts can report it; volatile because onDestroy and
	 * onStartCommand read it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander are kept in fields so a cancel arriving on the main thread can reach the
	 * work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays set for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	
	// current playlist, if loaded
	private static Playlist currentPlaylist;
	
	public Audio325317_PlaylistManager() {
		super("Audio325317_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the loader is cancelled or fails, the file is stale, missing or
	 * unreadable. The status records each case, except cancellation or failure, which leaves
	 * LOADING in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// With the one-day default of 86,400,000 ms, a file modified 90,000,000 ms before
				// start is STALE. A negative age (modified after start) is also STALE, and a
				// non-positive maxAgeMillisecs turns the check off.
				long age = start - loader.lastModified;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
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
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
	 * and an error broadcast. The loader field is replaced so that a cancel during the save
	 * targets this saver.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra tells receivers which operation failed, for example ERROR_SAVING or
	 * CANCELLED_LOADING. Filename and playlist ID are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
		|| status == PlaylistStatus.EXPANDING ;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING ;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is left unflagged while a save is under way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME");
				// Default age limit is one day.
				final long maxAgeMillisecs = intent.getLongExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// This check is needed because loadPlaylist also returns null on cancellation.
				// Without it, a cancelled load would be reported as PLAYLIST_NOT_LOADED instead of
				// CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before broadcasting, so receivers that call
						// getPlaylist see the new one.
						setPlaylist(playlist);
						i.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				} else {
					Intent i = new Intent();
					i.setAction("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
					// the loader failed without throwing.
					i.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(i);
				}
				return;
			}
			
			if ("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist current = getPlaylist();
				// Expanding needs a playlist already loaded or set.
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistID = current.id;
				// An absent extra yields 0, and getStringArray throws Resources.NotFoundException
				// for an ID it cannot find.
				final int filesResID = intent.getIntExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResID = intent.getIntExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResID = intent.getIntExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResID = intent.getIntExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test. savePlaylist then rejects it,
				// ending in ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				// current is known to be non-null here, so the else branch is taken only after a
				// cancel.
				if (current != null && ! cancelled) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(current.id, current.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);
							// The expanded playlist keeps the source playlist's author, version,
							// description and image.
							expander.author = current.author;
							expander.version = current.version;
							expander.description = current.description;
							expander.image = current.image;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError(null, current.id);
					return;
				}
				// A cancel that arrives during expand is detected here after expand returns.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError(null, playlistID);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the source one, and the broadcast carries
						// the new playlist's ID.
						setPlaylist(playlist);
						i.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(i);
					}
					// Saving runs after PLAYLIST_EXPANDED has been sent, so the status moves on
					// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
				return;
			}
			
			if ("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.action.SAVE".equals(action)) {
				// If nothing is loaded, savePlaylist receives null and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getPlaylist(), intent.getStringExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME"));
				return;
			}
			
			// The cancel itself was already applied in onStartCommand. This queued copy only needs
			// to be consumed.
			if ("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.action.CANCEL".equals(action)) {
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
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
