/*
 * Lists a set of audio tracks, plays them through a bound AudioService and lets the user set a
 * track as ringtone, notification or alarm sound through SetRingtoneService. A list whose resource
 * arrays need expanding goes through Audio325343_PlaylistManager: onCreate or onRestart starts a
 * load or expansion, and the result comes back as a broadcast that PlaylistManagerReceiver
 * installs, syncs with the service and shows in the RecyclerView. Any other list is built directly
 * in onCreate from the four resource arrays. Playback commands leave as intents to the service,
 * and its broadcasts return through AudioServiceReceiver to drive the seek bar, title, play/pause
 * buttons and blinking time. Shuffle and repeat modes are stored in shared preferences and applied
 * to both the activity's list and the service's list. Binding and receiver registration happen in
 * onStart and are undone in onStop.
 */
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
 * The activity is its own click listener for the transport and mode buttons, and its own row-click
 * and row context-menu listener for PlaylistAdapter, which refreshList constructs with this in all
 * three roles.
 */
public class Audio325343 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Request codes 1 to 3 go to requestPermissions for the storage grant and are also held in
     * permissionRequestCode while a grant is pending; each one selects the RingtoneManager type
     * that setRingtoneFromItem applies once access is given.
     */
    private static final int PERMISSION_REQUEST_RINGTONE_SETTING = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SETTING = 2;
    private static final int PERMISSION_REQUEST_ALARM_SETTING = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult;
     * onActivityResult matches it before resuming the stored 1 to 3 request.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they live apart from the
     * permission codes, so DIALOG_TRACK_INFO sharing its value with the notification request code
     * has no effect.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the material theme is on.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBinding turns true as soon as
     * bindService is called and stays true until onStop. onStart binds only when both are false,
     * and onStop unbinds when either is true, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Service object taken from the binder in onServiceConnected and dropped in onDestroy; most
     * playback code checks it for null and does nothing without it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop; its loop checks isCancelled for each track, so cancelling
     * ends the scan early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The list shown and edited by this activity. After onServiceConnected adopts the service's
     * copy it can be the very same object the service plays, and then index and mode changes made
     * here reach the service too.
     */
    private Playlist playlist;
    /**
     * Runs on the main thread once the bind from onStart or playTrack completes. Order matters:
     * audioService and serviceBound are set before updateSeekBar, which needs both, and the lists
     * are reconciled before updateModeIndicators so the indicators read the final list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so the binder gives direct access to it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service already paused when this activity attaches starts the blinking time
            // display right away, so the screen matches the paused state without waiting for a
            // STATE_CHANGED broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Synchronize our playlist with the one held by the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service list counts the same as none and falls to the else branch. A
                // non-empty list that is a different playlist is left alone: the service keeps
                // playing it, this activity keeps its own, and isPlayingCurrentPlaylist stays
                // false.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service holds the same playlist, take over its copy.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex is reset to 0 and autoplay switched off whenever this
                        // activity hands over or adopts a list, the same pair used in playTrack,
                        // syncServicePlaylist and the context-menu pause and stop.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is switched to the adopted object so the rows show the
                        // service's current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Give the service a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // refreshPending starts track 0 once the service is known and is cleared so the
                // start happens a single time; refreshList checks the same flag for the case where
                // the list arrives after the service.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference, so playTrack
            // can still send intents and rebinds because serviceBound is now false.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connection for the audio cache service; while cacheBound is true, downloads, deletes and
     * progress resets go straight to the service object instead of through intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Load the cache file used by this activity.
            audioCacheService.loadCache("Audio325343_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The pending loader is dropped together with the connection.
            pendingLoader = null;
        }
    };

    /**
     * True while the track info dialog is meant to be on screen. onPrepareDialog fills the dialog
     * only when it is true, the OK and cancel handlers clear it, and it is saved in the bundle so
     * the dialog reopens with the same text after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu sees it and starts the spinner then, and stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it becomes true only for lists that can be
     * expanded.
     */
    private boolean needRefreshAction;
    private boolean refreshPending;
    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;
    private boolean retainingInstance;
    /**
     * Refresh menu item whose action view is swapped for the refresh_progress layout while the
     * list expands; null when the menu removed it or has not been built yet.
     */
    private MenuItem refreshItem;
    /**
     * True when the track arrays need the playlist manager; it chooses between a manager load and
     * a direct build, and decides whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One Toast created lazily in showToast and reused, so each new message replaces the text of
     * the same toast.
     */
    private Toast toast = null;
    private boolean blinkVisible = false;
    /**
     * Each run swaps the current-time text between visible and invisible. blinkVisible starts
     * false, so the first run hides the time, the second shows it, and so on; stopBlinking forces
     * it back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private AsyncLoader pendingLoader;

    /**
     * Control colors used until applyThemeColors replaces them; secondaryColor tints the shuffle
     * and repeat indicators when their mode is off.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * -1 means not yet resolved; onCreate fills it with the application name resource, used in
     * share text when no track text is available.
     */
    int titleResId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Text of the track info dialog sections. An empty or null value hides that section in
     * onPrepareDialog; all of them are saved to and restored from the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean shareVisible = true;
    /**
     * Vertical scroll of the track info dialog, read from its scroll view in onSaveInstanceState
     * and reapplied after layout in onPrepareDialog; reset to 0 for each newly shown dialog.
     */
    int trackInfoScrollY;
    // The AudioItem (if any) whose track info is being retrieved
    AudioItem pendingItem;
    /**
     * Lookup task behind the progress dialog. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and set to null when the result is shown.
     */
    AsyncLoader2 infoTask;
    /**
     * Uri compared by isNewBadHtml; a live stream whose uri equals it is shown without a new
     * lookup. Being volatile, a write from another thread is seen by later reads on the main
     * thread, and it is kept across recreation under the bundle key LastBad7Html.
     */
    volatile String lastBadHtml;
    // The inflated view for track information. We need to refer to this in
    // order to save or refresh the scroll position for long
    // text fields.
    private View trackInfoView;
    /**
     * These flags decide both whether onCreateItemContextMenu adds an action and whether
     * onContextItemSelected carries it out.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The pending ringtone request code and row index, -1 when none. Both are set before any
     * permission prompt and cleared on refusal, cancel or a completed result.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there,
     * after the current dialog callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Last text given to setTrackTitle; saved in the bundle and compared with the no_track string
     * by the service receiver.
     */
    private String statusText;

    /**
     * True only when the service holds a list that isSamePlaylist matches with this activity's
     * list. The seek bar, play/pause buttons, prev/next and every service broadcast are gated on
     * it, so another list playing in the service leaves this screen idle.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 the app needs an explicit grant to write system settings, which
     * Settings.System.canWrite reports; earlier versions grant it at install, so the method
     * returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null uri is never new, so a live stream without a uri goes straight to the empty-result
     * dialog. Example: with lastBadHtml equal to uri u, isNewBadHtml(u) is false and no lookup
     * runs; any other non-null uri gives true.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * A missing TelephonyManager counts as voice capable; only PHONE_TYPE_NONE rules a device out.
     * It gates the ringtone context action and the ringtone branch of setRingtoneFromItem.
     */
    private boolean isVoiceCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * False whenever the cache service is not bound or the uri is null or empty; otherwise it asks
     * the service for the file path and checks that the file exists.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Lower-cases the type name and appends a suffix, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The value stored under PLAYLIST_MODE in getPrefs wins, with SEQUENTIAL when nothing is
     * stored. The fallback chain of activity list, then service, then SEQUENTIAL runs only when
     * getPrefs returns null. A stored string that names no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode result;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            result = null;
        }
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Same lookup as getPlaylistShuffleMode for the REPEAT_MODE key, defaulting to OFF; used by
     * the indicator, the menu check marks and when a new list arrives.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        else {
            result = null;
        }
        if (result == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Writes to getPreferences, a file private to this activity class, not to the shared getPrefs
     * file that holds the modes. Nothing is written without a layout manager; the list position is
     * always written, player state and current track only when a list exists. commit writes
     * synchronously, so the values are on disk before the caller continues.
     */
    private void savePlaybackState() {
        int firstVisibleItem = 0;
        if (layoutManager != null) {
            // NO_POSITION is returned when no item is completely visible
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: a list scrolled so that no row fits completely gives NO_POSITION, and 0 is
            // stored so refreshList later scrolls to the top instead of to -1.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The adapter is built once, with this activity as all three listeners and the row layout;
     * afterwards only its list is swapped. The stored listIndex is then restored, so a reloaded or
     * expanded list opens at the row seen when savePlaybackState last ran.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio325343));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollIntoView = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIntoView);
            }
        }
        // With refreshPending set, track 0 starts only when the service is stopped or is paused on
        // a different list; a service paused on this list keeps its place. The flag is cleared
        // either way.
        if (refreshPending && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * maximumAgeInMilliseconds is passed through to the manager. Callers use DAY_IN_MILLIS for
     * normal starts and restarts, and 0 when track info is being restored.
     */
    private void startPlaylistLoad(long maximumAgeInMilliseconds) {
        // The file name matches the one savePlaylist and expandPlaylist write, so a load reads
        // back what an earlier stop or expansion saved.
        Intent intent = new Intent("com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.action.LOAD",
                null, this, Audio325343_PlaylistManager.class);
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME",
                "Audio325343_playlist.json");
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maximumAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Starts an expansion in the playlist manager. An empty list carrying key, type, modes and
     * class name is placed in the manager's static current-playlist slot before the intent, and
     * the four resource array ids name the tracks to add. The result comes back as
     * PLAYLIST_EXPANDED, where PlaylistManagerReceiver reads the same slot.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio325343_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same key as the list built directly in onCreate.
        expander.key = "Audio325343/playlist_807142_245788_325343";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio325343_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio325343_track_files);
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio325343_track_titles);
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio325343_track_descriptions);
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio325343_track_types);
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME",
                "Audio325343_playlist.json");
        // Asks the manager to save after expanding; the PLAYLIST_EXPANDED branch of the receiver,
        // unlike PLAYLIST_LOADED, makes no savePlaylist call of its own.
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Shows the spinner now, or marks it pending when the menu is not built yet.
        updateRefreshAction();
    }

    /**
     * Shared preferences file for the shuffle and repeat modes; the name is fixed and not tied to
     * this class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.albelia.ringtonesminionoffline." + "AudioActivity", MODE_PRIVATE);
    }

    /**
     * Fills the dialog fields from a stream result. Artist, album and year are always emptied, so
     * their sections hide, and the description comes from the item whatever the result.
     */
    private void setStreamTrackInfo(AudioItem item, DownloadResult result) {
        String status;
        // empty() counts as no result: the status stays empty, which hides the stream section of
        // the dialog.
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title Radio with song title News gives Radio, a blank line, then News;
            // an empty song title leaves just Radio.
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator +
                        result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // An online value of 0 shows offline and any other value shows online. The status lines
            // are joined with the platform line separator.
            status = getString(result.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    lineSeparator + getString(
                    R.string.metadata_current_listeners,
                    result.currentListeners,
                    result.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners,
                    result.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners,
                    result.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate,
                    result.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clearing infoTask and pendingItem first means a state save during the wait no longer
        // records a lookup in progress.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // showTrackInfo can be called from inside onPrepareDialog, on the live stream path
            // with DownloadResult.empty(). Removing the progress dialog and showing the info dialog
            // are therefore posted, so they run after the current dialog call returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // rebuilds it and onPrepareDialog starts a fresh lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the sections only when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the plain icon in the secondary color; SHUFFLE keeps the current drawable in
     * the accent color; any other mode resets the icon in the secondary color and returns. Nothing
     * happens when the indicator view is absent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffle.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            // OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one
            // icon in the accent color, and ALL_TRACKS the plain icon in the accent color; the
            // final SRC_IN filter applies the chosen color.
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp
                            )
                    );
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeat.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Refreshes both indicators from the stored modes; called after a list arrives or the service
     * connects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the mode to both lists, then to the indicator, the stored preference and an optional
     * toast. Menu calls pass null text and show no toast; the indicator button passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // recyclerView is expected to be set by onCreate here; the adapter repaints the rows
            // in the new order.
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Example: after onServiceConnected adopted the service's list both references are
                // the same object, so the shuffle just done on playlist makes hasSameOrder true
                // and the service list is not shuffled a second time. With no activity list the
                // service list is always shuffled.
                boolean needShuffle = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
                // Make sure playlist is shuffled, but only shuffle once.
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through its setter, the activity list through its field, and the
     * choice is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back press
     * or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Stores the request code and row before anything else. Without the storage grant it either
     * explains first, when the platform says a rationale should be shown, or asks directly, and
     * the answer arrives in onRequestPermissionsResult. With the grant already held it sets the
     * sound at once and clears the pending values.
     */
    private void requestStoragePermission(final int settingRequestCode, int trackIndex) {
        permissionRequestCode = settingRequestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Any button other than positive, the neutral one included,
                                    // counts as a refusal and clears the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored permissionRequestCode, which still holds
                                        // the settingRequestCode captured above.
                                        ActivityCompat.requestPermissions(Audio325343.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }

                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        settingRequestCode);
            }
        }
        else {
            switch (settingRequestCode) {
                case PERMISSION_REQUEST_RINGTONE_SETTING:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SETTING:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SETTING:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains and then opens the system write-settings screen for this package. The answer comes
     * back in onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS, which continues into
     * requestStoragePermission with the stored code and row; refusing here clears them.
     */
    private void requestWriteSettingsPermission(final int settingRequestCode, int trackIndex) {
        permissionRequestCode = settingRequestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse(
                                                "package:com.albelia.ringtonesminionoffline")
                                );
                                startActivityForResult(writeSettingsIntent,
                                        PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track selected.
     * contentEquals compares the service list with the playlist field, which both callers set to
     * newPlaylist first. Equal content needs no index work; a different playlist makes the method
     * return and the service keeps its own list; otherwise the current index is carried over and
     * the playback state copied before the hand-over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: if the service's list is at index 3 and its item 3 is the item the
                    // service plays, index 3 is used in the new list as is. Otherwise the played
                    // item is looked up in the new list by item, then by uri; -1 from both, or no
                    // played item, leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so its rows show what the
                // service is doing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service holds no list at all; the new list is then handed over
            // without any index work.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * -1 asks for the foreground color of the toolbar theme; if that theme attribute does not
     * resolve, accentColor keeps its previous value. The secondary color is derived from the
     * accent in the toolbar's themed context, and every control found is then tinted while absent
     * views are skipped.
     */
    private void applyThemeColors(int accentColorFromSwatch) {
        if (accentColorFromSwatch == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            accentColor = accentColorFromSwatch;
        }
        secondaryColor = accentColor;
        // Come up with a secondary color that is visible against the toolbar color.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in the secondary color; updateShuffleIndicator and
        // updateRepeatIndicator later switch the active one to the accent.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a list present, a valid index, not a live stream,
     * and for ringtones a voice-capable device; each failure shows a long toast and stops. On
     * success SetRingtoneService receives the item, the list's asset folder and the
     * RingtoneManager type, and its outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))  {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.albelia.ringtonesminionoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.albelia.ringtonesminionoffline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.albelia.ringtonesminionoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are accepted; any other int throws
     * IllegalArgumentException, so callers pass just those three constants.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName = null;
        switch(type){
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneTypeName;

    }

    /**
     * Puts the progress layout in place of the refresh icon when the menu item exists; otherwise
     * sets startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void updateRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred request, so a later menu creation does not
     * restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The time is forced back to visible because the timer may have stopped right after a hiding
     * run.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again when onStop has dropped the cached reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still survives
     * recreation.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The play and pause buttons are mutually exclusive. A playing state counts only when the
     * service plays this activity's list, so a service playing another list still shows the play
     * button here.
     */
    private void updateControlVisibility(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the index in the activity's list, reads the row item from the adapter, and only with a
     * found item and a service reference hands the list over and sends the play intent with the
     * index. titleView is nulled so the following updateSeekBar looks the view up again and shows
     * the now-playing text.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.albelia.ringtonesminionoffline.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // serviceBound is false after onServiceDisconnected while audioService is still set;
            // binding here brings the connection back, and onServiceConnected then refreshes the
            // seek bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Re-finds the seek bar each time and disables it unless the service plays this list. With a
     * track, max and progress are in milliseconds and -1 from the service means unknown, shown as
     * 0:00. Example: a duration of 180000 sets max 180000, and a position of 60000 puts the thumb
     * one third along. Each call installs a fresh change listener in place of the earlier one.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String msg;
                int msec = audioService.getPosition();
                if (msec != -1) {
                    seekBar.setProgress(msec);
                    msg = TimeFormatter.format(msec);
                }
                else {
                    seekBar.setProgress(0);
                    msg = "0:00";
                }
                setCurrentTimeText(msg);
                msec = audioService.getDuration();
                if (msec != -1) {
                    msg = TimeFormatter.format(msec);
                }
                else {
                    msg = "0:00";
                }
                setTotalTimeText(msg);
                if (audioService.isPlaying()) {
                    // progressUpdater then repeats every 1000 ms for as long as the service keeps
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek; progress set from code or from broadcasts
                    // arrives here with fromUser false. The time text follows the thumb even when
                    // this list is not the one playing, though no seek is sent then.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updateControlVisibility(audioService.isPlaying());
        }
    }

    /**
     * Runs on the main thread every second: reads the position, updates bar and text, and posts
     * itself again only while the service plays, so pausing or stopping ends the chain; a dropped
     * service or seek bar ends it too.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int msec = audioService.getPosition();
                if (msec != -1) {
                    seekBar.setProgress(msec);
                    setCurrentTimeText(TimeFormatter.format(msec));
                }
                else {
                    seekBar.setProgress(msec);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Save the playlist.
     */
    private void savePlaylist() {
        // Places the activity's list in the manager's static current-playlist slot and asks the
        // manager to write it to the same JSON file that startPlaylistLoad reads.
        Intent intent = new Intent("com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.action.SAVE",
                null, this, Audio325343_PlaylistManager.class);
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME",
                "Audio325343_playlist.json");
        Audio325343_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio325343_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when themeHelper reports the material theme as enabled.
        return themeHelper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Colors the music controls once the toolbar swatch is known.
     * @param toolbarColor The toolbar background color, or -1
     * @param accentColor  The control color; if -1, it is taken from the toolbar theme
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means no swatch color, and the control bar then keeps its layout background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout buttons =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (buttons != null) {
                buttons.setBackgroundColor(this.toolbarColor);
            }
        }
        // Called with the accent even without a toolbar color, so an accent of -1 falls back to
        // the toolbar theme.
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the views, restores dialog and title state from the bundle, then picks the list
     * source: a manager load for expandable lists, a direct build from the resource arrays
     * otherwise, and nothing new when the manager is already busy, since its broadcast delivers
     * the list once onStart has registered the receiver.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio325343_activity_title);
        // The controls stub is inflated before any control lookup; the same id later finds the
        // control bar in onToolbarSwatchReady.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control gets this activity as click listener; controls absent from the layout are
        // skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // This lookup has to succeed, because recyclerView is used later without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (titleResId == -1) {
            titleResId = AppThemeHelper.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // Every key read here is written by onSaveInstanceState under the same name.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track info lookup was running; it counts as pending
            // track info, which changes the maximum age passed to startPlaylistLoad.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Restores the title text saved from the last setTrackTitle.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        // refreshPending is reset on every creation.
        refreshPending = false;
        if (!Audio325343_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio325343_track_types,
                    R.array.Audio325343_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload at most once a day unless a track info dialog is being restored.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A list without expandable entries is built right here from the four resource
                // arrays, with the same key as expandPlaylist and the stored modes, and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio325343/playlist_807142_245788_325343";
                expander.addTracks(this,
                        R.array.Audio325343_track_files,
                        R.array.Audio325343_track_titles,
                        R.array.Audio325343_track_descriptions,
                        R.array.Audio325343_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getPlaylistShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // Without a bundle the flags were never restored, so they are computed again; with
            // one, the saved values stand.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio325343_track_types, R.array.Audio325343_track_files);
            }
            // An expansion already running gets the spinner, which PLAYLIST_EXPANDED or an
            // expansion error later stops.
            if (Audio325343_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Initial tint from the toolbar theme; onToolbarSwatchReady may later supply a swatch
        // accent.
        applyThemeColors(-1);
    }

    /**
     * The activity caches each managed dialog by id until removeDialog, so these builders run once
     * per id; content that changes per showing is set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener () {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the wait stops the running lookup and removes the dialog so the next
                // request builds a new one; with no task running the dialog simply closes.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog, including the automatic reshow after recreation, so a lookup
     * restarts from the restored pendingItem and the info dialog is refilled from the restored
     * fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default:
                break;
            case DIALOG_TRACK_INFO:
                // Each section below follows one rule: heading, divider and text are visible only
                // when the field is non-empty, otherwise all three are gone.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        }
                        else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descrip = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descrip != null) {
                            descrip.setText(trackInfoDescription);
                            descrip.setVisibility(View.VISIBLE);
                            // The scroll position is applied in a posted runnable so it runs after
                            // the new text has been laid out; it is restored only when a
                            // description is shown.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descrip != null) {
                            descrip.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // item is copied to a final local for the inner code; pendingItem stays set until
                // showTrackInfo or a failure clears it.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // For a live stream whose uri equals lastBadHtml, no download is made. The
                    // dialog opens with DownloadResult.empty() and shows only the title and
                    // description.
                    if (item.type.isLiveStream()) {
                        // Only fetch the stream's page when it differs from the last one.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            Audio325343_TrackInfoDownloadListener finisher = new Audio325343_TrackInfoDownloadListener(this, item);
                            // TrackInfoLookup runs on the stream uri and reports to the listener
                            // built for this activity and item.
                            TrackInfoLookup task = new TrackInfoLookup(finisher);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        Audio325343_TrackInfoLoadedCallback finisher = new Audio325343_TrackInfoLoadedCallback(this, item);
                        // Assets are opened from the package through an AssetFileDescriptor; any
                        // other item is read from its uri.
                        if (item.isAsset()) {
                            AssetTrackInfoLoader task = new AssetTrackInfoLoader(finisher);
                            infoTask = task;
                            try {
                                String trackFileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // With folder "Audio325343" and uri "t.mp3", the asset opened
                                // is "Audio325343/t.mp3". A null or empty folder uses the uri
                                // alone.
                                if (folder != null && !"".equals(folder)) {
                                    trackFileName
                                            = folder + "/" + trackFileName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFileName)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                // Posted so the dialog is removed after onPrepareDialog returns.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showToast(getString(
                                                    R.string.error_could_not_get_selected_item));
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            UrlTrackInfoLoader task = new UrlTrackInfoLoader(finisher);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // No pending item, as after a restore that saved none, closes the wait dialog
                    // with an error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showToast(getString(
                                            R.string.error_could_not_get_selected_item));
                                }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * An empty grantResults array, which the platform passes when the request is interrupted,
     * counts as a refusal. pendingTrackIndex is read before the pending values are cleared at the
     * end, and codes not owned here go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE_SETTING:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SETTING:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SETTING:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each action goes in its own menu group and uses the row position as the item id, so
     * onContextItemSelected reads the action from the group and the row from the id. Group 6 is
     * track info, 1 to 3 set ringtone, notification and alarm sounds, and 4 shares. Invalid rows
     * get no items.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone action is offered only on voice-capable devices.
        if (ringtoneMenuEnabled && isVoiceCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Items that set handled return true; the rest, the shuffle items included, also go to the
     * superclass after their action has run.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                // The scroll position is saved before expansion so refreshList can restore it when
                // the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text comes from the service when it has a track: its now-playing text, unless
            // empty or the no_track string, plus the uri for url items. Otherwise the activity's
            // current item is described by buildListeningText. Example: now-playing text T on a
            // url item u gives the listening_to text for T, a space, then u; with nothing found
            // the app name is used.
            case R.id.share: {
                String messageText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentItem.uri;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    messageText = buildListeningText(playlist.getCurrentItem());
                }
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to,
                            AppThemeHelper.getAppName(this, titleResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Stop is sent to the service whatever list it is playing.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items act only when a list exists; otherwise the superclass sees them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        else {
            return true;
        }
    }

    /**
     * Checks the submenu entry matching the stored mode each time the menu opens; any repeat mode
     * other than the two named ones checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleModeItem =
                        shuffleSubMenu.findItem(
                                (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on)
                        );
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem repeatModeItem = null;
                int resId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                repeatModeItem = repeatSubMenu.findItem(resId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds title (album, artist, year) from the non-empty parts, adds the uri for url items, and
     * wraps the result in listening_to. Example: title T, album A, no artist, year Y gives T (A,
     * Y); only artist R gives T (R). An empty title falls back to the uri alone, and an item with
     * neither gives listening_to around an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String trackString = "";
        if (item != null) {
            CharSequence text = item.title;
            if (text != null && text.length() > 0) {
                trackString = item.title;
                text = item.album;
                CharSequence artist = item.artist;
                CharSequence year = item.year;
                boolean includeAlbum = (text != null && text.length() > 0);
                boolean includeArtist = (artist != null && artist.length() > 0);
                boolean includeYear = (year != null && year.length() > 0);
                if (includeAlbum || includeArtist || includeYear) {
                    trackString = item.title + " (";
                    if (includeAlbum) {
                        trackString += text;
                        if (includeArtist) {
                            trackString += ", " + artist;
                        }
                        if (includeYear) {
                            trackString += ", " + year;
                        }
                    }
                    else if (includeArtist) {
                        trackString += artist;
                        if (includeYear) {
                            trackString += ", " + year;
                        }
                    }
                    else if (includeYear) {
                        trackString += year;
                    }
                    trackString += ")";
                }
                if (item.isUrl()) {
                    if (trackString.length() > 0) {
                        trackString += " ";
                    }
                    trackString += item.uri;
                }
            }
            else {
                text = item.uri;
                if (text != null && text.length() > 0) {
                    trackString = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackString);
    }


    /**
     * Handles the context menu of a playlist row.
     *
     * @param item The context menu item that was selected.
     * @return boolean true when the selection was consumed here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items with id -1 are not row actions and go to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        // Each action has its own group; the item ID is the track index.
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: // ringtone
                // Each sound action first needs the write-settings grant on API 23 and later, then
                // the storage grant; with both already held, requestStoragePermission sets the
                // sound at once.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(
                                PERMISSION_REQUEST_RINGTONE_SETTING, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(
                                PERMISSION_REQUEST_RINGTONE_SETTING, itemId);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(
                                PERMISSION_REQUEST_NOTIFICATION_SETTING, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(
                                PERMISSION_REQUEST_NOTIFICATION_SETTING, itemId);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_ALARM_SETTING, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SETTING, itemId);
                    }
                }
                break;
            case 4: // share
                if (shareMenuEnabled) {
                    // Share describes the chosen row, not the playing track.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem =
                                playlist.getItem(itemId);
                        if (shareItem != null) {
                            String listeningText = buildListeningText(shareItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to,
                                        AppThemeHelper.getAppName(this, titleResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // Setting pendingItem before showDialog is what onPrepareDialog reads to
                        // choose and start the lookup.
                        pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download and play accepts only downloadable, non-live items. The bound cache service
            // is called directly; otherwise an intent starts the cache service with the uri and
            // AUTOPLAY true. Group 12 does the same with autoplay false.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isDownloadable()
                            && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.albelia.ringtonesminionoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI",
                                    downloadItem.uri);
                            intent.putExtra("com.albelia.ringtonesminionoffline.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // download only
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isDownloadable()
                            && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.albelia.ringtonesminionoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI",
                                    downloadItem.uri);
                            intent.putExtra("com.albelia.ringtonesminionoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null) {
                        audioCacheService.cancelDownload(downloadItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause the item if it is the current track
                // Pause, and stop in group 17, act only when the service plays this list and the
                // row is its current index.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop the item if it is the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewind: on the current row of the playing list the service seeks to 0 and the stored
            // progress is reset; on any other row only the stored progress is reset, which needs
            // the cache service. The rows repaint when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete cached file
                // Delete goes to the bound cache service, or through a DELETE intent when it is
                // not bound.
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(deleteItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.albelia.ringtonesminionoffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI",
                                    deleteItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Routes control clicks by view id. Prev and next go to the service when it plays this list;
     * otherwise they only move the activity's own current index and repaint the rows, so a later
     * play starts from that row.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        switch (id) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Plays the list's current index; with no list the index sent is 0.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.albelia.ringtonesminionoffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.albelia.ringtonesminionoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE; any other stored mode
                // turns into SHUFFLE only from SEQUENTIAL, and everything else turns into
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast naming each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // On return from the write-settings screen the flow continues only if the grant is now
        // held and both a request code and a row are still pending; the storage step may then
        // prompt again. Without the grant the pending values are dropped.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // If we have pending requests, process them now
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Clear the pending requests
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon when shareVisible is set, and
        // removed otherwise.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only when needRefreshAction is set, and a
        // spinner requested earlier is started on it now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The running lookup is cancelled and the blinker stopped so neither touches this activity
        // after destruction; the service reference is dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        blinker.stop();
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position and playback state each time the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager's saved status decides what happens on return: EXPANDED
        // runs the expansion again, SAVED reloads the file with a one-day maximum age, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio325343_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Writes the keys onCreate reads back. The dialog scroll is captured only while the info
        // dialog is showing, so onCreate's default of 0 applies otherwise.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Reads the player type preference, binds to the audio service unless a bind is active or
        // pending, registers the three receivers if not yet registered, and refreshes the seek
        // bar, which stays disabled until the service connects.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bind while a connection is pending. It is cleared only
        // in onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind uses BIND_AUTO_CREATE, so the service is created if it is not already
            // running.
            Intent intent = new Intent("com.albelia.ringtonesminionoffline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.albelia.ringtonesminionoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field so the next onStart registers a new one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.albelia.ringtonesminionoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.albelia.ringtonesminionoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.albelia.ringtonesminionoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.albelia.ringtonesminionoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.albelia.ringtonesminionoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.albelia.ringtonesminionoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.albelia.ringtonesminionoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio325343_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            // A bind still pending is unbound as well.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so later calls find them again, and the refresh spinner is
        // stopped.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Tracks the state of the music player service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent anIntent) {
            String action = anIntent.getAction();
            // Every broadcast is ignored unless the service plays this activity's list.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // Preparing shows the now-playing title and the pause button with the time reset,
            // Playing restarts the seek updates, Paused starts blinking, and Stopped resets the
            // bar and clears the title. The rows repaint after any state so they show the new one.
            if ("com.albelia.ringtonesminionoffline.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = anIntent.getStringExtra("com.albelia.ringtonesminionoffline.extra.STATE");
                anIntent.getIntExtra("com.albelia.ringtonesminionoffline.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so it has to name a PlaybackState
                // constant.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updateControlVisibility(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControlVisibility(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updateControlVisibility(false);
                        stopBlinking();
                        // Do not clobber an informative message.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            else if ("com.albelia.ringtonesminionoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in milliseconds, matching the seek bar's range; a missing
                // extra counts as 0.
                if (seekBar != null) {
                    int position =
                            anIntent.getIntExtra("com.albelia.ringtonesminionoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.albelia.ringtonesminionoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no_track string. While the service is stopped,
                // non-empty text is shown only if the current status is the no_track string;
                // otherwise the title is blanked.
                String msg =
                        anIntent.getStringExtra("com.albelia.ringtonesminionoffline.extra.NOW_PLAYING_TEXT");
                if (msg != null && msg.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            msg = "";
                        }
                    }
                }
                else {
                    msg = getString(R.string.no_track);
                }
                setTrackTitle(msg);
            }
            else if ("com.albelia.ringtonesminionoffline.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            else if ("com.albelia.ringtonesminionoffline.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it as it is.
                String msg = anIntent.getStringExtra("com.albelia.ringtonesminionoffline.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent anIntent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent anIntent) {
            String action = anIntent.getAction();
            if (!"com.albelia.ringtonesminionoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.albelia.ringtonesminionoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent anIntent) {
            // A loaded or expanded list replaces the activity's list, takes the stored modes, is
            // synced to the service, shown and indicated. A missing saved list triggers an
            // expansion, and of the errors only an expansion error stops the spinner.
            String receivedAction = anIntent.getAction();
            if ("com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(receivedAction)) {
                // Decided before playlist is replaced, against the old list: the service gets the
                // new list when it holds none or was holding the old one.
                boolean giveToService = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    giveToService =
                            (serviceList == null || serviceList.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatState = getRepeatMode();
                Playlist.ShuffleMode shuffleState = getPlaylistShuffleMode();
                Playlist newPlaylist = Audio325343_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatState;
                    playlist.shuffleMode = shuffleState;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded list is saved again at once so the file carries the modes just
                    // applied.
                    savePlaylist();
                    if (giveToService) {
                        // Give the playlist to the service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After the hand-over the seek bar reflects whether this list is now the
                    // playing one, and a paused service starts the blink.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(receivedAction)) {
                // No saved list could be loaded, so the list is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(receivedAction)) {
                boolean giveToService = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    giveToService =
                            (serviceList == null || serviceList.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatState = getRepeatMode();
                Playlist.ShuffleMode shuffleState = getPlaylistShuffleMode();
                Playlist newPlaylist = Audio325343_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatState;
                    playlist.shuffleMode = shuffleState;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (giveToService) {
                        // Give the playlist to the service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no list came back.
                stopRefreshAnimation();
            }
            else if ("com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(receivedAction)) {
            }
            else if ("com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.broadcast.ERROR"
                    .equals(receivedAction)) {
                String status = anIntent.getStringExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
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
     * Brings the cache states of the playlist's tracks in line with the player and the files on disk.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose list and services are read; doInBackground reads them from a worker
         * thread.
         */
        Audio325343 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs one of two passes depending on the audio service. With the service, each cached
         * track is checked against the file on disk, queued downloads resume when allowed, stale
         * PLAYING and STREAMING states become STOPPED, and the current track takes STREAMING,
         * PLAYING or PAUSED from the service. Without it only the file check runs. Returns true
         * when any state changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkPolicy.isStorageAvailable();
                boolean autoDownloadAllowed = NetworkPolicy.isAutoDownloadAllowed();
                AudioCacheService cache = activity.audioCacheService;
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.matches(currentItem);
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                // The cached file has disappeared.
                                if (cacheItem.cached && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                    cache.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads resume only when auto-download is allowed, and
                                // never for live streams or non-downloadable items.
                                if (autoDownloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        cache.download(trackItem.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Example: the service plays this list and is paused on row 2, so row
                            // 2 gets PAUSED; a service neither playing nor paused leaves the row's
                            // state as it was.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                cache.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (cache.contains(uri) && cache.getItem(uri).cached
                                    && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                cache.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Repaints the rows only when the scan changed something and was not cancelled.
            if (!isCancelled() && (Boolean) result &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
