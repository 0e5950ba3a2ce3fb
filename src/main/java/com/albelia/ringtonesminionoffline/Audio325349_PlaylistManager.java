/*
 * Runs playlist work in the background, one queued intent at a time: it loads a saved playlist
 * file, expands the current playlist from string-array resources, or saves it to a file. Results
 * go out as broadcasts, and the playlist that was loaded or built is kept in a static field that
 * other components read through getCurrentPlaylist. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so the static is… helpers can check progress without a service
 * instance. A CANCEL intent is handled in onStartCommand on the main thread, where it sets flags
 * that the worker thread checks.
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

public class Audio325349_PlaylistManager extends IntentService
{
	/**
	 * Shared by every component in the process. A successful LOAD or EXPAND replaces it, and
	 * EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	
    public static final String ACTION_LOAD = "com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_ERROR = "com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_EXPANDED = "com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_LOADED = "com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_SAVED = "com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_NOT_LOADED = "com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String EXTRA_FILENAME = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.albelia.ringtonesminionoffline.PlaylistManager.extra.STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. savePlaylist replaces the loader too, so a cancel
     * can reach a loader that is saving.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    private volatile boolean cancelled = false;

	/**
	 * broadcastError reads this field, so the value that setStatus last wrote is what receivers
	 * get in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio325349_PlaylistManager() {
        super("Audio325349_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    /**
     * Returns null unless the file opens and is fresh enough. It sets STALE, NOT_FOUND or
     * ERROR_LOADING to explain why. If the loader reports cancelled or failed without throwing,
     * the status stays as the caller left it, which is LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age_millis)
    {
    	Playlist p = null;
    	loader = new Playlist.PlaylistLoader();
    	if ((loader != null))
    	{
    		try {  
    			// The time is taken before open, so the age is measured from the moment the load
    			// started.
    			long now = System.currentTimeMillis();
    			loader.open(this, filename);
    			if (!(loader.isCancelled() || loader.hasFailed())) {
    				long age = now - loader.lastModified;
    				// A max age of zero or less turns the age check off. A negative age, meaning a
    				// modification time in the future, counts as stale. For example, with a max of
    				// one day (86,400,000 ms), a file changed two days ago has an age of
    				// 172,800,000, which is above the max, so the result is STALE.
    				if ((max_age_millis > 0) && ((age < 0) || (age > max_age_millis))) {
    					// playlist exists on device but is too old; consider it to be not found.
    					setStatus(PlaylistStatus.STALE);
    				}
    				else {
    					p = loader.read(this);
    					setStatus(PlaylistStatus.FRESH);
    				}
    			}
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return p;
    }
    
    /**
     * Lets any component read the last persisted status without a service instance. It returns
     * UNKNOWN when nothing has been stored yet. valueOf needs the stored string to be an exact
     * constant name, which is what setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
			if (settings.contains("STATUS")) {
				String s = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		return status;
    }

    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
					
    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. On success
     * the status becomes SAVED and a SAVED broadcast carries the filename. An IOException falls
     * through to the ERROR_SAVING broadcast below.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if ((playlist == null) || (filename == null) || "".equals(filename))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if ((loader != null))
		{
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
		    	Intent bcast_intent = new Intent();
		    	bcast_intent.setAction(BROADCAST_SAVED);
		    	bcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		    	bcast_intent.putExtra(EXTRA_FILENAME, filename);
		    	sendBroadcast(bcast_intent);
		    	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
			return;
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so a readStatus call in another component sees the new value
     * once this method has returned.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences settings = getSharedPreferences("com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
	    	if (ed != null) {
	    		ed.putString("STATUS", status.name());
	    		ed.commit();
	    	}
		}
    }
    
    /**
     * EXTRA_STATUS is taken from status, so setStatus must run before this call.
     */
    private void broadcastError(String filename, String playlist_id) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    		intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlist_id != null)
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
    	sendBroadcast(intent);
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
    	// A loader that is saving is left alone when the status is SAVING, so a save still in
    	// progress is not flagged as cancelled when the service is destroyed.
    	if ((status != PlaylistStatus.SAVING) && (loader != null))
    		if (loader.isLoading() || loader.isSaving())
    			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;

    	if ((expander != null) && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
    	
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its single worker thread for each queued intent, in order.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the sender gives no max age, a loaded file older than one day is treated as
                // stale.
                final long max_age_millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	if ((filename != null) && !"".equals(filename))
            	{
            		Playlist p = loadPlaylist(filename, max_age_millis);
                	// The loaded result is dropped if a cancel arrived at any point. That includes
                	// the cancelled flag set by onStartCommand and an expander left over from an
                	// earlier EXPAND that was cancelled.
                	if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
                	{
                		if (p != null)
                		{
                			if (p != null) {
                				Intent bcast_intent = new Intent();
                				bcast_intent.setAction(BROADCAST_LOADED);
                				bcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                				// The static playlist is set before the broadcast, so receivers
                				// can fetch it through getCurrentPlaylist.
                				currentPlaylist = p;
                				bcast_intent.putExtra(EXTRA_FILENAME, filename);
                				sendBroadcast(bcast_intent);
                			}
                		}
                		else
                		{
                			Intent bcast_intent = new Intent();
                			bcast_intent.setAction(BROADCAST_NOT_LOADED);
                			bcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                			// EXTRA_STATUS tells receivers why nothing loaded. It is STALE,
                			// NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed
                			// quietly.
                			bcast_intent.putExtra(EXTRA_STATUS, status.name());
                			bcast_intent.putExtra(EXTRA_FILENAME, filename);
                			sendBroadcast(bcast_intent);                			
                		}
                	}
                	else
                	{
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
        		Playlist p = null;
        		Playlist pl = currentPlaylist;
        		String playlist_id = null;
        		int files_res_id = 0;
        		int titles_res_id = 0;
        		int descs_res_id = 0;
        		int types_res_id = 0;
        		String filename = "";
        		boolean save_after = false;
        		// Expansion works on the current playlist only. With none loaded, p stays null and
        		// the code below reports ERROR_EXPANDING with a null playlist id.
        		if (pl != null)
        		{
        			playlist_id = pl.id;
        			files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			descs_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			filename = intent.getStringExtra(EXTRA_FILENAME);
        			// The four resource ids name string arrays that are passed side by side to the
        			// expander. A null filename passes this empty-string test, and savePlaylist
        			// then reports ERROR_SAVING for it.
        			save_after = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        			// A cancel that came before expansion starts ends the intent here, without
        			// touching the resources.
        			if (cancelled) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, pl.id);
        				return;
        			}
        			else if (pl != null) {
        				Resources r = getResources();
        				if (r != null) { 
        					// The new expander takes the id and title, and the fields set below
        					// copy the description, version, author and image. This way the built
        					// playlist keeps the current playlist's metadata.
        					expander = new Playlist.PlaylistExpander(pl.id, pl.title);
        					if (expander != null) { 
        						String[] files = r.getStringArray(files_res_id);
        						String[] titles = r.getStringArray(titles_res_id);
        						String[] descs = r.getStringArray(descs_res_id);
        						String[] types = r.getStringArray(types_res_id);
        						expander.description = pl.description;
        						expander.version = pl.version;
        						expander.author = pl.author;
        						expander.image = pl.image;
        						p = expander.expand(files, titles, descs, types).build();
        					}
        				}
        			}
        		}
            	// A cancel during expansion wins over any result, so a playlist built after
            	// cancellation is thrown away.
            	if ((pl != null) && (expander != null) && expander.isCancelled())
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlist_id);
            	}
            	else if (p != null) {
                	setStatus(PlaylistStatus.EXPANDED);
            		if (p != null) {
            			Intent bcast_intent = new Intent();
            			bcast_intent.setAction(BROADCAST_EXPANDED);
            			bcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                		currentPlaylist = p;
            			bcast_intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            			sendBroadcast(bcast_intent);
            		}
            		// Saving happens after the EXPANDED broadcast. The status therefore moves from
            		// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            		if (save_after) {
                		savePlaylist(p, filename);
            		}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlist_id);
            	}
            } 
            else if (ACTION_SAVE.equals(action)) {
            	// The status becomes SAVING before the playlist is read, so isSavingOrExpanding is
            	// true right away. savePlaylist may then overwrite it with ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist pl = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(pl, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }

	/**
	 * This runs on the main thread before the intent is queued. A CANCEL therefore takes effect at
	 * once instead of waiting behind the load or expand it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null)
            		loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            	if (expander != null)
            		expander.cancel(); 
            	stopSelf();
            }
         }
		// The super call queues every intent for onHandleIntent, including CANCEL, which that
		// method then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
