/*
 * Runs as an Android service that holds the active audio cache map and answers AsyncLoader calls
 * by delegating to it, with empty, false or NONE defaults once the map is gone. Downloads, map
 * saves and map loads are handed to other services through intents, and their results come back as
 * broadcasts to three receivers. Those receivers update item states and rebroadcast the outcomes
 * under this service's own action names. State shared between the caller-facing methods and the
 * receivers: the active map, the in-flight save and load file names, the pending file name and the
 * last loaded file name. requestFile relies on an ordering: a different loaded cache is saved
 * first, and the pending file is loaded only when the saver reports SAVED, CANCELLED or ERROR for
 * that save.
 */
package com.albelia.ringtonesminionoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.albelia.ringtonesminionoffline.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Every delegating method checks cache for null first, because onDestroy sets it to null. After
 * that, getters return defaults and setters do nothing instead of failing.
 */
public class AudioCacheService extends Service
		implements AsyncLoader
{
	
	/**
	 * The active map. The loader receiver replaces it wholesale on LOADED, saveCache casts it to
	 * AudioCacheMap to parcel it, and onDestroy clears it.
	 */
	private AsyncLoader cache;
	private CacheListener listener;
	private final Handler handler = new Handler();
	private boolean loading;
	private boolean saving;
	/**
	 * Name of the file whose save is in flight. saveCache uses it to refuse a second save to the
	 * same name, and the saver receiver ignores results for any other name. It returns to "" when
	 * a result is handled or the receiver is set up or torn down.
	 */
	private String savingFileName;
	/**
	 * Name of the file whose load is in flight, used the same way by loadCache and the loader
	 * receiver.
	 */
	private String loadingFileName;
	
	/**
	 * The cache file that was requested while the currently loaded cache
	 * still had to be saved. It is loaded once the save has finished.
	 */
	private String pendingFileName = "";
	
	/**
	 * The name of the last successfully loaded cache file.
	 */
	private String loadedFileName = "";
	
	/**
	 * Monitors for received file download updates from FileDownloader. Filters
	 * for the specific intent actions.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Monitors for audio cache map save completions.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	
	/**
	 * Monitors for audio cache map load completions.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Creating a map here gives the delegating methods a working cache before onCreate runs or any
	 * saved map has been loaded.
	 */
	public AudioCacheService()
	{
		super();
		
		// create an initialized default state to use until loading the cache
		// is complete since it may take any amount of time
		cache = new AudioCacheMap();
	}
	
	/**
	 * Saves the cache.
	 *
	 * @param    fileName            the name of the file that the cache is stored in
	 */
	private void saveCache(final String fileName)
	{
		// Skips a missing name, a missing map, or a save to the same name that is already in
		// flight. A save to a different name is still started while another runs, and only the
		// newest name's result will then be acted on.
		if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)){
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			// The whole map travels to AudioCacheSaver as a Parcelable extra, so this cast
			// requires the active cache to be an AudioCacheMap.
			intent.putExtra("com.albelia.ringtonesminionoffline.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.albelia.ringtonesminionoffline.extra.FILENAME", fileName);
			
			// The name is recorded before the saver starts, so the saver receiver can match the
			// SAVED, CANCELLED or ERROR broadcast to this request.
			saving = true;
			savingFileName = fileName;
			startService(intent);
		}
	}
	
	@Override
	public final CacheItem getItem(final String key)
	{
		if(cache != null){
			return cache.getItem(key);
		}
		
		// Without a map, an empty item is returned rather than null, so callers need no null
		// check.
		return CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirectory()
	{
		if(cache != null){
			return cache.getCacheDirectory();
		}
		
		return "";
	}
	
	@Override
	public final void setListener(final CacheListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public final void setProgress(final String key, final int progress)
	{
		if(cache != null){
			cache.setProgress(key, progress);
		}
	}
	
	@Override
	public final void setItemState(final String key, final int progress, final CacheState state)
	{
		if(cache != null){
			cache.setItemState(key, progress, state);
		}
	}
	
	@Override
	public final void setState(final String key, final CacheState state)
	{
		if(cache != null){
			cache.setState(key, state);
		}
	}
	
	@Override
	public final void setFilePath(final String key, final String filePath)
	{
		if(cache != null){
			cache.setFilePath(key, filePath);
		}
	}
	
	@Override
	public final void setDownloaded(final String key, final boolean downloaded)
	{
		if(cache != null){
			cache.setDownloaded(key, downloaded);
		}
	}
	
	/**
	 * Returns true when the item was served from disk or a download was queued. It returns false
	 * for a null or empty key, no map, or when NetworkPolicy refuses the network. For example,
	 * with overwrite false and a downloaded item whose file still exists, no network is needed and
	 * only ALREADY_IN_CACHE is sent.
	 */
	public final boolean download(final String key, final boolean overwrite,
	                              final boolean autoPlay)
	{
		if(cache != null && key != null && key.length() > 0){
			// Reuse happens only when overwrite is false, the map says downloaded, and the stored
			// file is really on disk. A downloaded flag whose file was removed falls through to a
			// fresh download.
			if(!overwrite && cache.isDownloaded(key)){
				final String currentFilePath = cache.getFilePath(key);
				final File currentFile = new File(currentFilePath);
				if(currentFile.exists()){
					// READY plus the ALREADY_IN_CACHE broadcast stand in for the download events.
					// The stored path and the autoPlay flag are passed along just as DOWNLOADED
					// would pass them.
					cache.setState(key, CacheState.READY);
					
					// already in cache
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.albelia.ringtonesminionoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI", key);
					broadcastIntent.putExtra("com.albelia.ringtonesminionoffline.extra.TO_PATH", currentFilePath);
					broadcastIntent.putExtra("com.albelia.ringtonesminionoffline.extra.AUTOPLAY", autoPlay);
					sendBroadcast(broadcastIntent);
					return true;
				}
			}
			
			// not downloaded yet, file missing or overwrite requested
			if(NetworkPolicy.isNetworkAllowed()){
				// QUEUED is set before the downloader starts. FileDownloaderReceiver later moves
				// the item to DOWNLOADING, then to DOWNLOADED, CANCELLED or ERROR.
				cache.setState(key, CacheState.QUEUED);
				
				// make sure the cache directory exists before a new path is generated
				final File cacheDir = new File(cache.getCacheDirectory());
				// mkdirs returns false when the directory already exists, so its result is
				// deliberately not checked.
				cacheDir.mkdirs();
				
				// Each download gets a freshly generated path, so an overwrite request does not
				// write into the file the map pointed at before.
				final String newPath = cache.generatePath(key);
				cache.setFilePath(key, newPath);
				
				final Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI", key);
				downloadIntent.putExtra("com.albelia.ringtonesminionoffline.extra.TO_PATH", cache.getFilePath(key));
				downloadIntent.putExtra("com.albelia.ringtonesminionoffline.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.albelia.ringtonesminionoffline.extra.AUTOPLAY", autoPlay);

				// never overwrite since a new file path was just generated
				downloadIntent.putExtra("com.albelia.ringtonesminionoffline.extra.OVERWRITE", false);

				final ArrayList<String> unacceptableMIMEtypes = new ArrayList<String>();
				unacceptableMIMEtypes.add("text/html");

				downloadIntent.putStringArrayListExtra("com.albelia.ringtonesminionoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMEtypes);

				startService(downloadIntent);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Broadcasts a general error without an error message.
	 */
	final void broadcastError()
	{
		// Sends an ERROR with an empty FILE and no ERROR_MESSAGE. The downloader receiver and
		// deleteDownload instead send ERROR with both the key and a message.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.albelia.ringtonesminionoffline.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.albelia.ringtonesminionoffline.extra.FILE", "");
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcasts a status change of a single cache item.
	 */
	final void broadcastStatus(final String key, final CacheState status)
	{
		// The state goes out as its enum name string, so receivers must turn it back with
		// CacheState.valueOf. This is called from the map listeners installed in onCreate and
		// after a load.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.albelia.ringtonesminionoffline.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.albelia.ringtonesminionoffline.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.albelia.ringtonesminionoffline.extra.FILE", key);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Shared by the saver and loader receivers, so FILENAME may name a cache file whose save or
	 * load was cancelled.
	 */
	final void broadcastCancelled(String fileName)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.albelia.ringtonesminionoffline.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.albelia.ringtonesminionoffline.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public final boolean contains(final String key)
	{
		if(cache != null){
			return cache.contains(key);
		}
		
		return false;
	}
	
	// AsyncLoader getters:
	
	@Override
	public final boolean isDownloaded(final String key)
	{
		if(cache != null){
			return cache.isDownloaded(key);
		}
		
		return false;
	}
	
	@Override
	public final CacheState getState(final String key)
	{
		if(cache != null){
			return cache.getState(key);
		}
		
		// NONE is the state reported for every key when there is no map.
		return CacheState.NONE;
	}
	
	@Override
	public final String getFilePath(final String key)
	{
		if(cache != null){
			return cache.getFilePath(key);
		}
		
		return "";
	}
	
	@Override
	public final String getFileName(final String key)
	{
		if(cache != null){
			return cache.getFileName(key);
		}
		
		return "";
	}
	
	// end AsyncLoader getters
	
	@Override
	public final String generatePath(final String key)
	{
		if(cache != null){
			return cache.generatePath(key);
		}
		
		return "";
	}
	
	/**
	 * Loads the audio cache map from a file.
	 *
	 * @param    fileName        the name of the file that the audio cache was saved as
	 */
	final void loadCache(final String fileName)
	{
		// Skips a missing name, a missing map, or a load of the file already being loaded. It does
		// not wait for a save in flight; requestFile and the saver receiver provide that ordering.
		if(fileName != null && fileName.length() > 0 &&
				cache != null && !fileName.equals(loadingFileName)){
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.albelia.ringtonesminionoffline.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(intent);
			
			// Loading the pending file satisfies the request, so it is cleared here to prevent a
			// second load when a save result arrives.
			if(fileName.equals(pendingFileName)){
				pendingFileName = "";
			}
		}
	}
	
	/**
	 * Requests that the cache stored in a particular file becomes the active
	 * cache. A different cache that is currently loaded is saved first.
	 *
	 * @param    fileName            the cache file to load
	 */
	public final void requestFile(final String fileName)
	{
		// fileName must not be null, because length() is called on it directly. Example:
		// loadedFileName is a.dat and b.dat is requested, so pending becomes b.dat and a.dat is
		// saved. When the saver reports on a.dat, b.dat is loaded. Several requests during that
		// save overwrite pending, so only the last one is loaded.
		if(fileName.length() > 0){
			if(!(loadedFileName == null || loadedFileName.length() == 0)){
				if(!fileName.equals(loadedFileName)){
					// we still need to save a cache before loading another cache
					pendingFileName = fileName;
					// The save is skipped if a save to loadedFileName is already in flight, and
					// the new pending name is then loaded when that earlier save reports back.
					saveCache(loadedFileName);
				}else{
					// this file is already loaded
					pendingFileName = "";
				}
			}else{
				// there are no other files that need to be saved so just load
				// the requested one
				loadCache(fileName);
			}
		}
	}
	
	/**
	 * Cancels any active download for a single file.
	 *
	 * @param    key    the file's unique identifier
	 */
	public final void cancelDownload(final String key)
	{
		// A cancel is sent only for an item in DOWNLOADING; other states are left alone. The
		// resulting CANCELLED broadcast from FileDownloader sets the item's state through
		// FileDownloaderReceiver.
		if(cache != null && key != null && key.length() > 0){
			if(cache.getState(key) == CacheState.DOWNLOADING){
				final Intent cancelIntent = new Intent("com.albelia.ringtonesminionoffline.FileDownloader.action.CANCEL", null,
				                                 getApplicationContext(), FileDownloader.class );
				cancelIntent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI", key);
				startService(cancelIntent);
			}
		}
	}
	
	/**
	 * Returns true whenever the map marks the key as downloaded, whether or not a delete was
	 * started. It returns false for a null or empty key, no map, a key not marked downloaded, or
	 * when NetworkPolicy refuses.
	 */
	public final boolean deleteDownload(final String key)
	{
		if(cache != null && key != null && key.length() > 0 && NetworkPolicy.isNetworkAllowed()){
			if(cache.isDownloaded(key)){
				final String path = cache.getFilePath(key);
				if(path != null && path.length() > 0){
					final File file = new File(path);
					if(file.exists()){
						// FileDeleteTask deletes in the background, so true here means the delete
						// was started. The map and the DELETED or ERROR broadcast are updated only
						// in onComplete.
						new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
							@Override
							public void onComplete(final boolean success)
							{
								if(success){
									// After a successful delete the item stays in the map, with
									// downloaded false and state READY, so a later download call
									// fetches it again.
									cache.setDownloaded(key, false);
									cache.setState(key, CacheState.READY);
									
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("com.albelia.ringtonesminionoffline.AudioCache.broadcast.DELETED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									broadcastIntent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI", key);
									broadcastIntent.putExtra("com.albelia.ringtonesminionoffline.extra.TO_PATH", path);
									sendBroadcast(broadcastIntent);
								}else{
									// The failure message is built from a string resource with the
									// path filled in, and is sent together with the key as FILE.
									final String errorMessage = getString(R.string.unable_to_delete_file, path);
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("com.albelia.ringtonesminionoffline.AudioCache.broadcast.ERROR");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									broadcastIntent.putExtra("com.albelia.ringtonesminionoffline.extra.ERROR_MESSAGE", errorMessage);
									broadcastIntent.putExtra("com.albelia.ringtonesminionoffline.extra.FILE", key);
									sendBroadcast(broadcastIntent);
								}
							}
						}).execute(path);
						
						return true;
					}
					
					// cache says that it has been downloaded, but the file doesn't exist, so
					// we can update the cache to reflect this fact
					cache.setDownloaded(key, false);
					cache.setState(key, CacheState.READY);
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Registers a receiver that only accepts broadcasts from this application.
	 */
	private void registerPrivateReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
	{
		// The overload with Context.RECEIVER_NOT_EXPORTED is used from TIRAMISU on. Older releases
		// use the two-argument form, which takes no export flag.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public IBinder onBind(final Intent intent)
	{
		// Each bind hands the client a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate()
	{
		// A map that is missing or is the shared DEFAULT_CACHE is swapped for a fresh one before a
		// listener is attached.
		if(cache == null || cache == AudioCacheMap.DEFAULT_CACHE){
			cache = new AudioCacheMap();
		}
		
		// This listener turns each status change of the map into a STATUS_CHANGE broadcast and
		// passes it on to the listener set through setListener. It must be installed again
		// whenever the map is replaced.
		cache.setListener(new CacheListener(){
			@Override
			public void onStatusChanged(final String key, final CacheState status)
			{
				broadcastStatus(key, status);
				if(listener != null){
					listener.onStatusChanged(key, status);
				}
			}
		});
		
		// Each receiver is created only when its field is null, so repeated onCreate calls do not
		// register twice; onDestroy nulls the fields.
		if(downloaderReceiver == null){
			// setup a broadcast receiver to listen for completion or error intents
			// from FileDownloader
			final IntentFilter filter = new IntentFilter("com.albelia.ringtonesminionoffline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.albelia.ringtonesminionoffline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.albelia.ringtonesminionoffline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.albelia.ringtonesminionoffline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null){
				registerPrivateReceiver(downloaderReceiver, filter);
			}
		}
		
		if(saverReceiver == null){
			// setup a broadcast receiver to listen for completion or error intents
			// from AudioCacheSaver
			final IntentFilter filter = new IntentFilter("com.albelia.ringtonesminionoffline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.albelia.ringtonesminionoffline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.albelia.ringtonesminionoffline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null){
				registerPrivateReceiver(saverReceiver, filter);
				// With a new saver receiver, results of earlier saves can no longer be matched, so
				// the in-flight save state starts empty.
				saving = false;
				savingFileName = "";
			}
		}
		
		if(loaderReceiver == null){
			// setup a broadcast receiver to listen for completion or error intents
			// from AudioCacheLoader
			final IntentFilter filter = new IntentFilter("com.albelia.ringtonesminionoffline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.albelia.ringtonesminionoffline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.albelia.ringtonesminionoffline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null){
				registerPrivateReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Receivers are unregistered and the in-flight names reset before the final save.
		// saveCache therefore starts even if a save to the same name was running, but its result
		// goes unheard.
		if(downloaderReceiver != null){
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if(saverReceiver != null){
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		
		if(loaderReceiver != null){
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// When no cache file has been loaded, loadedFileName is empty and saveCache does nothing.
		saveCache(loadedFileName); // last known good cache file
		
		if(cache != null){
			// The listener is detached so the map no longer calls back into this destroyed
			// service.
			cache.setListener(null);
		}
		
		cache = null;
	}
	
	@Override
	public boolean onUnbind(final Intent intent)
	{
		// Returning true asks the system to call onRebind, not onBind, when clients bind again.
		return true;
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startID)
	{
		final String action = intent.getAction();
		if(action.equals("com.albelia.ringtonesminionoffline.AudioCache.action.START")){
			// nothing to do, starting the service is enough
		}else if(action.equals("com.albelia.ringtonesminionoffline.AudioCache.action.SAVE_CACHE")){
			final String fileName = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.FILENAME");
			// A SAVE_CACHE or LOAD_CACHE request without a FILENAME extra falls back to the fixed
			// default cache file name.
			saveCache(fileName == null || fileName.length() == 0 ?
					"com.albelia.ringtonesminionoffline_cache.dat" : fileName);
		}else if(action.equals("com.albelia.ringtonesminionoffline.AudioCache.action.LOAD_CACHE")){
			final String fileName = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.FILENAME");
			loadCache(fileName == null || fileName.length() == 0 ?
					"com.albelia.ringtonesminionoffline_cache.dat" : fileName);
		}else if(action.equals("com.albelia.ringtonesminionoffline.AudioCache.action.SET_ITEM")){
			// setting an item from outside is ignored
		}else if(action.equals("com.albelia.ringtonesminionoffline.AudioCache.action.DOWNLOAD")){
			final String key = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.albelia.ringtonesminionoffline.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra("com.albelia.ringtonesminionoffline.extra.AUTOPLAY", false);
			// The result of download is dropped, so a start command that is refused gives no
			// broadcast.
			download(key, overwrite, autoPlay);
		}else if(action.equals("com.albelia.ringtonesminionoffline.AudioCache.action.DELETE")){
			final String key = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI");
			deleteDownload(key);
		}

		// The system does not recreate the service after killing it unless new start requests are
		// pending.
		return START_NOT_STICKY;
	}
	
	/**
	 * Receives file download status updates from FileDownloader and acts
	 * on them.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			// The DOWNLOADING branch has no return. It falls through to the checks below, none of
			// which match the same action.
			if("com.albelia.ringtonesminionoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)){
				// the FileDownloader started downloading a queued file
				final String key = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI");
				// Broadcasts for keys the current map does not hold are ignored, for instance
				// after a load has replaced the map.
				if(key != null && key.length() > 0 && cache.contains(key)){
					final String filePath = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.TO_PATH");
					cache.setState(key, CacheState.DOWNLOADING);
					
					final Intent broadcastSetIntent = new Intent();
					broadcastSetIntent.setAction("com.albelia.ringtonesminionoffline.AudioCache.broadcast.DOWNLOADING");
					broadcastSetIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastSetIntent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI", key);
					broadcastSetIntent.putExtra("com.albelia.ringtonesminionoffline.extra.TO_PATH", filePath);
					sendBroadcast(broadcastSetIntent);
				}
			}
			
			if("com.albelia.ringtonesminionoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)){
				final String key = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI");
				if(key != null && key.length() > 0 && cache.contains(key)){
					final String filePath = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.TO_PATH");
					// The downloaded flag is set along with the DOWNLOADED state, so a later
					// download call without overwrite can reuse the file.
					cache.setDownloaded(key, true);
					cache.setState(key, CacheState.DOWNLOADED);
					final boolean autoPlay = intent.getBooleanExtra("com.albelia.ringtonesminionoffline.extra.AUTOPLAY", false);
					final Intent broadcastSetIntent = new Intent();
					broadcastSetIntent.setAction("com.albelia.ringtonesminionoffline.AudioCache.broadcast.DOWNLOADED");
					broadcastSetIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastSetIntent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI", key);
					broadcastSetIntent.putExtra("com.albelia.ringtonesminionoffline.extra.TO_PATH", filePath);
					broadcastSetIntent.putExtra("com.albelia.ringtonesminionoffline.extra.AUTOPLAY", autoPlay);
					sendBroadcast(broadcastSetIntent);
				}
				
				return;
			}
			
			if("com.albelia.ringtonesminionoffline.FileDownloader.broadcast.CANCELLED".equals(action)){
				final String key = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI");
				if(key != null && key.length() > 0 && cache.contains(key)){
					cache.setState(key, CacheState.CANCELLED);
				}
				
				return;
			}
			
			if("com.albelia.ringtonesminionoffline.FileDownloader.broadcast.ERROR".equals(action)){
				final String key = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI");
				if(key != null && key.length() > 0 && cache.contains(key)){
					// With a message, an ERROR broadcast carrying it and the key is sent; without
					// one, broadcastError sends an ERROR with neither.
					cache.setState(key, CacheState.ERROR);
					final String errorMessage = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0){
						final Intent errorIntent = new Intent();
						errorIntent.setAction("com.albelia.ringtonesminionoffline.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.albelia.ringtonesminionoffline.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.albelia.ringtonesminionoffline.extra.FILE", key);
						sendBroadcast(errorIntent);
					}else{
						broadcastError();
					}
				}
				
				return;
			}
			
			// unexpected intent action
		}
	}

	/**
	 * Receives file save status updates from AudioCacheSaver and acts
	 * on them.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if("com.albelia.ringtonesminionoffline.AudioCacheSaver.broadcast.SAVED".equals(action)){
				final String fileName = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.FILENAME");
				// Only the result for the save in flight is handled. Results for a save that was
				// superseded by one with another name are dropped.
				if(fileName != null && fileName.equals(savingFileName)){
					// pass along the save intent
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.albelia.ringtonesminionoffline.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.albelia.ringtonesminionoffline.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);

					saving = false;
					savingFileName = "";
					// SAVED, CANCELLED and ERROR all end with this step, so the requested cache is
					// loaded even when the save failed or was cancelled.
					if(pendingFileName != null && pendingFileName.length() > 0){
						// load the cache that was requested while saving
						loadCache(pendingFileName);
						// loadCache has already cleared pending because the names match, so this
						// only matters if loadCache skipped the load.
						pendingFileName = "";
					}
				}

				return;
			}

			if("com.albelia.ringtonesminionoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
				final String fileName = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)){
					// dispatch the cancellation intent
					broadcastCancelled(fileName);

					saving = false;
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0){
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}

				return;
			}

			if("com.albelia.ringtonesminionoffline.AudioCacheSaver.broadcast.ERROR".equals(action)){
				final String fileName = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)){
					// dispatch the error intent
					broadcastError();

					saving = false;
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0){
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}

				return;
			}

			// unexpected intent action
		}
	}

	/**
	 * Receives file load status updates from AudioCacheLoader and acts
	 * on them.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if("com.albelia.ringtonesminionoffline.AudioCacheLoader.broadcast.LOADED".equals(action)){
				final String fileName = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.FILENAME");
				// Results for any file other than the one being loaded are ignored.
				if(fileName != null && fileName.equals(loadingFileName)){
					// The loaded map replaces the active one outright, and item states held by the
					// previous map are discarded with it.
					cache = (AudioCacheMap)intent.getParcelableExtra("com.albelia.ringtonesminionoffline.extra.AUDIO_CACHE");

					// keep a record of the last successfully loaded filename
					loadedFileName = fileName;

					if(fileName.equals(pendingFileName)){
						// clear the matching request filename, since
						// it was finally successfully loaded
						pendingFileName = "";
					}

					// The new map starts without the bridge listener, so it is installed here just
					// as in onCreate.
					cache.setListener(new CacheListener(){
						@Override
						public void onStatusChanged(final String key, final CacheState status)
						{
							broadcastStatus(key, status);
							if(listener != null){
								listener.onStatusChanged(key, status);
							}
						}
					});

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.albelia.ringtonesminionoffline.AudioCache.broadcast.LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.albelia.ringtonesminionoffline.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);

					loading = false;
					loadingFileName = "";
				}

				return;
			}

			if("com.albelia.ringtonesminionoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
				final String fileName = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.FILENAME");
				// A cancelled or failed load leaves the active map and loadedFileName unchanged,
				// so the previous cache stays in use.
				if(fileName != null && fileName.equals(loadingFileName)){
					broadcastCancelled(fileName);
					loading = false;
					loadingFileName = "";
				}

				return;
			}

			if("com.albelia.ringtonesminionoffline.AudioCacheLoader.broadcast.ERROR".equals(action)){
				final String fileName = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName)){
					broadcastError();
					loading = false;
					loadingFileName = "";
				}

				return;
			}

			// unexpected intent action
		}
	}
	
}
