/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * lets the user play a track, look up its details or set it as ringtone, notification or alarm
 * sound. Playback runs in AudioService, which the activity binds in onStart and unbinds in onStop;
 * the service reports state back through broadcasts that AudioServiceReceiver turns into seek bar,
 * title and button updates. The playlist is built directly from resource arrays, or, when the
 * arrays are expandable, loaded or expanded by Audio325369_PlaylistManager, which answers through
 * PlaylistManagerReceiver and is handed playlists through a static setter. Shuffle and repeat
 * modes live in shared preferences and are pushed to both the local playlist and the service's
 * copy. Track details are fetched by background loaders and shown in managed dialogs whose
 * contents survive recreation through the saved instance bundle.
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
 * The activity is its own click listener for the transport buttons and its own item click and
 * context menu listener for PlaylistAdapter, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audio325369 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    // How recently the saved playlist has to be for it to be reused.
    private final static long REUSE_PLAYLIST_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Shared by every instance; isParentReachable uses it to ask whether the "material" theme is
     * enabled for this activity.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    private static boolean useDefaultSettings = true;

    /**
     * -1 means not yet resolved; onCreate fills it from AppThemeHelper, and both share paths use
     * it to name the app in the fallback "listening to" text.
     */
    int appNameResId = -1;

    /**
     * Passed to the playlist manager as the file name for every save, load and expand request, so
     * all three work on the same stored playlist.
     */
    private final static String PLAYLIST_FILENAME = "Audio325369" + "_playlist.json";
    /**
     * Given to the cache service in cacheConnection as soon as it connects, so its cache metadata
     * is read from this file.
     */
    private final static String CACHE_METADATA_FILENAME = "Audio325369" + "_cache.dat";

    /**
     * Holds a live-stream URI that isNewHtml compares against; when the next lookup is for the
     * same URI, onPrepareDialog skips the network lookup and shows an empty result. It is saved
     * and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * The loader currently fetching track details; the progress dialog's cancel listener cancels
     * it, and onDestroy cancels it too.
     */
    AsyncLoader2 trackInfoTask;
    /**
     * Non-null while a lookup is pending; onSaveInstanceState parcels it, and onCreate treats its
     * presence as a lookup to restore, which forces the playlist load to use a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The trackInfo strings are what onPrepareDialog renders in the details dialog; each empty or
     * null one hides its heading, divider and text. They are saved in the bundle so the dialog can
     * be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the details dialog, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog; it is reset to 0 each time new details are shown.
     */
    int trackInfoScrollY;
    /**
     * True from the moment the details dialog is shown until OK or cancel closes it;
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * The action used for the first bind in onStart; the play, pause, stop, previous and next
     * actions are asked from the service itself.
     */
    private final static String ACTION_START = "com.albelia.ringtonesminionoffline.audio.action.START";

    private final static String EXTRA_TRACK_INDEX = "com.albelia.ringtonesminionoffline.extra.TRACK_INDEX";
    /**
     * Every intent in the shown code puts 0 under this extra.
     */
    private final static String EXTRA_PLAYER_TYPE = "com.albelia.ringtonesminionoffline.extra.PLAYER_TYPE";

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Records a request to show the refresh spinner made before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner when it sees it set. It is saved in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Null whenever the refresh item was removed or the menu is not yet created, in which case the
     * spinner methods only record the request.
     */
    private MenuItem refreshMenuItem;
	/**
	 * When set, the first track is played as soon as either the service connects or the track list
	 * is refreshed, after which it is cleared; onCreate resets it to false.
	 */
	private boolean refreshPending;
    /**
     * Whether the track list comes from the playlist manager rather than straight from resources;
     * it controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The list shown in the RecyclerView; after the service connects it may be replaced by the
     * service's own instance of the same playlist, so both then share one current index.
     */
    private Playlist playlist;

    /**
     * Set when the system retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    private AudioService audioService;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
    private String statusText;
    private int toolbarColor;
    private View trackInfoView;
    /**
     * Both -1 when no ringtone request is pending. They keep the request code (1 ringtone, 2
     * notification, 3 alarm) and track index across the system write-settings screen and the
     * storage permission prompt, since those answers arrive in separate callbacks.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private AsyncLoader loadingTask;

	/**
	 * Replaced in onStart with the player type stored by PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Created once by showToast and reused, so quick taps on shuffle or repeat update one toast's
	 * text instead of queueing a new toast for each tap.
	 */
	private Toast toast = null;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

	//Color scheme for the controls
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Both defaults are overwritten by applyThemeColors at the end of onCreate; accent colours
	 * active controls, inactive colours the shuffle and repeat indicators when those modes are
	 * off.
	 */
	private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true only in onServiceConnected; bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice and onStop unbinds even when the
     * connection has not been reported yet.
     */
    private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart creates
	 * and registers it, onStop unregisters it and clears the field.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Filled by cacheConnection; while audioCacheService is null, the download and delete menu
     * actions fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Cancelled and dropped in onStop so it cannot touch the list after the activity stops.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * These flags gate both which context menu entries are added and whether the chosen entry is
     * acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

	/**
	 * Toggled on each blinker tick to alternate the current time between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so runnables posted to it run on the main thread; the track info
	 * callbacks rely on that to touch dialogs and fields.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio325369_activity_title);

        // The control bar is inflated into the stub; setInflatedId(NO_ID) leaves the inflated root
        // with the id from its own layout, which onToolbarSwatchReady later uses to find the
        // controls by R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null){
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null){
                stub.setVisibility(View.GONE);
            }
        }

		// The play and pause buttons are cached in fields because updatePlayPauseButtons flips
		// their visibility on every state change.
		if (playButton == null) {
		    playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null){
            playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
		    pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
		    pauseButton.setOnClickListener(this);
		}

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null){
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null){
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null){
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null){
            repeat.setOnClickListener(this);
        }

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that item changes do not alter its own size, so adapter
		// updates skip a full relayout of the list itself.
		recyclerView.setHasFixedSize(true);

		// Setup layout manager for items
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppThemeHelper.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the details dialog was open or a lookup item was
        // parceled, meaning a lookup was still running when the activity was torn down.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The track title is restored from statusText so it survives rotation even before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Cleared on every creation, so a restart never auto-plays the first track unless
        // something sets the flag again.
        refreshPending = false;

        // When the manager is idle, the playlist is either requested from it (expandable) or built
        // at once from the four resource arrays. When it is already loading or expanding, the
        // result will arrive by broadcast; only a fresh start recomputes expandability, because a
        // restored bundle already carries it, and the spinner is restarted if an expand is under
        // way.
        if (!Audio325369_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio325369_track_types,
                    R.array.Audio325369_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs = REUSE_PLAYLIST_MILLISECS;
                // Example: rotating with the details dialog open restores showingTrackInfo as
                // true, so the load is asked with a maximum age of 0 rather than one day.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key, type and modes as expandPlaylist uses, so a playlist built here
                // and one expanded by the manager carry the same identity.
                expander.key = "Audio325369/playlist_807142_245788_325369";

                expander.addTracks(this,
                        R.array.Audio325369_track_files,
                        R.array.Audio325369_track_titles,
                        R.array.Audio325369_track_descriptions,
                        R.array.Audio325369_track_types);

                expander.type = Playlist.PlaylistType.AUTOMATIC;
                // Modes come from preferences so a freshly built playlist starts in the user's
                // last chosen shuffle and repeat setting.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();

                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio325369_track_types,
                        R.array.Audio325369_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio325369_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

		// Volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded when the activity is created.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so the accent is taken from the toolbar theme.
        applyThemeColors(-1);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;
        // When visible, the share item is forced into the action bar with a share icon; otherwise
        // it is removed from the inflated menu.
        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; if the spinner was requested
        // before the menu existed, it is started now that refreshMenuItem can carry it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base activity's three-argument variant receives the inflater and the already
        // inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio325369_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()){
            // Always answers with a "no current track" toast, whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat items need a playlist to count as handled. The shuffle items update state but
            // leave handled false, so the base class is also given those items.
            case R.id.repeat_mode_all:
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The list position and playback state are saved before the expand request, so the
            // scroll position written now can be reapplied when the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The share text prefers what the service is playing: its now-playing text (unless it
            // is the "no track" text) plus the item's URI when the item is a URL. Without a
            // service track, the playlist's current item is used; with nothing at all, the app
            // name fills the "listening to" text.
            case R.id.share:
                String body = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isUrl()) {
                        if (body.length() > 0) {
                            body = body + " ";
                        }
                        body = body + item2.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        body = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (body.length() == 0) {
                    body = getString(R.string.listening_to,
                            AppThemeHelper.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(shareIntent);
                handled = true;
                break;
            // Stop is sent as an intent to the service's own class rather than a direct call, so
            // it goes through the service's start command handling.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
        }

        // Items not handled above are passed on to the base class, whose answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the radio item matching the stored shuffle mode and the stored repeat mode each time
     * the menu opens; an unmatched repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem child = subMenu.findItem(id);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        item= menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem child = subMenu.findItem(id);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	protected void onPause(){
        super.onPause();

        // The scroll position, player state and current track are written each time the activity
        // leaves the foreground.
        savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // The pending lookup item is parceled only when present; onCreate treats its presence as a
        // lookup to restore.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the details dialog is showing; otherwise the key is
        // left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code requestWriteSettings uses for the system write-settings screen.
        // The result code is not consulted; canWriteSettings re-checks the real permission, and on
        // success the saved ringtone request moves on to the storage permission step, otherwise it
        // is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        saveRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	protected void onStart(){
		super.onStart();

		// The stored player type is reread every time the activity becomes visible.
		streamType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if it is not running; the connection arrives later
		// in playerConnection, and until then audioService stays null.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if its field is null, which with onStop clearing the
		// fields gives exactly one registration per start.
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
			IntentFilter filter = new IntentFilter("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

        // Runs before the service connects, so the seek bar is normally disabled here and enabled
        // again from onServiceConnected.
        updateSeekBar();
	}

	@Override
	protected void onRestart(){
		super.onRestart();

        // On returning to the activity, the manager's status decides the refresh: an expanded
        // playlist is expanded again, a saved one is reloaded if it is no older than one day, and
        // any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Audio325369_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(REUSE_PLAYLIST_MILLISECS);
            }
        }
    }

	@Override
	protected void onStop(){
		super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, which would
        // otherwise race with this save.
        if (playlistExpandable && !Audio325369_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

		// Unbinds when bound or when a bind was only requested, then clears both flags so the next
		// onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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

		// Clearing these forces fresh lookups on the next start; a null titleView also makes
		// updateSeekBar reload the title from the service.
		titleView = null;
        seekBar = null;

        stopRefreshAnimation();
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

        // The running lookup is cancelled and its item dropped so no result arrives for a
        // destroyed activity; the blinker is stopped for the same reason.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        blinker.stop();

        audioService = null;
	}

    @Override
    protected void onUserLeaveHint() {
    }

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			// The service is taken from the binder's serviceRef. A service with no playlist or an
			// empty one is given ours without autoplay; a service already holding the same
			// playlist is adopted, so both share one instance and one current index; a different
			// playlist in the service is left alone.
			audioService = (AudioService) ((ServiceBinder) iservice).serviceRef.get();
			serviceBound = true;

            updateSeekBar();
            // A service paused on connect starts the time display blinking at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter ) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending refresh plays the first track as soon as the service is there to play
                // it.
                if (refreshPending) {
                    final int playFirstIndex = 0;
                    playTrack(playFirstIndex);
                    refreshPending = false;
                }
            }

            updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceRef.get();
            cacheServiceBound = true;
            // Cache metadata is loaded from this activity's own cache file as soon as the service
            // connects.
            audioCacheService.loadCache(CACHE_METADATA_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // A lost cache service connection also drops the loading task reference.
            loadingTask = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each run flips visibility, so the current time blinks at whatever rate the BlinkTimer calls
        // it.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Quietly ends the update loop when the service or seek bar is gone, as after onStop
			// clears seekBar.
			if (audioService == null) return;
			if (seekBar == null) return;
			int pos = audioService.getPosition();
			// A position of -1 means none is known; the time then shows "0:00".
			if(pos != -1){
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			}else{
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}

			// Reposts itself every 1000 ms only while playing, so the loop ends on its own when
			// playback pauses or stops, and updateSeekBar restarts it.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // The time view is forced visible when blinking stops so it is never left hidden halfway
        // through a blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar and time to zero, looking the seek bar up again if onStop cleared it.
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

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

	/**
	 * The time and title views are looked up lazily and cached; a missing view makes the call do
	 * nothing.
	 */
	private void setCurrentTimeText(String newText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(newText);
		}
	}

	private void setTotalTimeText(String newText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(newText);
		}
	}

    private void setTrackTitle(String title) {
        // Also records statusText, which is saved in the bundle and compared with the "no track"
        // text by the broadcast receiver.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The pause button shows only when asked and the service plays this activity's playlist.
     * Example: the service is playing another playlist, so even with showPause true the play
     * button is shown.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean isPlaying = false;
        if (showPause && isPlaylistPlaying()) {
            isPlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	@Override
	public void onClick(View vw) {
		if (vw != null) {
			int id = vw.getId();
			// Play hands our playlist to the service and asks it to start at the playlist's
			// current index, or 0 with no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
			} else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                switch(repeatMode){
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
	}

	/**
	 * True when the service holds a playlist that Playlist considers the same as ours; it does not
	 * look at whether audio is actually playing.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

    /**
     * The mode goes to the local playlist and the service's playlist, and is stored under
     * PLAYLIST_MODE. Switching to shuffle reorders the local list; the service's copy is
     * reshuffled only when hasSameOrder reports an order different from the local list, which
     * keeps one shared instance from being shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode sees the new value right away.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The options menu passes null text, so its changes show no toast; the indicator buttons
        // pass a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            // The repeat mode goes to the service, the local playlist and the REPEAT_MODE
            // preference, in that order.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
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

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // OFF shows the plain icon in the inactive colour, ONE_TRACK the repeat-one icon in
            // the accent colour and ALL_TRACKS the plain icon in the accent colour; the filter
            // from setColorFilter at the end replaces any filter set inside the switch.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // Sequential resets the icon and uses the inactive colour; shuffle keeps the current
            // icon and only switches to the accent colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text == null || text.length() == 0) return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

	/**
	 * Any type other than RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		// Maps a RingtoneManager type to the user-facing name used in the ringtone error toasts.
		int resourceId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
        return getString(resourceId);
	}

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. They and the track
     * index are stored first, so whichever callback finishes the flow (the rationale dialog,
     * onRequestPermissionsResult) can find them; with the permission already granted the sound is
     * set at once and the pending values cleared.
     */
    private void saveRingtoneWithPermission(int requestCode, int trackIndex) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                permission) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // With a rationale due, the dialog's OK asks for the permission using the stored
                // code; cancel or dismissal drops the request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio325369.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Example: request code 2 sets the track as notification sound.
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The same 1/2/3 mapping as saveRingtoneWithPermission, using the track index stored
        // before the prompt; an empty result array, as on a cancelled prompt, sets nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the answer, including codes handed to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * PHONE_TYPE_NONE marks a device without telephony; a missing TelephonyManager counts as
     * having a radio.
     */
    private boolean hasPhoneRadio() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager ) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and for ringtones a phone radio. Each failure shows its own toast; on success
	 * SetRingtoneService gets the item, the playlist folder and the type, and answers with the
	 * broadcasts SetRingtoneReceiver listens for.
	 */
	private void setRingtoneOrSound(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String message = getString(
                                R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.albelia.ringtonesminionoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.albelia.ringtonesminionoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.albelia.ringtonesminionoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

    private void applyThemeColors(int swatchAccentColor) {
        // -1 means derive the accent from the toolbar theme's foreground colour; with no toolbar
        // theme (id 0) the accent keeps its previous value.
        if (swatchAccentColor == -1) {
            int themeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttrId != 0) {
                accentColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.getThemedContext(this, themeAttrId));
            }
        } else {
            accentColor = swatchAccentColor;
        }

        // The inactive colour is the theme's secondary colour relative to the accent, or the
        // accent itself when there is no toolbar theme.
        inactiveColor = accentColor;
        int subThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (subThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, subThemeId), accentColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators get the inactive colour here; updateIndicators later tints the one whose
        // mode is on with the accent.
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int swatchAccentColor) {
        // -1 means no bar color was given, so the controls keep their background.
        if (barColor != -1) {
            toolbarColor = barColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch accent is applied to the controls whether or not a bar colour was given.
        applyThemeColors(swatchAccentColor);
    }

    private static String getEventName() {
        // "Audio".toLowerCase() gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id the action, as
        // onCreateItemContextMenu encodes them; an item id of NO_POSITION goes straight to the
        // base class.
        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm first need the system write-settings
                // permission; without it the user is sent to the settings screen, and
                // onActivityResult resumes the request with the same code and index.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                // Share returns true right after starting the chooser activity; failures fall
                // through to the common return below.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String text = buildNowPlayingText(item2);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                                AppThemeHelper.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // The lookup itself starts in onPrepareDialog when the progress dialog is
                // prepared, using the item stored here.
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            trackInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Groups 11 and 12 download the track with and without autoplay, only for
                // downloadable items that are not live streams; the bound cache service is used
                // directly, otherwise an intent starts it.
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            final boolean startPlayImmediately = true;
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, startPlayImmediately);
                            } else {
                                Intent intent = new Intent("com.albelia.ringtonesminionoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI", item2.uri);
                                intent.putExtra(
                                        "com.albelia.ringtonesminionoffline.extra.AUTOPLAY", startPlayImmediately);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                final boolean startPlayImmediately = false;
                                audioCacheService.download(item2.uri, false, startPlayImmediately);
                            } else {
                                Intent intent = new Intent("com.albelia.ringtonesminionoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI", item2.uri);
                                final boolean startPlayImmediately = false;
                                intent.putExtra(
                                        "com.albelia.ringtonesminionoffline.extra.AUTOPLAY", startPlayImmediately);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen index is the current track of the
                // playlist the service is playing.
                case 16:
                    if (audioService != null && playlist != null
                            && (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Restart seeks the playing track to 0 and resets its stored progress; for another
                // track only the stored progress is reset, which needs the cache service. The rows
                // are redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(item2.uri);
                            } else {
                                Intent intent = new Intent("com.albelia.ringtonesminionoffline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Groups not handled here are passed to the base class.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

		return super.onContextItemSelected(item);
	}

	private void refreshTrackList() {
		if (recyclerView == null) return;

		// The first call creates the adapter with this activity as click and context menu
		// listener; later calls only swap in the current playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio325369);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the first visible row that savePlaybackState stored, 0 when none was
            // stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null){
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending refresh starts the first track only when the service is stopped, or paused on
        // a different playlist. Example: paused on this same playlist, so nothing restarts and the
        // flag is simply cleared.
        if (refreshPending && playlist != null && audioService != null) {
            boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !matches)) {
                playTrack(0);
            }
            refreshPending = false;
        }
	}

    /**
     * The local current index moves even when nothing is played. With an item and a service, the
     * playlist is handed over without autoplay and the play intent carries the index; if the
     * service is not bound yet, the same intent is used to bind it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // To cause this to get set again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // NO_POSITION and other negative indexes are ignored.
        if (itemIndex < 0) return;

        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // The group id names the action and the item id the track index, which
        // onContextItemSelected decodes. The ringtone entry is left out on devices without a phone
        // radio.
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            String title = item.title;
            menu.setHeaderTitle(title);
            menu.add(6/*groupId*/, itemIndex/*itemId*/, 0/*order*/,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasPhoneRadio()) {
            menu.add(1/*groupId*/, itemIndex/*itemId*/, 0/*order*/,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2/*groupId*/, itemIndex/*itemId*/, 0/*order*/,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3/*groupId*/, itemIndex/*itemId*/, 0/*order*/,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4/*groupId*/, itemIndex/*itemId*/, 0/*order*/,
                    R.string.audio_context_menu_share);
        }
    }

	private void updateSeekBar(){
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if(seekBar != null){
			// The seek bar is enabled only while the service plays this playlist; the listener
			// below is reinstalled on each call.
			if(audioService == null || !isPlaylistPlaying() ){
				seekBar.setEnabled(false);
			}else{
				seekBar.setEnabled(true);

				// The maximum is the track duration, so progress values are positions in the same
				// units the service reports. A position or duration of -1 is shown as "0:00".
				if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					int pos = audioService.getPosition();
					if(pos != -1){
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}else{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if(duration != -1){
						setTotalTimeText(TimeFormatter.format(duration));
					}else{
						setTotalTimeText("0:00");
					}

					// The first progress update is scheduled one second out; progressUpdater then
					// reposts itself while playing.
					if (audioService.isPlaying()) {
                        final long SEEK_UPDATE_INTERVAL_MILLISECS = 1000;
                        seekBar.postDelayed(progressUpdater, SEEK_UPDATE_INTERVAL_MILLISECS);
					}
				} else {
                    seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service plays this playlist; the
						// time text follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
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

				updatePlayPauseButtons(audioService.isPlaying());
            }
		}
	}

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M there is no runtime write-settings permission, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // OK opens the system write-settings screen for this package with request code 50; cancel
        // or dismissal drops the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            Intent intent = new Intent(
                                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                            intent.setData(Uri.parse(
                                                    "package:com.albelia.ringtonesminionoffline"));
                                            startActivityForResult(intent, 50);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            pendingRequestCode = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            });
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

	@Override
	protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position; OK or cancel clears
            // showingTrackInfo.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling stops the running loader and removes the managed dialog, so the next
                // lookup gets a fresh one.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dlg;
            default:
                return super.onCreateDialog(id);
        }
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            TextView textView;
            // The dialog is filled only while it is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) return;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String s;
                // An empty or null title falls back to the "track has no title" text.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    s = trackInfoTitle;
                } else {
                    s = getString(R.string.track_has_no_title);
                }
                textView.setText(s);
            }

            // Artist, album, year, shoutcast and description follow one rule: non-empty text shows
            // its heading, divider and text, and anything else hides all three.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                            R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog has laid out the
                        // description; scrolling earlier would have no content to move through.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                // Live streams use TrackInfoLookup unless the URI equals lastBadHtml, in which
                // case an empty result is shown at once; the download listener later calls
                // showTrackInfo.
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        trackInfoItem = trackItem;
                        Audio325369_TrackInfoDownloadListener onStatsLoaded = new Audio325369_TrackInfoDownloadListener(this, trackItem);
                        TrackInfoLookup statsTask = new TrackInfoLookup(onStatsLoaded);
                        trackInfoTask = statsTask;
                        statsTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, DownloadResult.empty());
                    return;
                }
                trackInfoItem = trackItem;
                // The dialog work is posted to the handler, so it runs after the fetch task's
                // callback has returned.
                Runnable onMetadataLoaded = new Runnable() {
                    @Override
                    public void run() {
                        // The task is read before posting, since the posted code clears
                        // trackInfoTask before reading its result.
                        final AsyncLoader2 task = trackInfoTask;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    TrackInfo result = null;
                                    if (task != null) {
                                        result = (TrackInfo) task.getResult();
                                    }
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    // Missing album, artist or year become empty strings; the
                                    // description falls back to the item's own description when
                                    // the loader found none.
                                    String album = "";
                                    String artist = "";
                                    String year = "";
                                    String description = trackItem.description;
                                    if (result != null) {
                                        if (result.album != null) {
                                            album = result.album;
                                        }
                                        if (result.artist != null) {
                                            artist = result.artist;
                                        }
                                        if (result.year != null) {
                                            year = result.year;
                                        }
                                        if (result.description != null) {
                                            description = result.description;
                                        }
                                    }

                                    trackInfoTitle = trackItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Assets are opened under the playlist folder. Example: folder "audio" and uri
                // "a.mp3" open "audio/a.mp3"; a null or empty folder opens "a.mp3".
                if (trackItem.isAsset()) {
                    AssetTrackInfoLoader assetTask = new AssetTrackInfoLoader(onMetadataLoaded);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder)
                                ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = trackItem.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track's details are fetched from its URI.
                UrlTrackInfoLoader retrieverTask
                        = new UrlTrackInfoLoader(onMetadataLoaded);
                trackInfoTask = retrieverTask;
                retrieverTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed again.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    private boolean isNewHtml(String newHtml) {
        // A null URI returns false. Example: lastBadHtml holds URI X, so asking about X returns
        // false and asking about Y returns true.
        boolean result = false;
        if (newHtml != null) {
            result = !newHtml.equals(lastBadHtml);
        }
        return result;
    }

    private boolean cachedFileExists(String uri) {
        // True only when the cache service is bound, the URI is non-empty and the file the service
        // maps it to exists on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;
        // A result that is the shared empty instance (compared by identity) counts as no result
        // and leaves just the item's title.
        if (result != null && result != DownloadResult.empty()) {
            String sep = System.getProperty("line.separator");
            // A song title is appended after a blank line. Example: item "Radio" and song "Tune"
            // give "Radio", an empty line, then "Tune".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            int resourceId;
            // An online value of 0 is shown as offline. Any other value is shown as online.
            if (result.online != 0) {
                resourceId = R.string.metadata_status_online;
            } else {
                resourceId = R.string.metadata_status_offline;
            }
            // The shoutcast block is five lines: status, current and unique listeners, peak,
            // maximum and bitrate, each joined by the line separator with none after the bitrate.
            shoutcast = getString(resourceId) + sep;

            String tmp = getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
            shoutcast += tmp + sep;

            tmp = getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
            shoutcast += tmp + sep;

            tmp = getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
            shoutcast += tmp + sep;

            tmp = getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
            shoutcast += tmp;
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here; only the title, shoutcast block and
        // description carry data.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The task fields are cleared at once. The dialog work is posted, so it runs after the
        // caller has returned.
        trackInfoTask = null;
        trackInfoItem = null;

        // Queue onto the main thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the details dialog is shown, so the
                    // two never appear together.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Example: title "T" with album "A" and year "Y" but no artist gives "T (A, Y)"; a URL item
     * then gets " " and its URI appended. An empty title uses the URI alone, or "" without one,
     * and every case is wrapped in the "listening to" text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.isUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                nowPlayingText = item.uri;
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = "";
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    protected void setContentView(){
        // The base activity calls this to set the layout that holds the list, the ad area and the
        // controls stub.
        setContentView(R.layout.audio_main);
    }

	/**
	 * Broadcasts from the AudioService will be received here. This is how we get state updates from it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
            // Every broadcast is ignored while the service plays a different playlist, so another
            // list's playback never changes this screen.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.albelia.ringtonesminionoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws for a missing or unknown state name, so the service must send one
                // of the enum's names.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new title, the pause button and a zero position; Stopped
                    // resets everything and blanks the title unless it already reads "no track";
                    // Playing refreshes the whole seek bar; Paused shows play and starts blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // After any state change the rows are redrawn so the list reflects the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.albelia.ringtonesminionoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.albelia.ringtonesminionoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.albelia.ringtonesminionoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the "no track" text; a text that arrives while stopped
				// blanks the title unless it already reads "no track".
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
				    nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.albelia.ringtonesminionoffline.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.albelia.ringtonesminionoffline.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.ERROR_MESSAGE");
                // Errors are shown in the title line.
                if (error != null) {
                    setTrackTitle(error);
                }
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if (!"com.albelia.ringtonesminionoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.albelia.ringtonesminionoffline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Receives broadcasts from the playlist manager about loading, saving and expanding the playlist.
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent){
            // switchPlaylist is worked out before the local playlist is replaced, because it
            // compares the service's playlist with the old local one.
            boolean switchPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String action = intent.getAction();
            Playlist incoming;
            if ("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                switchPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The loaded playlist is taken from the manager's static holder and given the
                // stored modes, since those in the file may be older than the user's latest
                // choice.
                incoming = Audio325369_PlaylistManager.getCurrentPlaylist();
                if (incoming != null) {
                    playlist = incoming;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateIndicators();

                    // The adopted playlist is saved straight back through the manager.
                    savePlaylist();
                    if (switchPlaylist) {
                        // switchPlaylist is only true if audioService was non-null when it was set,
                        // so this dereference relies on that check.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // If the service is paused on this playlist, the time starts blinking.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState()
                            == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing usable was loaded, the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, without the save: expandPlaylist already asked the manager
                // to save after expanding. The spinner stops whether or not a playlist came back.
                switchPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                incoming = Audio325369_PlaylistManager.getCurrentPlaylist();
                if (incoming != null) {
                    playlist = incoming;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateIndicators();

                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.albelia.ringtonesminionoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status name; only an expanding error stops the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    // Hands the new playlist to the service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist incoming) {
        // Both callers assign the field before calling, so playlist and incoming are the same
        // object here. With differing content, a playlist the service does not consider the same
        // is not handed over. Otherwise the current index follows the service's track: kept if the
        // old index still points at it, else searched in incoming by item and then by URI.
        // Example: old index 3 no longer matches, the track sits at 5 in incoming, so 5 becomes
        // current.
        if (audioService != null && incoming != null) {
            Playlist old = audioService.getPlaylist();
            if (old != null) {
                // Must run before contentEquals, which the comparison depends on.
                Playlist.prepareComparison();
                if (!old.contentEquals(playlist)) {
                    if (!old.isSamePlaylist(incoming)) {
                        return;
                    }
                    int newCurrent = old.getCurrentIndex();
                    if (newCurrent == -1 || !AudioItem.areSame(
                            old.getItem(newCurrent),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newCurrent = incoming.indexOf(currentItem);
                            if (newCurrent == -1) {
                                newCurrent = incoming.indexOf(currentItem.uri);
                            }
                        } else {
                            newCurrent = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the incoming playlist's own current
                    // index untouched.
                    if (incoming.isValidIndex(newCurrent)) {
                        incoming.setCurrentIndex(newCurrent);
                    }
                }
                // The player state is copied so the new playlist reports the same playback state
                // as the service.
                incoming.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(incoming);
            audioService.startIndex = 0;
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, 0 when none is; refreshTrackList scrolls back
            // to it.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // Player state and current track are stored only when there is a playlist;
                        // commit writes synchronously.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.action.SAVE",
                null, this, Audio325369_PlaylistManager.class);
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Only the file name travels in the intent; the playlist itself reaches the manager
        // through its static setter, which must be set before the service starts.
        Audio325369_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.action.LOAD",
                null, this, Audio325369_PlaylistManager.class);
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager receives the maximum age for a stored playlist it may reuse.
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.albelia.ringtonesminionoffline.Audio325369.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio325369_PlaylistManager.class);

        // The playlist given to the manager carries only key, type, modes and class name with no
        // tracks; the manager fills it from the resource arrays whose ids are in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio325369/playlist_807142_245788_325369";

        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio325369_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio325369_track_files);
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio325369_track_titles);
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio325369_track_descriptions);
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio325369_track_types);

        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves after expanding, which is why the EXPANDED handler does not save
        // again.
        intent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        // Without the menu item, the request is recorded in progressWhenReady and
        // onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        }
        progressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation() {
        // Removing the action view brings back the normal refresh icon; any deferred request is
        // dropped.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file shared by shuffle and repeat, separate from the activity's own
        // preferences that hold the list position.
        return getSharedPreferences(
                "com.albelia.ringtonesminionoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            // Defaults to sequential. Enum.valueOf never returns null and throws on an unknown
            // name, so the fallback chain below runs only when there are no preferences.
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(s);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            // Defaults to off; as with shuffle, the fallback chain runs only without preferences.
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(s);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Reconciles cache state for every playlist item on a worker thread and reports whether
     * anything changed.
     */
    final class CacheUpdateTask extends AsyncTask <Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;
            // With no playlist or cache service there is nothing to check, so the result is false.
            if (playlist == null || audioCacheService == null) {
                return new Boolean(changed);
            }

            boolean keepDownloaded = NetworkPolicy.isStorageAvailable();
            boolean autoDownload = NetworkPolicy.isAutoDownloadAllowed();
            if (audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Without the same playlist, every branch below that needs a current item also
                // checks samePlaylist, so no item is treated as current.
                AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                int numTracks = playlist.size();
                // Cancellation is checked before each item, so onStop's cancel ends the loop
                // early.
                for (int i = 0; i < numTracks && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrent = item.matches(current);
                        if (audioCacheService.contains(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            // The downloaded mark is cleared unless keepDownloaded is on and its cached
                            // file still exists on disk.
                            if (cacheItem.cached && !(keepDownloaded && cachedFileExists(uri))) {
                                audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded when auto download is allowed; items
                            // marked playing or streaming that are not the service's current track
                            // are reset to stopped.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    final boolean startPlayImmediately = false;
                                    audioCacheService.download(item.uri, false,
                                            startPlayImmediately);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrent)) {
                                audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track is marked streaming, playing or paused to match the
                        // service; a stopped service leaves its state as it is.
                        if (samePlaylist && isCurrent) {
                            CacheItem.CacheState newState;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            audioCacheService.setState(uri, newState);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a service only the downloaded marks are checked.
                int numTracks = playlist.size();
                for (int i = 0; i < numTracks && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (audioCacheService.contains(uri)
                                && audioCacheService.getItem(uri).cached
                                && !(keepDownloaded && cachedFileExists(uri))) {
                            audioCacheService.setDownloaded(uri, false);
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            // The rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && dataChanged
                    && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
