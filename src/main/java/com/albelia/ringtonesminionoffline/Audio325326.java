package com.albelia.ringtonesminionoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * onCreate registers the activity as the click listener for the control strip, and
 * refreshPlaylistView passes it to PlaylistAdapter, so row clicks and row context menus arrive
 * here as playlist positions through onItemClick and onCreateItemContextMenu.
 */
public class Audio325326 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{

	//==================================================
	// Private Static Constants
	//==================================================

	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	/**
	 * The CONTEXT_MENU_* values are menu group ids. onCreateItemContextMenu stores the playlist
	 * index as the item id, and onContextItemSelected switches on the group. Values 1 to 3 also
	 * serve as runtime-permission request codes, so onRequestPermissionsResult can tell which kind
	 * of sound was asked for.
	 */
	private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_AS_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_AS_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_PLAY_NOW = 14;
	private static final int CONTEXT_MENU_PLAY_TRACK = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
	private static final int CONTEXT_MENU_REPLAY = 18;
	private static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_DELETE = 19;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending set-as request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they are a separate namespace
	 * from the context menu groups, so sharing the value 2 with a menu group does not clash.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";
	/**
	 * Passed as the maximum playlist age when loading the saved playlist.
	 */
	private static final long AUTOMATIC_CACHE_RESYNC_SPAN_MILLISECS = DateUtils.DAY_IN_MILLIS;
	/**
	 * Returned by getActivityTypeForAnalytics and lowercased by getEventKey into "audio_event".
	 */
	private static final String AUDIO_TYPE = "Audio";


	//==================================================
	// Private Variables
	//==================================================

	int appNameResId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private static boolean firstLaunch = true;
	// Last user-specified primary and secondary colors
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * Written by onToolbarSwatchReady and painted onto the control strip background.
	 */
	private int toolbarColor;

	/**
	 * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
	 * it; onCreate resets it to false.
	 */
	private boolean awaitingExpand;
	/**
	 * The activity's own playlist. onServiceConnected may replace it with the service's instance
	 * when both describe the same list, and PlaylistManagerReceiver replaces it with each loaded
	 * or expanded list.
	 */
	private Playlist playlist;
	/**
	 * Last text passed to setTrackTitle; saved in the bundle and reapplied in onCreate so the
	 * title line survives recreation.
	 */
	private String statusText;
	/**
	 * Both -1 means no set-as request is waiting. They hold the CONTEXT_MENU_SET_AS_* code and the
	 * playlist index while the rationale dialog, the permission prompt or the write-settings
	 * screen is open, and every exit path resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one on screen
	 * rather than queuing another.
	 */
	private Toast toast = null;

	/**
	 * Static, so every instance shares one helper; isParentReachable asks it whether the
	 * "material" theme is on.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
	 * progressWhenReady records that a refresh spinner was asked for before that item existed.
	 */
	private boolean needRefreshAction;
	private boolean progressWhenReady;

	/**
	 * True when the playlist must come from the playlist manager (load or expand) rather than
	 * being built in onCreate; saved in the bundle and checked again in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	private AsyncLoader cacheLoader;


	//==================================================
	// Private Variables - References to Activity Views
	// Set to null in onStop.
	//==================================================

	// TextView containing track title and status text
	private TextView titleView;
	// Seek bar that allows user to skip to different parts of the current track
	private SeekBar seekBar;
	// Text view that shows total time of current track
	private TextView totalTimeView;
	// Text view that shows current position in current track
	private TextView currentTimeView;
	// Action bar menu item so user can refresh list items on demand
	private MenuItem refreshMenuItem;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	// Play and Pause buttons
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * serviceBinding is true between bindService and the connection callback. onStop unbinds when
	 * either flag is set and clears both, so one bind is paired with one unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * The *MenuEnabled flags decide which set-as and share entries onCreateItemContextMenu adds
	 * and which onContextItemSelected acts on; shareOptionEnabled decides whether the toolbar
	 * share action stays in the options menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Saved and restored through the bundle. hasNewBadHtml compares a live-stream URI with it to
	 * decide whether onPrepareDialog fetches stream metadata or shows the title alone.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is shown; its OK button and cancel clear it, and the bundle
	 * carries it across recreation.
	 */
	boolean showingTrackInfo;

	// UI-BACKGROUND handlers and variables
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted runnables run on the main thread;
	 * showTrackInfo and onPrepareDialog rely on this to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Toggles the current-time label on each tick while playback is paused. It starts on the
	 * Paused state and stops on Playing, Stopped, Preparing and in onDestroy; each stop is
	 * followed by forcing the label visible so it never stays hidden.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipped after applying, so the next tick shows the opposite state.
				blinkVisible = !blinkVisible;
			}
		}
	});
	// Task that synchronizes the cache index with items in the activity's internal playlist
	private CacheSyncTask cacheSyncTask;

	// Broadcast receivers for actions generated by PlaylistManager and SetRingtoneService
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	// View of the track info dialog
	private View trackInfoView;
	/**
	 * The trackInfo* fields hold the track info dialog's contents so onPrepareDialog can fill a
	 * freshly created dialog, and onSaveInstanceState stores them; trackInfoScrollY is the
	 * description's scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Item whose track info is being retrieved
	AudioItem pendingTrackInfoItem;
	/**
	 * Running loader for track info. Cancelling the progress dialog and onDestroy cancel it;
	 * showTrackInfo drops it once a result arrives.
	 */
	AsyncLoader2 trackInfoTask;
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Set by cacheServiceConnection. While it is null, the download and delete context actions
	 * fall back to starting AudioCacheService with an intent, and stop-download and replay
	 * progress resets do nothing.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * Set on connection and cleared in onDestroy; most control paths return early or skip work
	 * while it is null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * On connection it takes the service from the binder, syncs the seek bar, restarts the pause
	 * blinker if playback is paused, reconciles the two playlists and refreshes the shuffle and
	 * repeat icons from stored preferences.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName cn, IBinder binder)
		{
			// The binder is expected to be a ServiceBinder; its serviceRef yields the AudioService
			// instance.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			bindSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (progressBlinker != null)
				{
					progressBlinker.start();
				}
			}
			// Tell audio service to play this list
			if (playlist != null && audioService != null)
			{
				// Three cases: the service holds a non-empty list that is the same playlist, so
				// the activity adopts the service's instance to keep its current index and state;
				// the service holds a non-empty different list, so both stay untouched; the
				// service has nothing, so it receives ours.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Service restored playlist, so continue with it
						playlist = servicePlaylist;
						// startIndex 0 with autoplay off hands the list over without starting
						// playback.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service had no tracks, so it receives this list, again without autoplay.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A play request made before the service connected is honoured now, starting at
				// track 0.
				if (awaitingExpand)
				{
					playTrack(0);
					awaitingExpand = false;
				}
			}
			// Icons are driven by the stored modes, not by whichever playlist won the
			// reconciliation above.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName cn)
		{
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service loads its index from the activity's cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName cn, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.loadCache("Audio325326_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName cn)
		{
			cacheServiceBound = false;
			// Dropping the loader reference on disconnect.
			cacheLoader = null;
		}
	};

	/**
	 * Polls the service position once a second. It reposts itself only while the service reports
	 * playing, so the loop ends by itself after pause or stop; bindSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// onStop sets seekBar to null, which ends a pending loop at its next run.
			if (audioService == null || seekBar == null)
			{
				return;
			}
			int seekPosition = audioService.getPosition();
			// A position of -1 means the service has none; the label then reads 0:00.
			if (seekPosition != -1)
			{
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));
			}
			else
			{
				seekBar.setProgress(seekPosition);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Lowercases AUDIO_TYPE and appends "_event", giving "audio_event".
	 */
	private static String getEventKey()
	{
		return AUDIO_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Builds the "listening to" text for the specified item.
	 *
	 * @param item the item to describe
	 * @return the formatted text
	 */
	private String formatNowPlaying(AudioItem item)
	{
		// A null item, or one with neither title nor URI, leaves this empty, and the result is
		// then the listening_to text with an empty argument.
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details follow the title in parentheses, comma-separated in artist, album, year
				// order. Title "Song", artist "A", year "1999", no album gives "Song (A, 1999)";
				// album "B" and year "2001" without artist give "Song (B, 2001)"; year alone gives
				// "Song (1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum)
					{
						// Neither artist nor album, so only the year can be in the parentheses;
						// hasYear is true here because the outer test passed.
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// URL items also carry the URI after a space, e.g. "Song (A) " followed by the
				// URI; other items use the title alone.
				nowPlaying = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				// Without a title, the URI itself is the description.
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Gets the full name of the specified ringtone type.
	 *
	 * @param ringtoneType ringtone type constant
	 * @return full name of the type
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int typeNameResId;
		// Only the three RingtoneManager types map to a name; any other value throws, so callers
		// must pass one of those.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeNameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeNameResId);
	}

	/**
	 * Sets the specified item in playlist as the current ringtone.
	 *
	 * @param itemIndex    position of item in playlist
	 * @param ringtoneType ringtone type
	 */
	private void setRingtone(int itemIndex, int ringtoneType)
	{
		// Checks run in order and each failure shows a toast and returns: storage not mounted, no
		// playlist, bad index, live stream, or a ringtone requested on a device without telephony.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem selectedItem = null;
		// An out-of-range index leaves selectedItem null and is reported like a missing item.
		if (playlist.isValidIndex(itemIndex))
		{
			selectedItem = playlist.getItem(itemIndex);
		}
		if (selectedItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		// Live streams have no fixed file to set as a sound.
		if (selectedItem.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		// Only the ringtone type needs telephony; notification and alarm sounds pass this check on
		// any device.
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// SetRingtoneService does the work; its outcome comes back as a RINGTONE_SET or ERROR
		// broadcast to SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.albelia.ringtonesminionoffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
		intent.putExtra("com.albelia.ringtonesminionoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.albelia.ringtonesminionoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Sets the specified item in the list as a ringtone, notification or alarm sound, first
	 * requesting permission to write to external storage if it has not been granted yet.
	 *
	 * @param requestCode one of the CONTEXT_MENU_SET_AS_* constants
	 * @param itemIndex   position of item in playlist
	 */
	private void checkPermissionAndSetRingtone(int requestCode, final int itemIndex)
	{
		// Stored before any prompt so the asynchronous permission result and the rationale dialog
		// can find which request and which row to resume.
		pendingRequestCode = requestCode;
		pendingRequestArg = itemIndex;
		// WRITE_EXTERNAL_STORAGE is required because setRingtone hands the item and the playlist
		// folder to SetRingtoneService only after checking external storage.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, the user first sees an
			// explanation; OK requests the permission with the stored code, Cancel or dismissal
			// forgets the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface di, int i)
							{
								switch (i)
								{
									case Dialog.BUTTON_POSITIVE:
										// The stored code becomes the permission request code, so
										// onRequestPermissionsResult receives 1, 2 or 3.
										ActivityCompat.requestPermissions(Audio325326.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case Dialog.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingRequestArg = -1;
										break;
									// Any other button also forgets the request.
									default:
										pendingRequestCode = -1;
										pendingRequestArg = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							}
						});
			}
			else
			{
				// No rationale needed; the result lands in onRequestPermissionsResult under the
				// same code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission already held, so the request is served immediately and the pending pair
			// is cleared.
			switch (requestCode)
			{
				case CONTEXT_MENU_SET_AS_RINGTONE:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_SET_AS_NOTIFICATION:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_SET_AS_ALARM_SOUND:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Asks the user for permission to modify system settings and opens the settings screen if granted.
	 *
	 * @param requestCode one of the CONTEXT_MENU_SET_AS_* constants
	 * @param itemIndex   position of item in playlist
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		// Stored so onActivityResult can retry through checkPermissionAndSetRingtone once the user
		// returns from the settings screen.
		pendingRequestCode = requestCode;
		pendingRequestArg = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface di, int i)
					{
						switch (i)
						{
							case Dialog.BUTTON_POSITIVE:
								// Opens the system page where the user can allow this package to
								// modify system settings.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.albelia.ringtonesminionoffline"));
								// The result returns under REQUEST_WRITE_SETTINGS;
								// onActivityResult then checks canWriteSettings itself.
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case Dialog.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 *
	 * @param maxAgeMillisecs maximum age of playlist that we will accept
	 */
	private void loadCachedPlaylist(long maxAgeMillisecs)
	{
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
		// PlaylistManagerReceiver turns into installing the list or expanding it.
		Intent intent = new Intent("com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.action.LOAD",
				null, this, Audio325326_PlaylistManager.class);
		intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", "Audio325326_playlist.json");
		// onCreate passes AUTOMATIC_CACHE_RESYNC_SPAN_MILLISECS (one day), or 0 when track info
		// was being shown or fetched before recreation; onRestart always passes one day.
		intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Displays track information returned by Shoutcast.
	 *
	 * @param item       an AudioItem representing the selected track
	 * @param trackData  a DownloadResult instance containing the track information, or null if not found
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult trackData)
	{
		// Cleared at once so a later cancel of the progress dialog finds no task; the dialog work
		// itself is posted to the main-thread handler, since a loader callback may call this
		// method.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		// The handler field is final and set at construction, so this post always happens.
		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio325326.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Stays empty unless stream data is present, which keeps that section hidden
					// in onPrepareDialog.
					String shoutcastInfo = "";
					// DownloadResult.empty() is compared by identity as the "no data" marker. Both it
					// and null show only the item title.
					if (trackData == null || trackData == DownloadResult.empty())
					{
						Audio325326.this.trackInfoTitle = item.title;
					}
					else
					{
						// With a song title, the item title and song title are separated by two
						// line separators, e.g. "Radio One" and "Tune" become "Radio One", a blank
						// line, then "Tune".
						String lineSeparator = System.getProperty("line.separator");
						Audio325326.this.trackInfoTitle = trackData.getSongTitle().length() > 0
								? item.title + lineSeparator + lineSeparator + trackData.getSongTitle()
								: item.title;
						// One line per statistic: online status, current and unique listeners,
						// peak, maximum, bitrate; online counts as true for any non-zero value.
						StringBuilder infoBuilder = new StringBuilder();
						infoBuilder.append(Audio325326.this.getString(trackData.online != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline));
						infoBuilder.append(lineSeparator).append(Audio325326.this.getString(R.string.metadata_current_listeners,
								trackData.currentListeners, trackData.uniqueListeners));
						infoBuilder.append(lineSeparator).append(Audio325326.this.getString(R.string.metadata_peak_listeners,
								trackData.peakListeners));
						infoBuilder.append(lineSeparator).append(Audio325326.this.getString(R.string.metadata_max_listeners,
								trackData.maxListeners));
						infoBuilder.append(lineSeparator).append(Audio325326.this.getString(R.string.metadata_bitrate,
								trackData.bitrate));
						shoutcastInfo = infoBuilder.toString();
					}
					Audio325326.this.trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for this dialog.
					Audio325326.this.trackInfoArtist = "";
					Audio325326.this.trackInfoAlbum = "";
					Audio325326.this.trackInfoYear = "";
					Audio325326.this.trackInfoDescription = item.description;
					// Scroll resets to the top for a new track; only recreation restores a saved
					// offset.
					Audio325326.this.trackInfoScrollY = 0;
					Audio325326.this.showingTrackInfo = true;
					Audio325326.this.showDialog(DIALOG_TRACK_INFO);
					Audio325326.this.hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Updates the status of the shuffle icon.
	 *
	 * @param currentMode the current shuffle mode
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode currentMode)
	{
		// SHUFFLE keeps the current drawable and uses the primary tint; SEQUENTIAL and any other
		// mode use the shuffle drawable with the secondary tint.
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			switch (currentMode)
			{
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Updates the current shuffle mode.
	 *
	 * @param shuffleMode new shuffle mode
	 * @param message     message to show to user, if any
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Applies the mode to the activity's list first, reshuffling it when shuffle is switched
		// on, and redraws rows so the new order shows.
		Playlist current = playlist;
		if (current != null)
		{
			current.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				current.shuffle();
			}
			if (recyclerView.getAdapter() != null)
			{
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
		// The service's list is updated separately because it may be a different instance from the
		// activity's.
		current = (audioService != null) ? audioService.getPlaylist() : null;
		if (current != null)
		{
			// Set mode on the service's playlist
			current.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is reshuffled only when there is no local playlist or its
				// order differs from the local one.
				if (playlist == null || !current.hasSameOrder(playlist))
				{
					current.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		// Save current shuffle mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored by enum name under PLAYLIST_MODE; getShuffleMode reads it back with
				// valueOf. commit writes synchronously.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Updates the status of the repeat icon.
	 *
	 * @param currentMode the current repeat mode
	 */
	private void updateRepeatIcon(Playlist.RepeatMode currentMode)
	{
		// OFF and any unlisted mode use the secondary tint; ONE_TRACK switches to the repeat-one
		// drawable; ONE_TRACK and ALL_TRACKS use the primary tint.
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			switch (currentMode)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Set repeat mode on audio service
		if (audioService != null)
		{
			// The mode goes to the service and the local playlist independently, since either may
			// be absent.
			audioService.setRepeatMode(repeatMode);
		}

		// Set repeat mode on playlist
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// Store current repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored by enum name under REPEAT_MODE, the key getRepeatMode reads.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one click listener, so callers switch on the button value; dismissing
	 * without a button calls the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Updates the status of the play and pause buttons.
	 *
	 * @param showPause whether we should display the Pause button
	 */
	private void updatePlayPauseButtons(boolean showPause)
	{
		// Pause shows only when the caller asks for it and the service is playing this activity's
		// list; every other case shows Play. Buttons are looked up lazily because the fields may
		// still be null.
		boolean isCurrent = showPause && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isCurrent)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isCurrent)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns whether the URL differs from the last stored bad URL.
	 */
	private boolean hasNewBadHtml(String url)
	{
		// A null URL yields false; with no stored value, any non-null URL yields true.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Returns whether a cached file exists for the specified URL.
	 */
	private boolean hasCachedFile(String url)
	{
		// Needs a connected cache service and a non-empty URL; the file path comes from the cache
		// service and is checked on disk.
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Hands the specified playlist to the audio service, keeping the service's current track
	 * if the service plays the same list.
	 *
	 * @param newPlaylist the playlist to hand over
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers pass the playlist field itself, so the content check below compares the
		// service's list with the new one.
		if (audioService == null || newPlaylist == null)
		{
			return;
		}
		// With no service list, the new playlist is simply handed over below.
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepareComparison();
			// Equal content leaves the current index as it is; only the playback state is copied
			// before handing over.
			if (!servicePlaylist.contentEquals(playlist))
			{
				// The service plays a different playlist, so it keeps that list and nothing is
				// handed over.
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
				{
					return;
				}
				// Set current track on our new playlist to be the same track as service playlist, if possible
				int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
				// The service's index is kept only when it points at the service's current item;
				// otherwise the current item is searched in the new list, first as an item and
				// then by URI, and -1 results when there is no current item or no match.
				if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex),
						audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						servicePlaylistIndex = newPlaylist.indexOf(currentItem);
						if (servicePlaylistIndex == -1)
						{
							servicePlaylistIndex = newPlaylist.indexOf(currentItem.uri);
						}
					}
					else
					{
						servicePlaylistIndex = -1;
					}
				}
				// An index not found or out of range leaves the new list's current index
				// unchanged.
				if (newPlaylist.isValidIndex(servicePlaylistIndex))
				{
					newPlaylist.setCurrentIndex(servicePlaylistIndex);
				}
			}
			// Copying the service's state lets rows show the real playback state of the list being
			// handed over.
			newPlaylist.playerState = audioService.getPlaybackState();
		}
		// Handing over happens without autoplay changes; startIndex is reset as in the other
		// handover paths.
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Coming back from the write-settings screen: when the permission is now held and a
		// request is pending, it resumes through the storage-permission check; otherwise the
		// pending request is forgotten.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Index 0 is a valid row, so only -1 marks an absent argument.
				if (pendingRequestCode != -1 && pendingRequestArg != -1)
				{
					checkPermissionAndSetRingtone(pendingRequestCode, pendingRequestArg);
				}
			}
			else
			{
				// The user declined, so the request is dropped.
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int viewId = view.getId();

		// Play hands the activity's list to the service and sends the play action with the current
		// index, or 0 without a playlist.
		if (viewId == R.id.play)
		{
			if (audioService == null)
			{
				return;
			}
			// The intent targets the service class with the service's own play action, so
			// startService delivers the command to the bound instance.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// A list with no current track passes getCurrentIndex's value through unchanged.
			intent.putExtra("com.albelia.ringtonesminionoffline.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
			intent.putExtra("com.albelia.ringtonesminionoffline.extra.PLAYER_TYPE", 0);
			startService(intent);
			getEventKey();
			getActivityTitleForAnalytics();
		}
		else if (viewId == R.id.pause)
		{
			if (audioService == null)
			{
				return;
			}
			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (viewId == R.id.stop)
		{
			if (audioService == null)
			{
				return;
			}
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (viewId == R.id.prev)
		{
			// When the service plays this list it changes track itself; otherwise only the local
			// current index moves and rows redraw, without any playback. isPlayingCurrentPlaylist
			// also guarantees audioService is non-null here.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else
			{
				// No service playback of this list and no playlist: report it.
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the
			// new state.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist index stored by onCreateItemContextMenu.
		int id = item.getItemId();
		// INVALID_POSITION (-1) means the item did not come from a row, so the base class handles
		// it.
		if (id == AdapterView.INVALID_POSITION)
		{
			return super.onContextItemSelected(item);
		}
		Intent intent = null;

		int groupId = item.getGroupId();

		// Every group listed here returns true even when its guards let nothing happen.
		switch (groupId)
		{
			// Track info only records the item and shows the progress dialog; onPrepareDialog then
			// starts the loader that fits the item.
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(id);
					if (item2 != null)
					{
						item2.type.isLiveStream();
						// Saved in the bundle, so a lookup in progress restarts after recreation.
						pendingTrackInfoItem = item2;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case CONTEXT_MENU_SET_AS_RINGTONE:
				if (ringtoneMenuEnabled)
				{
					// Without the write-settings permission the user is sent to the settings
					// screen first; the request then resumes in onActivityResult.
					if (canWriteSettings())
					{
						checkPermissionAndSetRingtone(CONTEXT_MENU_SET_AS_RINGTONE, id);
					}
					else
					{
						requestWriteSettingsPermission(CONTEXT_MENU_SET_AS_RINGTONE, id);
					}
				}
				break;

			case CONTEXT_MENU_SET_AS_NOTIFICATION:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetRingtone(CONTEXT_MENU_SET_AS_NOTIFICATION, id);
					}
					else
					{
						requestWriteSettingsPermission(CONTEXT_MENU_SET_AS_NOTIFICATION, id);
					}
				}
				break;

			case CONTEXT_MENU_SET_AS_ALARM_SOUND:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetRingtone(CONTEXT_MENU_SET_AS_ALARM_SOUND, id);
					}
					else
					{
						requestWriteSettingsPermission(CONTEXT_MENU_SET_AS_ALARM_SOUND, id);
					}
				}
				break;

			case CONTEXT_MENU_SHARE:
				if (shareMenuEnabled)
				{
					if (playlist != null)
					{
						AudioItem item3 = playlist.getItem(id);
						if (item3 != null)
						{
							// Share text comes from formatNowPlaying; the app name is the fallback
							// when it is empty.
							String shareText = formatNowPlaying(item3);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppThemeHelper.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			// Downloads only non-live, downloadable items. With the cache service connected the
			// call is direct; otherwise an intent carries the URI and AUTOPLAY true to start the
			// service.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// The direct call's last argument is true here and false for plain
						// download, matching the AUTOPLAY extra of each fallback intent.
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, true);
						}
						else
						{
							intent = new Intent("com.albelia.ringtonesminionoffline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.albelia.ringtonesminionoffline.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventKey();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// Same as download-and-play but with AUTOPLAY false.
			case CONTEXT_MENU_DOWNLOAD_TRACK:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, false);
						}
						else
						{
							intent = new Intent("com.albelia.ringtonesminionoffline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.albelia.ringtonesminionoffline.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs the connected cache service; without it this does nothing.
			case CONTEXT_MENU_STOP_DOWNLOAD:
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Both play entries play the row's track immediately.
			case CONTEXT_MENU_PLAY_NOW:
			case CONTEXT_MENU_PLAY_TRACK:
				playTrack(id);
				getEventKey();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the row is the current track of the list the service
			// plays.
			case CONTEXT_MENU_PAUSE:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case CONTEXT_MENU_REPLAY:
				if (audioService != null && playlist != null)
				{
					boolean handled = false;
					// For the current track the service seeks to 0 and the stored progress resets;
					// for any other row only the stored progress resets, and that needs the cache
					// service.
					boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (isCurrentlyPlaying)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// Seeking to 0 restarts the track in the service without a new play
						// command.
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUri(id), 0);
						}
						handled = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getItemUri(id), 0);
						handled = true;
					}
					// Rows redraw only when something was reset, so their progress display
					// changes.
					if (handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the downloaded file by URI, directly through the connected service or by
			// intent otherwise.
			case CONTEXT_MENU_DELETE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteDownload(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.albelia.ringtonesminionoffline.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			// Unknown groups go to the base class, whose answer is returned.
			default:
				return super.onContextItemSelected(item);
		}
		// Reached only by the groups handled above.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The base onCreate runs first and sets the content view through setContentView().
		setToolbarTitle(R.string.Audio325326_activity_title);

		// The control strip is a ViewStub inflated with R.layout.music_controls; when inflation
		// yields nothing the stub is hidden.
		ViewStub musicControlsZone = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsZone != null)
		{
			musicControlsZone.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps whatever id the inflated layout's root declares.
			musicControlsZone.setInflatedId(View.NO_ID);
			View musicControls = musicControlsZone.inflate();
			if (musicControls == null)
			{
				musicControlsZone.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when still null, and each listener is attached only if the
		// view exists in this layout.
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setOnClickListener(this);
		}
		ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			repeatIcon.setOnClickListener(this);
		}

		// The recycler is assumed present; setHasFixedSize tells it that content changes do not
		// change its own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 means the app-name resource has not been looked up yet.
		if (appNameResId == -1)
		{
			appNameResId = AppThemeHelper.getAppNameResId(this);
		}

		// True if track info was being shown or retrieved before the activity was recreated
		boolean trackInfoPending = false;

		// Restores track info state, status text and menu flags. A saved pending item also counts
		// as pending track info, which later changes the maximum cache age.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			this.showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			// A non-null item here means a lookup was running when the activity was destroyed;
			// onPrepareDialog restarts it when the progress dialog is restored.
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			// The title is reapplied only when text was saved.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		// Any play request from a previous instance is not carried over.
		awaitingExpand = false;
		// When the playlist manager is idle, this instance decides where the playlist comes from;
		// when it is busy, its result arrives later by broadcast.
		if (!Audio325326_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio325326_track_types,
					R.array.Audio325326_track_files);
			// Expandable lists keep the refresh action and start with the saved playlist file.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 0 is passed when track info was being shown or fetched, otherwise one day.
				loadCachedPlaylist(!showingTrackInfo && !trackInfoPending
						? AUTOMATIC_CACHE_RESYNC_SPAN_MILLISECS
						: 0L);
			}
			else
			{
				// Non-expandable lists are built here from the files, titles, descriptions and
				// types arrays, with the stored modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio325326/playlist_807142_245788_325326";
				expander.addTracks(this,
						R.array.Audio325326_track_files,
						R.array.Audio325326_track_titles,
						R.array.Audio325326_track_descriptions,
						R.array.Audio325326_track_types);
				expander.type = Playlist.PlaylistType.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start the expandable flag is recomputed; after recreation the saved value
			// stands.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio325326_track_types,
						R.array.Audio325326_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Make sure refresh progress action is displayed if playlist is expanding
			if (Audio325326_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is stored only when a default display is available.
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 takes the colors from the toolbar theme; onToolbarSwatchReady may apply a swatch
		// color later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// An indeterminate progress dialog shown while track info loads; cancelling it cancels
			// the loader and forgets the item.
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling does nothing if no task is running, for example after showTrackInfo
				// already dropped it.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// removeDialog drops the cached dialog, so the next showDialog builds it
						// again and onPrepareDialog runs with the new item.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			// The track info dialog's view is kept in trackInfoView, so onPrepareDialog can fill
			// it and onSaveInstanceState can read its scroll offset.
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated with no parent since the AlertDialog supplies the container.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Creates playlist options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the share action always shows in the toolbar with its icon;
		// otherwise it is removed.
		if (shareOptionEnabled)
		{
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null)
			{
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null)
				{
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when a refresh action is needed, and a spinner requested
		// earlier by showRefreshProgress is applied now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// refreshMenuItem must be set before showRefreshProgress, which uses it.
			if (progressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class's three-argument variant finishes the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Release resources before exiting activity.
	 */
	@Override
	protected void onDestroy()
	{
		// Cancels any track info loader, stops the pause blinker and drops the service reference;
		// unbinding already happened in onStop.
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		// Stopping the blinker here ends its toggling once the activity is gone.
		progressBlinker.stop();
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		// Handle item selection
		boolean handled = false;
		// Stop sends the service's stop action when connected; the item counts as handled either
		// way.
		if (itemId == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
		}
		else if (itemId == R.id.refresh)
		{
			// Save first visible list item in case we need to restore it later
			savePlaybackState();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if (itemId == R.id.share)
		{
			// Share text prefers the service's now-playing text, ignoring the no_track
			// placeholder, and appends the URL for URL items; without a service track it formats
			// the local current item; with nothing at all it names the app.
			String nowPlaying = "";
			// hasTrack is checked before reading the service's text, so an idle service falls
			// through to the local playlist.
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				// The no_track placeholder is not treated as a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					nowPlaying = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				// The URL is added even when no title was found, giving the URL alone.
				if (item2 != null && item2.isUrl())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += item2.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// getCurrentIndex is not -1 here, so the playlist has a current item.
				AudioItem item2 = playlist.getCurrentItem();
				nowPlaying = formatNowPlaying(item2);
			}
			// Fallback: the listening_to text with the app name.
			if (nowPlaying.length() == 0)
			{
				nowPlaying = getString(R.string.listening_to, AppThemeHelper.getAppName(this, appNameResId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
			handled = true;
		}
		else if (itemId == R.id.goto_current_track)
		{
			// This item only reports that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (itemId == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (itemId == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (itemId == R.id.repeat_mode_off)
		{
			// Repeat menu items apply and count as handled only when a playlist exists.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The visible list position and playback state are written each time the activity leaves
		// the foreground.
		savePlaybackState();
		// Not retaining the instance unless a configuration change says otherwise
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			// Decides how to fetch the pending item's info and starts it; results come back
			// through the callback classes, which lead to showTrackInfo.
			case DIALOG_GETTING_TRACK_INFO:
				AudioItem infoItem = pendingTrackInfoItem;
				// No pending item, for example a restored dialog with nothing to look up: an error
				// runnable is posted instead of a loader.
				if (infoItem == null)
				{
					if (handler != null)
					{
						handler.post(new Audio325326_TrackInfoErrorRunnable(this));
					}
					break;
				}
				// Live streams get stream metadata, but only when the URI differs from the stored
				// one; otherwise the dialog shows with DownloadResult.empty(), which shows only
				// the title.
				if (infoItem.type.isLiveStream())
				{
					if (hasNewBadHtml(infoItem.uri))
					{
						pendingTrackInfoItem = infoItem;
						Audio325326_TrackInfoDownloadListener streamCallback = new Audio325326_TrackInfoDownloadListener(this, infoItem);
						TrackInfoLookup trackLookup = new TrackInfoLookup(streamCallback);
						trackInfoTask = trackLookup;
						trackLookup.execute(infoItem.uri);
					}
					else
					{
						// The empty result skips the statistics block in showTrackInfo.
						showTrackInfo(infoItem, DownloadResult.empty());
					}
					break;
				}
				pendingTrackInfoItem = infoItem;
				Audio325326_TrackInfoLoadedCallback callback = new Audio325326_TrackInfoLoadedCallback(this, infoItem);
				// Asset items read tags from the packaged file through a file descriptor; other
				// items load from their URI.
				if (infoItem.isAsset())
				{
					AssetTrackInfoLoader assetLoader = new AssetTrackInfoLoader(callback);
					trackInfoTask = assetLoader;
					try
					{
						String assetSrcFile = infoItem.uri;
						// A non-empty playlist folder is joined with "/": folder "sounds" and URI
						// "a.mp3" give "sounds/a.mp3"; no folder or an empty one uses the URI as
						// the asset path.
						String assetFolder = playlist != null ? playlist.folder : null;
						String assetPath = assetFolder != null && !"".equals(assetFolder)
								? assetFolder + "/" + assetSrcFile
								: assetSrcFile;
						assetLoader.execute(getAssets().openFd(assetPath));
					}
					catch (IOException ex)
					{
						// openFd failed, so no loader runs; state is cleared and a reset runnable
						// is posted for the item.
						ex.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Audio325326_TrackInfoResetRunnable(this, infoItem));
						}
					}
					break;
				}
				// Any other item is looked up through the URL loader.
				UrlTrackInfoLoader urlLoader = new UrlTrackInfoLoader(callback);
				trackInfoTask = urlLoader;
				urlLoader.execute(infoItem.uri);
				break;

			case DIALOG_TRACK_INFO:
				// Nothing is filled when the dialog is not meant to be showing or its view has not
				// been created.
				if (!showingTrackInfo || trackInfoView == null)
				{
					return;
				}
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// An empty title shows the track_has_no_title text.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown together only when its text
				// is non-empty, and hidden together otherwise; the same pattern repeats for album,
				// year, stream info and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Only the description restores the scroll offset, since it is the section
						// that can be long.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so it runs after the new text is laid out; before layout the
							// scroll view's content height may not yet allow the saved offset.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null)
		{
			SubMenu shuffleMenu = shuffleModeMenu.getSubMenu();
			if (shuffleMenu != null)
			{
				// Checks the radio item that matches the stored shuffle mode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null)
		{
			SubMenu repeatMenu = repeatModeMenu.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				// Checks the repeat item for the stored mode; repeat_mode_off is the default if
				// the switch matches nothing.
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatItem = repeatMenu.findItem(id);
				if (repeatItem != null)
				{
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 come from checkPermissionAndSetRingtone; a grant resumes setRingtone with
		// the stored row index, a denial does nothing.
		switch (requestCode)
		{
			case CONTEXT_MENU_SET_AS_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case CONTEXT_MENU_SET_AS_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case CONTEXT_MENU_SET_AS_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is forgotten on every result, including codes passed to the base
		// class.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For expandable lists the stored manager status picks the action: EXPANDED expands again,
		// SAVED reloads the file with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio325326_PlaylistManager.readStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadCachedPlaylist(AUTOMATIC_CACHE_RESYNC_SPAN_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining this instance; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save instance state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is saved only while a lookup is pending; onCreate treats its presence as
		// pending track info.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}

		outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// the last stored value is kept and not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is reread each time the activity becomes visible.
		streamType = PodcastPreferences.getPlayerType(this);

		// Starts binding only when neither bound nor binding, so repeated onStart calls bind once.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.albelia.ringtonesminionoffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.albelia.ringtonesminionoffline.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// resets the field, keeping registrations paired.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.albelia.ringtonesminionoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.albelia.ringtonesminionoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.albelia.ringtonesminionoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.albelia.ringtonesminionoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.albelia.ringtonesminionoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.albelia.ringtonesminionoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.albelia.ringtonesminionoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the seek bar with whatever the service state is at this point; before the
		// connection completes it stays disabled.
		bindSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Expandable playlists are saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio325326_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		// Cancelling the sync task stops its loop at the next isCancelled check, and onPostExecute
		// then skips the redraw.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds when a bind is complete or still pending, then resets both flags.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references are dropped, so later code looks them up again.
		titleView = null;
		seekBar = null;
		// Also clears progressWhenReady, so a spinner is not reshown by the next menu.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor)
	{
		// -1 means no swatch color; the control strip keeps its background, and theme colors are
		// still applied with the given text color.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			// Set control strip background to toolbar color
			LinearLayout musicControlStrip = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlStrip != null)
			{
				musicControlStrip.setBackgroundColor(toolbarColor);
			}
		}
		// textColor becomes the primary tint when it is not -1.
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio325326_activity_title);
	}

	/**
	 * Returns a name for the type of stream this activity plays, to use for analytics or logging purposes.
	 *
	 * @return the stream type name
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return AUDIO_TYPE;
	}

	/**
	 * Returns whether to handle custom actions for a window with a custom color
	 *
	 * @return true if handling custom actions for a window with a custom color
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns whether this is a detail activity.
	 *
	 * @return true if this is a detail activity, false otherwise
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isThemeEnabled(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null)
		{
			// A stored name that is not a RepeatMode constant makes valueOf throw
			// IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		// valueOf never returns null, so this fallback to the playlist, then the service, then OFF
		// applies only when getPrefs returns null.
		if (repeatMode == null)
		{
			repeatMode = playlist != null ? playlist.repeatMode
					: audioService != null ? audioService.getRepeatMode()
					: Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			shuffleMode = playlist != null ? playlist.shuffleMode
					: audioService != null ? audioService.getShuffleMode()
					: Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings()
	{
		// Before Android M no runtime grant exists for system settings, so writing counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void applyThemeColors(int appliedPrimaryColor)
	{
		// -1 takes the primary color from the toolbar theme's foreground; a theme attribute that
		// resolves to 0 leaves the previous color.
		if (appliedPrimaryColor == -1)
		{
			int themeToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeToolbarTheme != 0)
			{
				this.primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeToolbarTheme));
			}
		}
		else
		{
			this.primaryColor = appliedPrimaryColor;
		}
		// The secondary color starts equal to the primary one and is replaced by a theme-derived
		// variant when the toolbar theme resolves.
		this.secondaryColor = primaryColor;
		// Resolved a second time because the first lookup happens only on the -1 path.
		int themeToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeToolbarTheme != 0)
		{
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeToolbarTheme), primaryColor);
		}

		// Button icons
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Track name and time
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(primaryColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
		{
			time.setTextColor(primaryColor);
		}

		// Previous and next buttons
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null)
		{
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null)
		{
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat mode
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Total time
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setTextColor(primaryColor);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// Created once with empty text and reused; the text is set before each show.
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{

				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Asks the playlist manager to expand the playlist.
	 */
	private void expandPlaylist()
	{
		// Result comes back as PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING, both
		// handled by PlaylistManagerReceiver.
		Intent refreshAction = new Intent("com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio325326_PlaylistManager.class);
		// Only the key, type, modes and class name are set here; tracks come from the resource ids
		// passed in the extras.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio325326/playlist_807142_245788_325326";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The template playlist is passed to the manager through its static slot before the
		// service starts.
		Audio325326_PlaylistManager.setLastPlaylist(expander.build());
		refreshAction.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio325326_track_files);
		refreshAction.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio325326_track_titles);
		refreshAction.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio325326_track_descriptions);
		refreshAction.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio325326_track_types);
		refreshAction.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", "Audio325326_playlist.json");
		// The manager saves the expanded list to the same file, which is why the receiver does not
		// save again after expanding.
		refreshAction.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refreshAction);
		// Shows the spinner now or, before the menu exists, marks it for onCreateOptionsMenu.
		showRefreshProgress();
	}

	/**
	 * Refreshes display of current playlist.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The first call creates the adapter with this activity as context and listeners; later
		// calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio325326);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore user's previous list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// Restores the list position written by savePlaybackState, defaulting to the top.
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// A pending play request starts track 0 only when the service is stopped, or paused on a
		// different list; the request is cleared either way.
		if (awaitingExpand && playlist != null && audioService != null)
		{
			Playlist serviceItems = audioService.getPlaylist();
			boolean playlistIsSame = playlist.isSamePlaylist(serviceItems);
			// A service paused on this same list is left paused.
			if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame))
			{
				playTrack(0);
			}
			awaitingExpand = false;
		}
	}

	/**
	 * Gets the activity's preferences.
	 *
	 * @return an instance of android.content.SharedPreferences
	 */
	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes live in this named preference file, while list position and
		// player state go to getPreferences, the activity's own file.
		return getSharedPreferences("com.albelia.ringtonesminionoffline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Saves the current user list position and playback state.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null)
		{
			return;
		}
		// NO_POSITION (-1), for example an empty list, is stored as 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
		{
			index = 0;
		}
		// Written to the activity's own preferences, which refreshPlaylistView reads back.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				if (playlist != null)
				{
					// Player state is stored by enum name together with the current track index.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service exists and its list is the same playlist as this activity's.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Starts playing the specified track.
	 */
	private void playTrack(int index)
	{
		// The local current index moves even when nothing can be played.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// The adapter's item serves as the validity check: no adapter or no item at that index
		// means nothing is sent.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playItem = adapter != null ? adapter.getItem(index) : null;
		if (playItem != null && audioService != null)
		{
			// The service receives the list without autoplay, and the play action carries the
			// chosen index.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.albelia.ringtonesminionoffline.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing titleView makes bindSeekBar fetch the now-playing text from the service
			// again.
			titleView = null;
			// When not bound yet, binding with the same intent lets onServiceConnected finish the
			// setup; when bound, the seek bar is refreshed at once.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				bindSeekBar();
			}
		}
	}

	/**
	 * Binds seek bar to audio service.
	 */
	private void bindSeekBar()
	{
		// Looked up fresh each time because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}
		// The bar is enabled only while the service plays this activity's list, so dragging cannot
		// seek another list's track.
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				// Max is the track duration in the units getPosition reports, so progress and max
				// share a scale.
				seekBar.setMax(audioService.getDuration());
				// The title is refreshed only when the view reference was dropped, as playTrack
				// and onStop do.
				if (titleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				String formattedTime;
				// -1 means no position is known; the bar and label then show the start.
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					formattedTime = TimeFormatter.format(seekPosition);
				}
				else
				{
					seekBar.setProgress(0);
					formattedTime = "0:00";
				}
				setCurrentTime(formattedTime);
				int duration = audioService.getDuration();
				formattedTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
				setTotalTime(formattedTime);
				// Starts the once-a-second updater only while playing.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			// A new listener is installed on each call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags seek; programmatic setProgress calls from the updater also
					// reach this callback with fromUser false.
					if (fromUser)
					{
						if (audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// Play and pause visibility follow the service's playing flag.
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			// Disabled while no service or while the service plays another list.
			seekBar.setEnabled(false);
		}
	}

	/**
	 * Sets track title to the specified text.
	 *
	 * @param text the title of the track
	 */
	private void setTrackTitle(String text)
	{
		// Kept for onSaveInstanceState even when no title view exists.
		this.statusText = text;
		if (this.titleView == null)
		{
			this.titleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.titleView != null)
		{
			this.titleView.setText(text);
		}
	}

	/**
	 * Sets total time display to the specified text.
	 *
	 * @param text the total time of the track
	 */
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets current time display to the specified text.
	 *
	 * @param text the current time in the track
	 */
	private void setCurrentTime(String text)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Shows the refresh progress on the refresh action, or remembers to do so once the action exists.
	 */
	private void showRefreshProgress()
	{
		// Without the refresh item, the request is remembered and onCreateOptionsMenu applies it.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			// Served now, so the menu must not apply it again.
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	/**
	 * Hides the refresh progress on the refresh action.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Cleared even without a menu item, so a pending spinner is forgotten.
		progressWhenReady = false;
	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist()
	{
		// The playlist object goes to the manager through its static slot, and the intent only
		// names the file.
		Intent saveAction = new Intent("com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.action.SAVE", null,
				this, Audio325326_PlaylistManager.class);
		saveAction.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", "Audio325326_playlist.json");
		// Set before startService so the manager finds the list when it handles the action.
		Audio325326_PlaylistManager.setLastPlaylist(playlist);
		startService(saveAction);
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Builds the menu only for valid rows; the row index becomes the item id of every entry.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires telephony, matching the check in setRingtone.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(CONTEXT_MENU_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(CONTEXT_MENU_SET_AS_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Registered nowhere in this class; receives nothing and does nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the service's state, position, now-playing text and error broadcasts registered in
	 * onStart.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so only this list's playback moves
			// this screen.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			if ("com.albelia.ringtonesminionoffline.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.STATE");
				intent.getIntExtra("com.albelia.ringtonesminionoffline.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
				switch (state)
				{
					// Playing rebinds the seek bar, which restarts the position updater, shows
					// Pause and ends the blinking label.
					case Playing:
						bindSeekBar();
						updatePlayPauseButtons(true);
						if (progressBlinker != null && currentTimeView != null)
						{
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows Play and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
						break;
					// Stopped rewinds bar and label to 0:00, shows Play, ends blinking, and blanks
					// the title unless it shows the no_track placeholder.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) Audio325326.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (progressBlinker != null && currentTimeView != null)
						{
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;
					// Preparing shows the new track's text and Pause before playback starts, with
					// position reset to 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (progressBlinker != null && currentTimeView != null)
						{
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
				}
				// Every state change redraws rows so their playing indicator follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.albelia.ringtonesminionoffline.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position broadcasts update the bar and label only when a seek bar is present.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.albelia.ringtonesminionoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.albelia.ringtonesminionoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newText = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder.
				if (newText == null || newText.length() == 0)
				{
					newText = getString(R.string.no_track);
				}
				else
				{
					// While stopped, a new non-empty text blanks the title unless it shows the
					// placeholder.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						newText = "";
					}
				}
				setTrackTitle(newText);
			}
			else if ("com.albelia.ringtonesminionoffline.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.albelia.ringtonesminionoffline.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the service's two outcomes; both are accepted without any change
	 * to the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.albelia.ringtonesminionoffline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do
			}
			else if ("com.albelia.ringtonesminionoffline.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do
			}
		}
	}

	/**
	 * Receives the playlist manager's results and installs loaded or expanded playlists.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// samePlaylist is computed before the field is replaced, so it compares the service's
			// list with the previous local one; it is false when the service is not connected.
			if ("com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// True if the service has no playlist or already plays our playlist
				boolean samePlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				// Save repeat and shuffle mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the loaded list through its static slot rather than in the
				// intent.
				Playlist loadedPlaylist = Audio325326_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null)
				{
					// The user's stored modes override whatever the loaded list carried.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing before refreshing the view lets the new list pick up the service's
					// current track and state.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saved again right after loading, using the same file.
					savePlaylist();
					// When the service had no list or played the previous one, it receives the new
					// instance.
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					bindSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (progressBlinker != null)
							{
								progressBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so it is rebuilt by expanding.
				expandPlaylist();
			}
			else if ("com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// True if the service has no playlist or already plays our playlist
				boolean samePlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				// Save repeat and shuffle mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Same installation steps as after loading, but without saving, since expansion
				// already asked the manager to save.
				Playlist expandedPlaylist = Audio325326_PlaylistManager.getLastPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when no expanded list was available.
				hideRefreshProgress();
			}
			else if ("com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to be done here
			}
			else if ("com.albelia.ringtonesminionoffline.Audio325326.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// valueOf throws if the STATUS extra is not a PlaylistStatus name; only an
					// expansion error changes the screen, by hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							// Nothing to be done here
							break;
						// Load and save errors are ignored, but a failed expansion must end the
						// spinner that expandPlaylist started.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Synchronizes the cache index with the items in the activity's playlist.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and both
		 * services through it.
		 */
		Audio325326 activity;

		@Override
		protected Object doInBackground(Object[] arg0)
		{
			boolean listNeedsRefresh = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// When storage is unavailable, every entry marked cached is marked not downloaded
				// even if its file exists.
				boolean keepCachedFiles = NetworkPolicy.isStorageAvailable();
				boolean autoDownloadEnabled = NetworkPolicy.isAutoDownloadAllowed();
				if (activity.audioService != null)
				{
					// With the service playing another list, updateCurrent is false and
					// currentItem is AudioItem.empty(), so no row is treated as current.
					boolean updateCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = updateCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int songs = activity.playlist.size();
					// Each pass checks isCancelled, so cancelling in onStop stops the loop at the
					// next item.
					for (int i = 0; i < songs && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
						{
							continue;
						}
						String uri = audioItem.uri;
						// Compared once per item and used both for resetting stale playing states
						// and for setting the current item's state.
						boolean isCurrent = audioItem.matches(currentItem);
						if (activity.cacheService.contains(uri))
						{
							CacheItem entry = activity.cacheService.getItem(uri);
							// An entry marked cached whose file is missing, or any cached entry
							// while storage is unavailable, is marked not downloaded.
							if (entry.cached && !(keepCachedFiles && activity.hasCachedFile(uri)))
							{
								activity.cacheService.setDownloaded(uri, false);
								listNeedsRefresh = true;
							}
							CacheItem.CacheState state = entry.state;
							// Queued entries start downloading when auto-download is allowed, for
							// downloadable non-live items only.
							if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								{
									activity.cacheService.download(audioItem.uri, false, false);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!updateCurrent || !isCurrent))
							{
								// A PLAYING or STREAMING entry that is not the current track is
								// reset to STOPPED; with updateCurrent false every such entry is
								// reset.
								activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								listNeedsRefresh = true;
							}
						}
						// The current item's state is taken from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (updateCurrent && isCurrent)
						{
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying())
							{
								newState = activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
							}
							else if (activity.audioService.isPaused())
							{
								newState = CacheItem.CacheState.PAUSED;
							}
							else
							{
								// Neither playing nor paused: the current item's state is left as
								// it is.
								continue;
							}
							activity.cacheService.setState(uri, newState);
							listNeedsRefresh = true;
						}
					}
				}
				else
				{
					// Without a service connection only the cached-file check runs.
					int songs = activity.playlist.size();
					for (int i = 0; i < songs && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
						{
							continue;
						}
						String uri = audioItem.uri;
						if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached
								&& !(keepCachedFiles && activity.hasCachedFile(uri)))
						{
							activity.cacheService.setDownloaded(uri, false);
							listNeedsRefresh = true;
						}
					}
				}
			}
			// The flag tells onPostExecute whether rows need redrawing.
			return new Boolean(listNeedsRefresh);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object info)
		{
			Boolean listNeedsRefresh = (Boolean) info;
			// Rows redraw only when an entry changed and the task was not cancelled.
			if (!isCancelled() && listNeedsRefresh && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
