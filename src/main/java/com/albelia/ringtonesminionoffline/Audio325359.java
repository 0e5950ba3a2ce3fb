/*
 * Shows a playlist of audio tracks taken from resource arrays, lets the user play them through a
 * bound AudioService, and can set a track as the ringtone, notification sound or alarm sound.
 * onCreate either builds the playlist directly from the arrays or asks Audio325359_PlaylistManager
 * to load a saved copy. The manager answers with broadcasts that PlaylistManagerReceiver turns
 * into a new `playlist`, which is then synced with the service and pushed into the RecyclerView
 * adapter. onStart binds the service and registers three receivers, and onStop unbinds and
 * unregisters them. AudioServiceReceiver keeps the play and pause buttons, seek bar and title in
 * step with the service. A set-sound request passes through a write-settings check and a
 * storage-permission check, with pendingRequestCode and pendingTrackIndex carrying it across each
 * asynchronous step.
 */
package com.albelia.ringtonesminionoffline;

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
 * Implements its own button clicks plus the adapter's row-click and row-context-menu callbacks,
 * which is why refreshPlaylistView can pass this activity as every listener when it builds the
 * PlaylistAdapter.
 */
public class Audio325359 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    // -----------------------------------------------------------------------------------------------------------------
    // Inner classes
    //

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the five playback broadcasts registered in onStart. Only STATE_CHANGED,
         * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR change anything on screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // The check runs before the action is examined. While the service plays some other
            // playlist, every broadcast is dropped, including error messages, so this screen's
            // seek bar and title never track a different playlist.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.albelia.ringtonesminionoffline.broadcast.STATE_CHANGED".equals(action))
            {
                // The state arrives as the name of a PlaybackState constant. Enum.valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                String stateString = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.STATE");
                intent.getIntExtra("com.albelia.ringtonesminionoffline.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                // Preparing means a new track may be loading, so the title is refreshed from the
                // service. Passing true to updatePlayPauseButtons already shows the pause button,
                // and the time is rewound to 0:00 before the first position update arrives.
                case Preparing:
                    // change title because we have a potentially new track
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    
                    updatePlayPauseButtons(true);
                    stopBlinking();
                            
                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                    break;

                // On a stop the title is cleared, unless it already shows the no-track
                // placeholder, in which case that text stays visible.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                            
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");

                    break;
                    
                // Playing restarts the once-per-second position updater through updateSeekBar and
                // ends any paused blinking.
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    
                    // blink the "current time" field while paused
                    startBlinking();
                    break;

                default:
                    break;
                }

                // The rows are redrawn after every state change so each row can show its play
                // state. recyclerView has no null check here, so it must have been found in
                // onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.albelia.ringtonesminionoffline.broadcast.POSITION_CHANGED".equals(action))
            {
                // onStop sets seekBar to null, so a position broadcast that arrives after that is
                // ignored. The position is in the same units as the maximum that updateSeekBar
                // takes from getDuration, so it maps straight onto the bar.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.albelia.ringtonesminionoffline.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.albelia.ringtonesminionoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.NOW_PLAYING_TEXT");
                
                // Non-empty text is still blanked while the service is stopped and the title isn't
                // the no-track placeholder, which matches the Stopped branch above. Null or empty
                // text shows the placeholder instead.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.albelia.ringtonesminionoffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.albelia.ringtonesminionoffline.broadcast.ERROR".equals(action))
            {
                // The service's error message takes the place of the title. If the message is
                // missing, the title stays unchanged.
                String errorMessage = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.ERROR_MESSAGE");
                
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.albelia.ringtonesminionoffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.albelia.ringtonesminionoffline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // The manager reports the outcome of load, expand and save requests through these
            // actions. onCreate, onRestart and the refresh menu item start those requests.
            if ("com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before `playlist` is replaced, so the service's playlist is compared
                // with the old one. A connected service that holds no playlist also counts as the
                // same.
                boolean isSamePlaylist = (audioService != null &&
                                          (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // use the stored repeat and shuffle modes rather than whatever the loaded playlist carries
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();

                // The manager hands the result over through a static current-playlist slot, not
                // through the intent. If that slot is null, the playlist on screen is kept.
                Playlist newPlaylist = Audio325359_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the view refresh so the new playlist already carries the
                    // service's current index and player state when the rows are drawn.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded playlist, with the stored modes applied, is sent straight back to
                    // the manager to be saved. savePlaylist puts it in the static slot again
                    // before starting the request.
                    savePlaylist();

                    // only hand the playlist to the service if it already holds the same one
                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Looks the seek bar up again and enables it only if the service now plays
                    // this playlist.
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        // if we're paused, blink the current time
                        startBlinking();
                    }
                }
            }
            else if ("com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expansion ends in either a PLAYLIST_EXPANDED or an ERROR broadcast, and both
                // stop the refresh animation that expandPlaylist starts.
                expandPlaylist(); // no previous playlist, expand a new one
            }
            else if ("com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load, except there is no savePlylist call here, because
                // expandPlaylist already asks the manager to save after expanding. The refresh
                // animation stops whether or not a playlist came back.
                boolean isSamePlaylist = (audioService != null &&
                                          (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // use the stored repeat and shuffle modes rather than whatever the expanded playlist carries
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();

                Playlist newPlaylist = Audio325359_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus doesn't define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // Only an expansion error needs a response here, because expansion is the only
                    // request that started the refresh animation.
                    switch (status)
                    {
                    case ERROR_SAVING:
                        break;

                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Background pass that reconciles the cache service's per-track records with the playlist and
     * with the service's live playback state. It returns whether any record changed, so
     * onPostExecute can redraw the list only when needed. All access goes through its `activity`
     * field, which must be set before execute, and the activity's fields are read from the worker
     * thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        Audio325359 activity;
        
        @Override
        protected final Boolean doInBackground(Object[] params)
        {
            // Stays false when there is no playlist or no cache service, so the list isn't
            // redrawn.
            boolean wasChanged = false;
            
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean storageAvailable = NetworkPolicy.isStorageAvailable();
                boolean downloadAllowed = NetworkPolicy.isAutoDownloadAllowed();
                
                if (activity.audioService != null)
                {
                    // The service's current item counts only when the service holds this same
                    // playlist. Otherwise every row is compared with AudioItem.empty().
                    boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isSame ? activity.audioService.getCurrentItem() :
                                             AudioItem.empty());
                    
                    // isCancelled is checked on every pass, so onStop's cancel(true) stops the
                    // loop between two tracks.
                    for (int i = 0, c = activity.playlist.size(); i < c && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if (item != null)
                        {
                            String path = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);
                            
                            if (activity.cacheService.contains(path))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                
                                // drop kept entries whose cached file can't be used
                                if (cacheItem.cached && !(storageAvailable && activity.isCacheFilePresent(path)))
                                {
                                    activity.cacheService.setDownloaded(path, false);
                                    wasChanged = true;
                                }
                                
                                CacheItem.CacheState cacheState = cacheItem.state;
                                
                                // A queued entry starts downloading only when auto-download is
                                // allowed and the track is downloadable and not a live stream. The
                                // last argument is false, so a download started here doesn't start
                                // playback.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && !
                                         (isSame && isCurrentTrack))
                                {
                                    activity.cacheService.setState(path, CacheItem.CacheState.STOPPED);
                                    wasChanged = true;
                                }
                            }
                            
                            // The current track's entry is then set from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. When the service is
                            // doing neither, continue skips the update and leaves wasChanged as it
                            // was.
                            if (isSame && isCurrentTrack)
                            {
                                CacheItem.CacheState cacheState;
                                
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    else
                                        cacheState = CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }
                                
                                activity.cacheService.setState(path, cacheState);
                                wasChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected playback service only the file-presence check runs.
                    // Playback states stay as they are, because there is nothing to compare them
                    // with.
                    for (int i = 0, c = activity.playlist.size(); i < c && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if (item != null)
                        {
                            String path = item.uri;
                            
                            if (activity.cacheService.contains(path) &&
                                activity.cacheService.getItem(path).cached &&
                                !(storageAvailable && activity.isCacheFilePresent(path)))
                            {
                                activity.cacheService.setDownloaded(path, false);
                                wasChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            
            return new Boolean(wasChanged);
        }
        
        @Override
        protected final void onCancelled()
        {
        }
        
        @Override
        protected final void onPostExecute(Boolean wasChanged)
        {
            // A cancelled task or an unchanged cache skips the redraw. recyclerView and its
            // adapter may both be missing, so both are checked.
            if (!isCancelled() && wasChanged.booleanValue())
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    // -----------------------------------------------------------------------------------------------------------------
    // Member variables
    //
    
    // - Constants -----------------------------------------------------------------------------------------------------
    
    private static final String PLAYLIST_FILENAME = "Audio325359_playlist.json";
    /**
     * Passed to the cache service's loadCache as soon as that service connects. The playlist file
     * name, by contrast, goes out with every load, save and expand request.
     */
    private static final String CACHE_FILENAME = "Audio325359_cache.dat";
    
    // only one toast, reused, to cut down on toast spam
    private Toast toast = null;
    
    private static boolean sFirstRun = true;
    
    /**
     * -1 means not read yet. onCreate fills it once from the application label resource.
     */
    int appNameResId = -1;
    
    /**
     * Request code of the pending set-sound request: 1 ringtone, 2 notification sound, 3 alarm
     * sound, or -1 when nothing is pending. It is the same code as the context-menu group and the
     * permission request.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index of the pending set-sound request, or -1.
     */
    private int pendingTrackIndex = -1;
    
    // - Member variables ----------------------------------------------------------------------------------------------
    
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist this screen shows. It is replaced on each manager broadcast, and by the
     * service's own instance when that is the same playlist, so it may be the very object the
     * service is playing.
     */
    private Playlist playlist;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * The context-menu entry flags are read both when the menu is built and again when a selection
     * is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true; // enabled in context menu
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareMenuEnabled = true; // enabled for options menu
    
    /**
     * Reset to false in onCreate. When set, the next service connection or refreshPlaylistView
     * starts the first track and then clears the flag.
     */
    private boolean refreshPending;
    
    /**
     * True when the playlist comes through the manager service (load, expand, save) rather than
     * being built directly in onCreate. It is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    
    // true when the refresh animation should start as soon as the refresh menu item is available
    private boolean startProgressWhenReady;
    
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    
    /**
     * Set true when the base class is asked for a retained instance, and back to false on the next
     * onPause.
     */
    private boolean retainingConfig;
    
    // - Instance variables --------------------------------------------------------------------------------------------
    private MenuItem refreshMenuItem;
    
    // service connection objects for the audio and cache background services
    private ServiceConnection playbackServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast assumes the service returns a ServiceBinder. That holds only for a service
            // running in this process.
            ServiceBinder binder = (ServiceBinder) service;
            
            // The binder holds the service through serviceRef. The value read here is kept until
            // onDestroy, even after onStop unbinds.
            audioService = (AudioService) binder.serviceRef.get();
            playbackServiceBound = true;
            
            // Binding is asynchronous, so in onStart audioService may still be null. The seek bar,
            // the blinking and the mode icons are therefore refreshed again here, once the service
            // exists.
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();
            
            if (playlist != null && audioService != null)
            {
                Playlist other = audioService.getPlaylist();
                
                // A service that already holds a non-empty playlist keeps it. When it is the same
                // playlist, this activity adopts the service's instance so both share position and
                // order, and a different playlist is left alone. A service with no playlist gets
                // this activity's playlist with autoplay off.
                if (other != null && other.size() != 0)
                {
                    // take over the service's instance of the same playlist
                    if (playlist.isSamePlaylist(other))
                    {
                        playlist = other;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        
                        if (adapter != null)
                            adapter.setPlaylist(other);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                    
                // A refresh that arrived before the service connected starts the first track now.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            
            updateModeIcons();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            playbackServiceBound = false;
        }
    };
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            
            // The cache file is loaded as soon as the service is available, so the rows can show
            // download state.
            cacheService.loadCache(CACHE_FILENAME);
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    private boolean cacheServiceBound;
    
    /**
     * Null until cacheServiceConnection reports a connection. While it is null, the context-menu
     * download and delete actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    
    private View trackInfoView;
    
    /**
     * Scroll offset of the track-info dialog. It is saved across recreation, restored after the
     * description has been laid out, and reset to 0 whenever a new track's info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog. fillTrackInfo sets them and onSaveInstanceState keeps them,
     * so onPrepareDialog can rebuild the dialog after the activity is recreated.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    
    // url of the last stream whose status page gave no usable track data
    volatile String lastBadHtml;
    
    // item whose track info is being fetched, read in onPrepareDialog()
    AudioItem pendingItem;
    
    /**
     * The lookup that is currently running for dialog 3. It is cancelled when the progress dialog
     * is cancelled or the activity is destroyed, and cleared by showTrackInfo.
     */
    AsyncLoader2 pendingTask;
    
    /**
     * True while dialog 2 is showing. The OK button and a cancel both clear it, and onCreate uses
     * it to decide how fresh the loaded playlist must be.
     */
    boolean showingTrackInfo;
    
    /**
     * Created while the activity is being constructed, so it posts to the main thread. Lookup
     * results reach the dialogs through it.
     */
    private final Handler handler = new Handler();

    // toggles the "current time" view on every tick
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips blinkVisible, so the view alternates between visible and invisible.
            // stopBlinking forces it back to visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Set when a bind has been requested, so onStart doesn't bind a second time before
     * onServiceConnected sets playbackServiceBound. onStop clears it.
     */
    private boolean playbackServiceStarted = false;
    
    /**
     * Both colours start equal and are recomputed by applyThemeColors from the toolbar theme or
     * swatch.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    
    private boolean playbackServiceBound = false;
    private boolean blinkVisible = false;
    
    /**
     * Polls the service about once a second while it plays, reposting itself on the seek bar. The
     * chain stops as soon as the service is null, the seek bar is gone or playback is no longer
     * running.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;
            
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                
                // A position of -1 shows 0:00 instead of a formatted time.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // - Instance variables for UI components --------------------------------------------------------------------------
    
    private SeekBar seekBar;
    /**
     * The view fields are filled lazily by their setters. onStop clears trackTitleView and seekBar
     * so they are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AsyncLoader cacheLoader;
    
    // -----------------------------------------------------------------------------------------------------------------
    // Lifecycle methods
    //
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class sets the content view, so the views found below must exist by the time it
        // returns.
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio325359_activity_title);
        
        // The controls layout is inflated into the stub once. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout, which onToolbarSwatchReady later looks
        // up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            
            if (v == null)
                stub.setVisibility(View.GONE);
        }
        
        // The play and pause buttons are cached here. updatePlayPauseButtons also looks them up
        // lazily in case they weren't found.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        
        if (playButton != null)
            playButton.setOnClickListener(this);
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
            
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        
        if (button != null)
            button.setOnClickListener(this);
        
        button = (ImageButton) findViewById(R.id.next);
        
        if (button != null)
            button.setOnClickListener(this);
        
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (button != null)
            button.setOnClickListener(this);
        
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        
        if (button != null)
            button.setOnClickListener(this);

        // Several methods use recyclerView without a null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
            
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // The application label id is read only once per instance and later used as the fallback
        // text for sharing.
        if (appNameResId == -1)
            appNameResId = AppThemeHelper.getAppNameResId(this);
        
        // Becomes true when a track-info dialog was showing or a lookup was still running. In that
        // case the playlist load below accepts no cached age.
        boolean trackInfoPending = false;
            
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            
            if (pendingItem != null)
                trackInfoPending = true;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title goes through setTrackTitle so statusText and the view stay in
            // agreement.
            statusText = savedInstanceState.getString("StatusText");
            
            if (statusText != null)
                setTrackTitle(statusText);
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When the manager isn't loading or expanding already, a new load or build starts here.
        // Otherwise a request from an earlier instance is still running, and its broadcast will
        // deliver the playlist, so only the flags and the animation are restored.
        if (!Audio325359_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist is expandable depends only on the track type and file resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio325359_track_types, R.array.Audio325359_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes DateUtils.DAY_IN_MILLIS, 86,400,000 ms, as the
                // maximum age of the saved playlist. A restore with a track-info dialog pending
                // passes 0 instead.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // not expandable: build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same key, type, modes and class name as expandPlaylist, so both paths
                // describe the same playlist.
                expander.key = "Audio325359/playlist_807142_245788_325359";
                expander.addTracks(
                        this,
                        R.array.Audio325359_track_files,
                        R.array.Audio325359_track_titles, R.array.Audio325359_track_descriptions, R.array.Audio325359_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleModePref();
                expander.repeatMode = getRepeatModePref();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On first creation the flags are computed from the resources. On recreation the
            // values saved in the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio325359_track_types, R.array.Audio325359_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expansion shows the refresh animation. A pending load doesn't.
            if (Audio325359_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // The volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ll);
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        // The display rotation is read once here and not updated later.
        if (display != null)
            displayRotation = display.getRotation();
        
        // Passing -1 makes applyThemeColors read the foreground colour from the toolbar theme.
        applyThemeColors(-1);
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows the track information and dialog 3 is the progress shown while that
        // information is fetched. The fetch itself starts in onPrepareDialog, and removeDialog(3)
        // makes sure the next request builds a fresh progress dialog.
        Dialog dialog;
        
        switch (id)
        {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
            // dialog's child views.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            
            dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
            
        case 3:
            ProgressDialog pd = new ProgressDialog(this);
            
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog stops the running lookup and forgets the
                    // item, so onSaveInstanceState no longer records a pending request.
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        
                        removeDialog(3);
                    }
                }
            });
            
            dialog = pd; 
            break;
            
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // With sharing enabled the share action is shown in the toolbar with its own icon.
        // Otherwise it is removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only when a refresh is wanted. An animation requested before
        // the menu existed, recorded in startProgressWhenReady, starts now that the item is
        // available.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected boolean isParentReachable()
    {
        // Up navigation is offered only when the theme helper reports the material theme as
        // enabled.
        return themeHelper.isThemeEnabled(this, "material");
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio325359_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case 50: // returning from the write settings screen
            // If write-settings access was granted, the stored request continues to the storage
            // check. Otherwise it is dropped.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    checkStorageAndSetRingtone(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // The player type preference is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // The service is bound once per start. onStop resets both flags, so the next onStart binds
        // again.
        if (!playbackServiceBound && !playbackServiceStarted)
        {
            playbackServiceStarted = true;

            // The service is bound here, not started. startService is called only when a track is
            // played or a transport button is pressed.
            Intent intent = new Intent("com.albelia.ringtonesminionoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.albelia.ringtonesminionoffline.extra.PLAYER_TYPE", 0);
            
            bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only when its field is null. onStop unregisters it and
        // clears the field, so every start and stop pair registers once.
        if (audioServiceReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.albelia.ringtonesminionoffline.broadcast.STATE_CHANGED");
            iFilter.addAction("com.albelia.ringtonesminionoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.albelia.ringtonesminionoffline.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.albelia.ringtonesminionoffline.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.albelia.ringtonesminionoffline.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.albelia.ringtonesminionoffline.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.albelia.ringtonesminionoffline.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, iFilter);
            }
        }
        
        if (playlistManagerReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, iFilter);
            }
        }
        
        // If the service hasn't connected yet this disables the seek bar. onServiceConnected runs
        // it again.
        updateSeekBar();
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
    protected void onPause()
    {
        super.onPause();
        // The list position and player state are written on every pause, so they survive even if
        // the process is killed afterwards.
        savePlaybackState();
        retainingConfig = false;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // The playlist is saved on stop only when it is manager-backed and the manager isn't
        // already saving or expanding, which avoids sending a second write request.
        if (playlistExpandable && !Audio325359_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        
        if (cacheSyncTask != null)
        {
            // With cancel(true) the doInBackground loop stops at its next isCancelled check, and
            // onPostExecute skips the redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (playbackServiceBound || playbackServiceStarted)
        {
            // unbind only; playback keeps running in the service
            unbindService(playbackServiceConnection);
            playbackServiceBound = false;
            playbackServiceStarted = false;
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
        
        // Cleared so the lazy setters and updateSeekBar look the views up again after a restart.
        trackTitleView = null;
        seekBar = null;
        
        // Stops the spinner. startProgressWhenReady is cleared as well, so a stopped screen
        // doesn't restart it later.
        stopRefreshAnimation();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // A lookup still running is cancelled so it doesn't show a dialog for a destroyed
        // activity. The service reference is dropped last.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        
        pendingItem = null;
        blinkHelper.stop();
        audioService = null;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a lookup is running. When onCreate finds it again, it
        // treats track info as pending.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is left out, and onCreate's default of 0 applies.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // Stores startProgressWhenReady under the key onCreate reads back.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // -1 means no background colour was found. The foreground colour is still applied, and -1
        // there makes applyThemeColors use the theme's own colour.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            
            // The cast assumes the inflated controls root kept the music_controls id and is a
            // LinearLayout.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        
        applyThemeColors(foregroundColor);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Methods
    // 
    
    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service is bound and holds the same playlist as this one (isSamePlaylist).
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    /**
     * Looks the seek bar up each time and enables it only for this playlist. It loads the
     * duration, position and title from the service, starts the once-per-second updater while
     * playing, and installs the listener that turns user drags into seeks.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                return;
            }

            seekBar.setEnabled(true);
            
            if (audioService.hasTrack())
            {
                // The maximum is the service's duration, in the same units as the positions it
                // reports, so progress values map one to one.
                seekBar.setMax(audioService.getDuration());
                
                // The title is taken from the service only when the cached title view is null.
                // That is the case right after onStop or playTrackAt clears it.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                
                int position = audioService.getPosition();
                
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                
                int duration = audioService.getDuration();
                
                // A duration of -1 shows 0:00 as the total time.
                if (duration != -1)
                    setTotalTimeText(TimeFormatter.format(duration));
                else
                    setTotalTimeText("0:00");
                
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }
            
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                {
                    // Only user drags seek. Calls to setProgress from broadcasts and the updater
                    // report fromUser as false, so they never feed back into a seek.
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            // The seek is skipped if the service has moved to another playlist,
                            // but the time label still follows the thumb.
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(position);
                            
                            setCurrentTimeText(TimeFormatter.format(position));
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
            
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    private void resetSeekBar()
    {
        // Unlike updateSeekBar, this looks the seek bar up only if it isn't cached, and it works
        // even with no service.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null)
            seekBar.setProgress(0);
        
        setCurrentTimeText("0:00");
    }
    
    // stops blinking and leaves the "current time" view visible
    private void stopBlinking()
    {
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void startBlinking()
    {
        // Restarts the blink timer. Its runnable toggles currentTimeView only when that view
        // exists.
        if (blinkHelper != null)
            blinkHelper.start();
    }
    
    private void updateModeIcons()
    {
        // The icons follow the stored preferences rather than the playlist fields, so they match
        // the menu check marks.
        updateShuffleIcon(getShuffleModePref());
        updateRepeatIcon(getRepeatModePref());
    }
    
    private void updatePlayPauseButtons(boolean playerPlayingUs)
    {
        // The argument is combined with isPlayingCurrentPlaylist, so when the service plays a
        // different playlist this screen still shows play. When both buttons exist, exactly one is
        // visible after each call.
        playerPlayingUs = (playerPlayingUs && isPlayingCurrentPlaylist());
        
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        
        if (playButton != null)
        {
            if (playerPlayingUs)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        
        if (pauseButton != null)
        {
            if (playerPlayingUs)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    private boolean isCacheFilePresent(String url)
    {
        // False when there is no cache service or the URL is null or empty. Otherwise it checks
        // for the file at the cache service's path for that URL. CacheSyncTask calls it from its
        // worker thread.
        return cacheService != null && url != null && url.length() > 0 &&
               new File(cacheService.getFilePath(url)).exists();
    }
    
    private boolean hasNewHtml(String url)
    {
        // True for any non-null URL other than the last stream whose status lookup failed.
        // Example: after stream A fails, A is skipped but B is queried, and if B then fails, A is
        // queried again.
        return ((url != null) && !url.equals(lastBadHtml));
    }
    
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        
        // The adapter is created on first use. After that only its playlist is replaced, so the
        // scroll state survives.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio325359));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences is this activity's own preferences file, separate from the named file
        // that getPrefs uses for the modes. listIndex comes from savePlaybackState.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        
        if (prefs != null)
        {
            int pos = prefs.getInt("listIndex", 0);
            
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
        
        // With a refresh pending, the first track starts when the service is stopped, or when it
        // is paused on a different playlist. A service that is playing, or paused on this same
        // playlist, is left alone, and the flag clears either way.
        if (refreshPending && playlist != null && audioService != null)
        {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                playTrackAt(0);
            
            refreshPending = false;
        }
    }
    
    private void playTrackAt(int index)
    {
        // Sets the index on the playlist, gives the playlist to the service and asks the service,
        // through startService, to play that index. Nothing is sent if the adapter has no item at
        // the index or the service isn't connected.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.albelia.ringtonesminionoffline.extra.TRACK_INDEX", index);
            startService(intent);
            
            // Clearing the cached title view makes the next updateSeekBar fetch the new
            // now-playing text.
            trackTitleView = null;
            
            // If unbound, the same play intent is used to bind again, and the seek bar update
            // waits for onServiceConnected.
            if (!playbackServiceBound)
            {
                playbackServiceStarted = true;
                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            
            updateSeekBar();
        }
    }
    
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // When the service's playlist differs in content but is the same playlist, its current
        // track is carried over to newPlaylist. The player state is then copied and newPlaylist
        // handed to the service. A different playlist returns early and leaves the service
        // untouched.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            
            if (current != null)
            {
                Playlist.prepareComparison();
                
                if (!current.contentEquals(playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                        return;
                    
                    // Example: if the service's index 3 still points at its current item, 3 is
                    // kept. If that item has moved, indexOf finds its new place, say 5, by object
                    // and then by URI. If it is gone, -1 fails isValidIndex and newPlaylist keeps
                    // its own index.
                    int index = current.getCurrentIndex();
                    
                    // locate the service's current item in the new playlist
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            
                            if (index == -1)
                                index = newPlaylist.indexOf(item.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                
                // The player state is copied even when the contents match, so savePlaybackState
                // stores the service's real state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    private void setCurrentTimeText(String formattedTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        
        if (currentTimeView != null)
            currentTimeView.setText(formattedTime);
    }
    
    private void setTotalTimeText(String formattedTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        
        if (totalTimeView != null)
            totalTimeView.setText(formattedTime);
    }
    
    private void setTrackTitle(String title)
    {
        // statusText is set even when the view is missing, so the title still reaches
        // onSaveInstanceState.
        statusText = title;
        
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION when no row is fully visible, for example an empty list; it is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);
                    
                    if (playlist != null)
                    {
                        // playerState must not be null here, because name() is called on it.
                        // currentTrack may be -1 when nothing is selected.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    // commit writes synchronously, so the values are on disk before the pause
                    // completes.
                    editor.commit();
                }
            }
        }
    }
    
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.albelia.ringtonesminionoffline.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Reads REPEAT_MODE with OFF as the default. Because a present preferences object always
     * yields a mode, the fallbacks to the playlist and the service apply only when getPrefs
     * returns null. valueOf throws for a stored name the enum lacks.
     */
    private Playlist.RepeatMode getRepeatModePref()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        
        if (mode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            
            if (audioService != null)
                return audioService.getRepeatMode();
            
            mode = Playlist.RepeatMode.OFF;
        }
        
        return mode;
    }
    
    /**
     * Same pattern as the repeat mode, stored under PLAYLIST_MODE with SEQUENTIAL as the default,
     * so toggles made elsewhere are read back the same way.
     */
    private Playlist.ShuffleMode getShuffleModePref()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            
            if (audioService != null)
                return audioService.getShuffleMode();
            
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return mode;
    }
    
    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) this permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        
        return true;
    }
    
    private boolean isPhoneCapable()
    {
        // A missing telephony manager counts as phone-capable. Only PHONE_TYPE_NONE, for example
        // on a Wi-Fi-only tablet, hides the ringtone entry and blocks setting a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private void startRefreshAnimation()
    {
        // If the menu item doesn't exist yet, the request is remembered, and onCreateOptionsMenu
        // starts the animation once the item has been inflated.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            // start once the menu item exists
            startProgressWhenReady = true;
        }
    }
    
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        
        startProgressWhenReady = false;
    }
    
    private void applyThemeColors(int color)
    {
        // With -1 and no toolbar theme, activeIconColor keeps its earlier value. The inactive
        // colour starts equal to the active one and becomes the theme's secondary colour when a
        // toolbar theme exists.
        if (color == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            
            if (themeResId != 0)
            {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
                activeIconColor = color;
            }
        }
        else
        {
            activeIconColor = color;
        }
        
        inactiveIconColor = activeIconColor;
        
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        
        if (themeResId != 0)
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), activeIconColor);
        
        // The transport buttons and time texts use the active colour, and the shuffle and repeat
        // indicators the inactive one. updateModeIcons may then recolour the indicators by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        
        imageView = (ImageView) findViewById(R.id.pause);
        
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        
        TextView textView = (TextView) findViewById(R.id.track_title);
        
        if (textView != null)
            textView.setTextColor(activeIconColor);
        
        textView = (TextView) findViewById(R.id.time_current);
        
        if (textView != null)
            textView.setTextColor(activeIconColor);
        
        imageView = (ImageView) findViewById(R.id.prev);
        
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        
        imageView = (ImageView) findViewById(R.id.next);
        
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        
        textView = (TextView) findViewById(R.id.time_total);
        
        if (textView != null)
            textView.setTextColor(activeIconColor);
    }
    
    private void showToast(String text)
    {
        // One Toast is reused, so a new message replaces the text of the one already showing
        // rather than queueing another.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    private void expandPlaylist()
    {
        // Puts a playlist with no tracks added, but with key, type, modes and class name, into the
        // manager's static slot. It then starts the EXPAND action with the ids of the track
        // resource arrays, and the manager saves after expanding and answers with
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio325359_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio325359/playlist_807142_245788_325359";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleModePref();
        expander.repeatMode = getRepeatModePref();
        expander.className = getClass().getName();

        Audio325359_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio325359_track_files);
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio325359_track_titles);
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio325359_track_descriptions);
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio325359_track_types);
        
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        startRefreshAnimation();
    }
    
    private void startPlaylistLoad(long maxAgeMillis)
    {
        // Asks the manager to load the saved playlist file no older than maxAgeMillis. The answer
        // is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one triggers expandPlaylist.
        Intent intent = new Intent("com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.action.LOAD", null, this, Audio325359_PlaylistManager.class);
        
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    private void savePlaylist()
    {
        Intent intent = new Intent("com.albelia.ringtonesminionoffline.Audio325359.PlaylistManager.action.SAVE", null, this, Audio325359_PlaylistManager.class);
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist reaches the manager through the static slot, not the intent, so the slot is
        // set before startService.
        Audio325359_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private void fillTrackInfo(AudioItem item, DownloadResult data)
    {
        // The empty marker is compared by identity, so only the shared DownloadResult.empty() instance
        // counts as empty.
        if (data == null || data == DownloadResult.empty())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            String newline = System.getProperty("line.separator");
            
            // The song title from the status page is appended after a blank line.
            if (data.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline + data.getSongTitle();
            else
                trackInfoTitle = item.title;

            // online is an integer, and any non-zero value counts as online.
            String status = getString(data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            // Five lines: status, current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = status + newline +
                getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, data.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, data.maxListeners) + newline +
                getString(R.string.metadata_bitrate, data.bitrate);
        }
        
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    void showTrackInfo(final AudioItem item, final DownloadResult data)
    {
        // Clearing the task and item first means onSaveInstanceState no longer records a lookup,
        // and a later cancel of the progress dialog finds no task.
        this.pendingTask = null;
        this.pendingItem = null;
        
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog opens. Resetting the
                    // scroll offset makes each newly fetched track start at the top.
                    removeDialog(3);
                    
                    fillTrackInfo(item, data);
                    
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    
                    hasNewHtml(item.uri);
                }
            });
    }
    
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (button != null)
        {
            int color;
            
            // SEQUENTIAL resets the drawable and uses the inactive colour. SHUFFLE keeps the
            // current drawable and uses the active colour, so only the tint shows the difference.
            switch (mode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveIconColor;
                break;
                
            case SHUFFLE:
                color = activeIconColor;
                break;
                
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            int color;
            
            // OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one
            // icon in the active colour, and ALL_TRACKS the plain icon in the active colour.
            switch (mode)
            {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveIconColor;
                break;
                
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeIconColor;
                break;
                
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeIconColor;
                break;
                
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            // This playlist is reshuffled in place when shuffle is turned on. Returning to
            // SEQUENTIAL only changes the mode field here.
            playlist.shuffleMode = mode;
            
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            
            if (recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
        
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            
            // The service's playlist is reshuffled only when its order differs from this
            // playlist's. When both are the same instance, the playlist shuffled above isn't
            // shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        
        updateShuffleIcon(mode);
        
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        // The toast appears only for non-empty text. The options-menu entries pass null and stay
        // silent, while the indicator button passes a message.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }
    
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // Unlike shuffle, the repeat mode reaches the service through its setter rather than by
        // editing the service's playlist.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        
        if (playlist != null)
            playlist.repeatMode = mode;
        
        updateRepeatIcon(mode);
        
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }
    
    /**
     * For example, title "Song" with artist "A" and year "1999" gives "Listening to Song (A, 1999)".
     * For a URL item, a space and the URL follow. An empty title falls back to the URL alone.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title = "";
        
        if (item != null)
        {
            String itemTitle = item.title;
            
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String artistName = item.artist;
                String albumTitle = item.album;
                String year = item.year;
                
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                
                // Example with album only: Song and album B give Song (B). With artist A and year
                // 1999 but no album the result is Song (A, 1999).
                if (hasArtist || hasAlbum || hasYear)
                {
                    itemTitle += " (";
                    
                    if (hasArtist)
                    {
                        itemTitle += artistName;
                        
                        if (hasAlbum)
                            itemTitle += ", " + albumTitle;
                        
                        if (hasYear)
                            itemTitle += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        itemTitle += albumTitle;
                        
                        if (hasYear)
                            itemTitle += ", " + year;
                    }
                    else if (hasYear)
                        itemTitle += year;
                    
                    itemTitle += ")";
                }
                
                if (item.isUrl())
                    title = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
                else
                    title = itemTitle;
            }
            else if (item.uri != null && item.uri.length() > 0)
                title = item.uri;
        }
        
        // Every result is wrapped in the listening_to string, so a null item still gives that
        // string with an empty title.
        return getString(R.string.listening_to, title);
    }
    
    private String getRingtoneTypeName(int ringtoneType)
    {
        int id;
        
        // Only the three RingtoneManager types have names, and any other value throws
        // IllegalArgumentException.
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
            
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
            
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
            
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return getString(id);
    }
    
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which tells them apart by the button constant. A
        // back press or an outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    
    private void showWriteSettingsDialog(int type, int trackIndex)
    {
        // The request is stored first, because after the system settings screen the flow resumes
        // in onActivityResult with request code 50, which reads these fields back.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int response)
                {
                    switch (response)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.albelia.ringtonesminionoffline"));
                        startActivityForResult(intent, 50);
                        return;
                        
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }
    
    private void checkStorageAndSetRingtone(int type, int trackIndex)
    {
        // The request is recorded before any permission step, so the rationale dialog and
        // onRequestPermissionsResult can both read the track index.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        
        // Without storage permission this either explains first with a rationale dialog or asks
        // straight away. In both cases the type is the permission request code, so
        // onRequestPermissionsResult knows which sound to set.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int response)
                        {
                            switch (response)
                            {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                                
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code (1, 2 or 3) tells onRequestPermissionsResult which sound to set.
                                ActivityCompat.requestPermissions(Audio325359.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                                
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }

            // handled in onRequestPermissionsResult()
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Example: type 2 for track 5 with permission already held calls setRingtoneForType(5,
        // TYPE_NOTIFICATION) and then clears the pending request.
        switch (type)
        {
        case 1:
            setRingtoneForType(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtoneForType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtoneForType(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    private void setRingtoneForType(int trackIndex, int ringtoneType)
    {
        // The checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and for ringtones a phone radio. Each failure shows a long toast and stops.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        
        AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
        
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }
        
        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        
        // The item, the playlist's asset folder and the sound type go to SetRingtoneService, whose
        // result broadcasts SetRingtoneReceiver is registered for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.albelia.ringtonesminionoffline.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.albelia.ringtonesminionoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.albelia.ringtonesminionoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    // - Interface method implementations ------------------------------------------------------------------------------

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;
        
        int id = v.getId();
        
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play always gives this activity's playlist to the service first, so pressing
                // play switches the service to this playlist at its current index, or at 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.albelia.ringtonesminionoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.albelia.ringtonesminionoffline.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service only while it plays this playlist. Otherwise
            // they just move this playlist's current index and redraw the rows, and with no
            // playlist they show an error toast.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so a press always switches between the
            // two modes.
            if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each press moves the repeat mode one step through OFF, ONE_TRACK and ALL_TRACKS,
            // then back to OFF, with a toast for each.
            Playlist.RepeatMode mode = getRepeatModePref();
            
            switch (mode)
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
                
            default:
                break;
            }
        }
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The banner is loaded into the same container as in onCreate once the delayed load fires.
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ll);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // When a manager-backed screen returns from being stopped, an EXPANDED status triggers a
        // fresh expansion and a SAVED status a load that accepts a file up to one day old. Other
        // statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.reset();
            
            PlaylistStatus status = Audio325359_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Group ids double as action codes: 6 track info, 1 ringtone, 2 notification, 3 alarm and
        // 4 share. Each entry's item id is the track index, which onContextItemSelected reads
        // back, and an invalid index gives an empty menu.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry is offered only on devices with a phone radio.
            if (ringtoneEnabled && isPhoneCapable())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

        // Runs each time a managed dialog is shown. For dialog 2 it fills the views from the
        // trackInfo fields, and for dialog 3 it starts the lookup that ends in showTrackInfo.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                
                if (titleView != null)
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                      trackInfoTitle : getString(R.string.track_has_no_title));

                // Each section (heading, rule and text) shows only when its text is non-empty.
                // fillTrackInfo always empties artist, album and year, so those stay hidden after
                // a stream status lookup.
                View label = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (infoView != null)
                    {
                        infoView.setText(trackInfoArtist);
                        infoView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    
                    if (line != null)
                        line.setVisibility(View.GONE);
                    
                    if (infoView != null)
                        infoView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
                
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (infoView != null)
                    {
                        infoView.setText(trackInfoAlbum);
                        infoView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    
                    if (line != null)
                        line.setVisibility(View.GONE);
                    
                    if (infoView != null)
                        infoView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
                
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (infoView != null)
                    {
                        infoView.setText(trackInfoYear);
                        infoView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    
                    if (line != null)
                        line.setVisibility(View.GONE);
                    
                    if (infoView != null)
                        infoView.setVisibility(View.GONE);
                }
                
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (infoView != null)
                    {
                        infoView.setText(trackInfoShoutcast);
                        infoView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    
                    if (line != null)
                        line.setVisibility(View.GONE);
                    
                    if (infoView != null)
                        infoView.setVisibility(View.GONE);
                }
                
                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
                
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (infoView != null)
                    {
                        infoView.setText(trackInfoDescription);
                        infoView.setVisibility(View.VISIBLE);

                        // restore the scroll position after the new text has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else
                {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    
                    if (line != null)
                        line.setVisibility(View.GONE);
                    
                    if (infoView != null)
                        infoView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // pendingItem is set by onContextItemSelected just before showDialog(3), or restored
            // from saved state after recreation.
            final AudioItem item = pendingItem;
            
            if (item != null)
            {
                // A live stream queries its status page. A stream whose last lookup failed gets
                // the empty result at once, without any network call.
                if (item.type.isLiveStream())
                {
                    if (!hasNewHtml(item.uri))
                    {
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }
                    
                    this.pendingItem = item;
                    
                    AsyncLoader2.Listener callback = new AsyncLoader2.Listener() {
                        @Override
                        public void onResult(DownloadResult trackData)
                        {
                            // remember a stream whose status page gave no usable data
                            if (trackData == null || trackData == DownloadResult.empty())
                                lastBadHtml = item.uri;
                                
                            showTrackInfo(item, trackData);
                        }
                    };
                    
                    // The lookup is stored as pendingTask so a cancel of the progress dialog, or
                    // onDestroy, can stop it.
                    TrackInfoLookup lookup = new TrackInfoLookup(callback);
                    this.pendingTask = lookup;
                    lookup.execute(new String[]{ item.uri });
                }
                else
                {
                    this.pendingItem = item;
                    
                    // Other tracks have their details read by a loader. Assets are opened through
                    // the AssetManager, and anything else is read by URL.
                    Audio325359_TrackInfoLoadedCallback callback = new Audio325359_TrackInfoLoadedCallback(this, item);
                    
                    if (item.isAsset())
                    {
                        AssetTrackInfoLoader loader = new AssetTrackInfoLoader(callback);
                        this.pendingTask = loader;
                        
                        try
                        {
                            String url = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            
                            // Example: folder audio and uri a.mp3 give audio/a.mp3. A null or
                            // empty folder leaves the uri unchanged.
                            if (audioFolder != null && !"".equals(audioFolder))
                                url = audioFolder + "/" + url;
                            
                            // openFd throws IOException when the asset is missing or stored
                            // compressed. The catch then removes the progress dialog and shows a
                            // toast naming the track.
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            
                            loader.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException exc)
                        {
                            exc.printStackTrace();
                            
                            this.pendingTask = null;
                            this.pendingItem = null;
                            
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        
                                        showToast(getString(R.string.error_reading_track_info, item.title));
                                    }
                                });
                        }
                    }
                    else
                    {
                        UrlTrackInfoLoader loader = new UrlTrackInfoLoader(callback);
                        this.pendingTask = loader;
                        loader.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // With no item there is nothing to look up, so the progress dialog is removed and
                // an error toast is shown.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            
                            showToast(getString(R.string.error_could_not_get_selected_item));
                        }
                    });
            }
        }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem mi = menu.findItem(R.id.shuffle_mode);
    	
    	if (mi != null)
    	{
    		SubMenu sm = mi.getSubMenu();
    		
    		if (sm != null)
    		{
    			// The check marks follow the stored preferences. Repeat falls back to the off
    			// entry for OFF and for any other value.
    			MenuItem child = sm.findItem(getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL ?
    										 R.id.shuffle_mode_off : R.id.shuffle_mode_on);
    			
    			if (child != null)
    				child.setChecked(true);
    		}
    	}

        mi = menu.findItem(R.id.repeat_mode);
        
        if (mi != null)
        {
            SubMenu sm = mi.getSubMenu();
            
            if (sm != null)
            {
                int subId = R.id.repeat_mode_off;
                
                switch (getRepeatModePref())
                {
                case ONE_TRACK:
                    subId = R.id.repeat_mode_single;
                    break;
                    
                case ALL_TRACKS:
                    subId = R.id.repeat_mode_all;
                    break;
                    
                default:
                    break;
                }
                
    			MenuItem child = sm.findItem(subId);
    			
    			if (child != null)
    				child.setChecked(true);
    		}
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
    }

	private static String getEventName() {
		// Always returns audio_event.
		return ("Audio").toLowerCase() + "_event";
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 come from checkStorageAndSetRingtone, and the sound is set only
        // when permission is granted. An empty result array, as when the request is interrupted,
        // counts as a denial.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
            
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
            
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
            
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        // The pending request is cleared for every request code, whether it was granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
	        // This entry always shows the no-current-track toast.
	        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
            
		case R.id.refresh:
            // Refresh stores the scroll position first, then re-expands the playlist from the
            // resources, which also starts the refresh animation.
            savePlaybackState();
			expandPlaylist();
	        getEventName();
            getActivityTitleForAnalytics();
	        handled = true;
	        break;
			
		// The repeat entries need a playlist. Without one they are left unhandled and reach the
		// base class.
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share:
			Intent intent = null;
			String title = "";
			
			// The share text comes from the first source that gives one: the service's now-playing
			// text (skipped if it is the no-track placeholder) plus the URL for URL items, then
			// this playlist's current item, and last the app name.
			if (audioService != null && audioService.hasTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					title = getString(R.string.listening_to, trackTitle);
				
				AudioItem item2 = audioService.getCurrentItem();
				
				if (item2 != null && item2.isUrl())
				{
					if (title.length() > 0)
						title += " ";
					
					title += item2.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
				title = buildNowPlayingText(playlist.getCurrentItem());

			if (title.length() == 0)
				title = getString(R.string.listening_to,
						AppThemeHelper.getAppName(this, appNameResId));

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			
			startActivity(intent);
			
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.stop:
	        if (audioService != null)
	            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

	        handled = true;
	        break;

		default:
			break;
		}
		
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}
		else
			return true;
		
		return false;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index and the group id the action. An id of -1 goes
		// straight to the base class.
		int trackIndex = item.getItemId();
		
		if (trackIndex != -1)
		{
			int groupId = item.getGroupId();

			if (groupId == 6) {
                // track info
                if (playlist != null) {
                    AudioItem entry = playlist.getItem(trackIndex);

                    if (entry != null) {
                        entry.type.isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog reads it
                        // to start the lookup.
                        pendingItem = entry;
                        showDialog(3);
                    }
                }
            } else {
				String title;
				
				switch (groupId)
				{
				case 1:
					if (ringtoneEnabled)
                    {
                        // Write-settings access is needed first. Without it, the settings dialog
                        // records the request, and the flow resumes in onActivityResult.
                        if (canWriteSettings())
                            checkStorageAndSetRingtone(1, trackIndex);
                        else
                            showWriteSettingsDialog(1, trackIndex);

						return true;
                    }
					break;
					
				case 2:
					if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            checkStorageAndSetRingtone(2, trackIndex);
                        else
                            showWriteSettingsDialog(2, trackIndex);

						return true;
                    }
					break;
					
				case 3:
					if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            checkStorageAndSetRingtone(3, trackIndex);
                        else
                            showWriteSettingsDialog(3, trackIndex);

						return true;
                    }
					break;
					
				case 4:
					if (shareEnabled)
					{
                        Intent intent = null;
                        
                        // The share text is built from the chosen row's item. A missing playlist
                        // or item shows a toast and starts nothing.
                        if (playlist != null)
                        {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            
                            if (item2 != null)
                            {
                                title = buildNowPlayingText(item2);
                                
                                if (title.length() == 0)
                                    title = getString(R.string.listening_to,
                                                      AppThemeHelper.getAppName(this, appNameResId));
                                
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        
                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
					}
					break;
					
				// Groups 11 and 12 download a downloadable, non-stream track, through the cache
				// service if it is connected or else by starting AudioCacheService with the URI.
				// Group 11 asks for playback after the download.
				case 11:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackIndex);
						
						if (item2  != null && item2.isDownloadable() && !item2.type.isLiveStream())
						{
							if (cacheService != null)
                                cacheService.download(item2.uri, false, true); // true: play after success
							else
							{
								Intent intent = new Intent("com.albelia.ringtonesminionoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								
								intent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI", item2.uri);
								intent.putExtra("com.albelia.ringtonesminionoffline.extra.AUTOPLAY", true);
								
								startService(intent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
							
							return true;
						}
					}
					break;
					
                case 12:
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        
                        if (item2  != null && item2.isDownloadable() && !item2.type.isLiveStream())
                        {
                            if (cacheService != null)
                                cacheService.download(item2.uri, false, false); // false: don't play after success
                            else
                            {
                                Intent intent = new Intent("com.albelia.ringtonesminionoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                
                                intent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.albelia.ringtonesminionoffline.extra.AUTOPLAY", false);
                                
                                startService(intent);
                            }
                            
                            return true;
                        }
                    }
                    break;
                    
                // Cancelling a download needs the connected cache service. Without it the
                // selection still ends at the final return true.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        
                        if (item2 != null)
                        {
                            cacheService.cancelDownload(item2.uri);
                            return true;
                        }
                    }
                    break;
					
				case 14:
				case 15:
                    // Groups 14 and 15 both play the chosen track, just like tapping its row.
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                    
                case 16:
                    // Pause and stop act only when the service plays this playlist and the index
                    // is the current one.
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;
                    
                case 17:
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;
                    
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean updateList = false;
                        
                        // Seeks to 0 only for this playlist's current index; the cached progress is
                        // reset to 0 either way while a cache service exists.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            
                            updateList = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            updateList = true;
                        }
                        
                        // The list is redrawn so the row shows its reset progress. If there is no
                        // adapter, the selection still ends at the final return true.
                        if (updateList)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                    
                case 19:
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        
                        if (item2  != null)
                        {
                            // Deleting a download goes through the cache service when it is
                            // connected, and otherwise through a DELETE intent to
                            // AudioCacheService.
                            if (cacheService != null)
                            {
                                cacheService.deleteDownload(item2.uri);
                                return true;
                            }
                            else
                            {
                                Intent intent = new Intent("com.albelia.ringtonesminionoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                
                                intent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI", item2.uri);
                                
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
                }
			}
			
			// Every group except the default branch ends here and reports the item as consumed,
			// whether or not anything was done.
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
    
    // -----------------------------------------------------------------------------------------------------------------
    // Member variables
    //
    
    private String statusText;
    
    /**
     * Static, so one helper serves every instance of this activity.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    
    /**
     * Read once in onCreate from the default display. It stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    
    /**
     * Set by playbackServiceConnection and kept until onDestroy, even after onStop unbinds.
     */
    private AudioService audioService;
    
    /**
     * Each receiver field is non-null exactly while the receiver is registered. onStart creates
     * and registers it, and onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * onStop cancels the task and clears this field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background colour taken from the toolbar swatch and applied to the music controls bar.
     */
    private int toolbarColor;
}
