/*
 * Screen that lists a playlist of audio tracks, plays them through a bound AudioService, and lets
 * the user set a track as ringtone, notification or alarm sound, share it, or view its details.
 * The playlist is either built at once from resource arrays or, when expandable, requested from
 * Audio325349_PlaylistManager; PlaylistManagerReceiver turns that manager's broadcasts into the
 * shared playlist field, the list adapter and the service's copy. The service reference arrives in
 * playbackConnection, and AudioServiceReceiver copies state, position and title broadcasts into
 * the control bar. Receivers and the service binding are set up in onStart and released in onStop.
 * Permission flows carry the chosen action and row in pendingRequestCode and pendingItemIndex
 * until a dialog, a permission result or the settings screen returns.
 */
package com.albelia.ringtonesminionoffline;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the control-bar buttons and as the row-tap and row-context-menu
 * listener for PlaylistAdapter, so every user action on this screen enters through one of the
 * callbacks below.
 */
public class Audio325349 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Static and shared by all instances; isParentReachable asks it whether the "material" theme
     * is enabled for this activity.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /**
     * Set only in playbackConnection.onServiceConnected and cleared in onDestroy; nearly every
     * playback path checks it for null because the binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; together with
     * bindRequested it decides whether onStop must call unbindService.
     */
    private boolean serviceBound;
    /**
     * Assigned only by cacheConnection; while it is null the download and delete actions fall back
     * to starting AudioCacheService with an intent, and cancel or progress-reset actions do
     * nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AsyncLoader cacheLoadTask;
    /**
     * These five flags gate the ringtone, notification, alarm and share context-menu entries and
     * the share action-bar item; the context-item handlers check the same flag again before
     * acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareContextOption = true;
    private boolean showShareMenuItem = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private View trackInfoView;

    /**
     * When true the refresh menu item is kept and cached in refreshMenuItem; when false
     * onCreateOptionsMenu removes it. Saved and restored as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Records that the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the playlist comes from the playlist manager (load, expand, save) rather than being
     * built in memory; onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts the first track; onCreate
     * resets it to false.
     */
    private boolean pendingRefresh;

    private MenuItem refreshMenuItem;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set true by onRetainCustomNonConfigurationInstance and back to false in each onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation captured at creation; -1 until onCreate reads the display.
     */
    private int lastRotation = -1;
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Tint for the main controls and the active shuffle or repeat indicator; this starting value
     * is replaced by applyThemeColors, which onCreate calls with -1.
     */
    private int accentColor = 0xDFFFFFFF;
    int appNameResId = -1;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors sets it to accentColor and
     * then to the toolbar theme's secondary color when that theme exists.
     */
    private int dimColor = 0xDFFFFFFF;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; saved as
     * StatusText and compared with the no_track string to decide whether a stopped player blanks
     * the title.
     */
    private String statusText;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Set as soon as bindService is called, before the connection callback arrives, so onStart
     * does not bind twice and onStop still unbinds a binding that has not connected yet.
     */
    private boolean bindRequested = false;
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Scroll offset of the track-info dialog; captured in onSaveInstanceState from the live view
     * and reapplied in onPrepareDialog by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2. The loaders fill them, onPrepareDialog
     * reads them, and each one is saved and restored so the dialog can be rebuilt after
     * recreation. An empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set before showDialog(3) and read in onPrepareDialog
     * to start the lookup. It is saved as GettingTrackInfo, and a restored value marks the
     * instance as restoring.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; the completion paths set it back to null.
     */
    AsyncLoader2 trackInfoTask;
    /**
     * Stream URI whose status-page lookup last failed; hasNewHtml compares against it so the same
     * stream is not looked up again. Volatile so a write on one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * -1 means no pending request. Codes 1, 2 and 3 stand for ringtone, notification and alarm and
     * are reused as permission request codes, so onRequestPermissionsResult can map them back.
     */
    private int pendingRequestCode = -1;
    /**
     * Row index that the pending request applies to; read after the permission or settings round
     * trip returns, then reset to -1.
     */
    private int pendingItemIndex = -1;

    /**
     * One Toast reused by showToast, so quick successive messages replace each other's text
     * instead of queueing.
     */
    private Toast toast = null;

    private static boolean enabled = true;
    /**
     * Toggled on each blinker tick so the current-time text alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity; used to post dialog switches and
     * removals so they run as separate messages on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds "title (album, artist, year)" from the non-empty parts and appends the address for
     * URL items, then wraps the result in the listening_to format. Example: title "Song", album
     * "A", no artist, year "1999" gives "Song (A, 1999)". With no title but a URI, the URI alone
     * is used. A null item gives an empty argument.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        StringBuilder builder = new StringBuilder();
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
            String nowPlaying = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            // The parentheses appear only when at least one of album, artist or year is non-empty,
            // so a bare title gets no empty "()".
            if (hasAlbum || hasArtist || hasYear) {
                // The comma flag puts ", " before every part after the first present one,
                // whichever parts are missing.
                boolean comma = false;
                nowPlaying += " (";
                if (hasAlbum) {
                    nowPlaying += album;
                    comma = true;
                }
                if (hasArtist) {
                    if (comma) {
                        nowPlaying += ", ";
                    }
                    nowPlaying += artist;
                    comma = true;
                }
                if (hasYear) {
                    if (comma) {
                        nowPlaying += ", ";
                    }
                    nowPlaying += year;
                    comma = true;
                }
                nowPlaying += ")";
            }
            // URL items also carry their address, so a share from a stream includes a link after
            // the title text.
            if (audioItem.isUrl()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += audioItem.uri;
            }
            builder.append(nowPlaying);
        } else if ((audioItem != null) && ((audioItem.uri != null) && (audioItem.uri.length() > 0))) {
            builder.append(audioItem.uri);
        }
        return getString(R.string.listening_to, builder.toString());
    }


    /**
     * Stores the action and row first so the asynchronous branches can read them later. If storage
     * write permission is already granted, the action runs at once and the pending state is
     * cleared. Otherwise the user either sees a rationale dialog first or the system prompt
     * directly, and onRequestPermissionsResult completes the action.
     */
    private void applyWithPermissionCheck(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform says an explanation should be
            // shown, that is, after an earlier denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the pendingRequestCode field, which was set from
                                        // requestCode above, so the result callback gets the same
                                        // code.
                                        ActivityCompat.requestPermissions(Audio325349.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }
                                    // Cancel and any other button drop the pending action, so a
                                    // later permission result finds nothing to apply.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any other
            // code does nothing, but the pending state is still cleared below.
            switch (requestCode) {
                case 1: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }


    /**
     * Asks the playlist manager service to load the saved playlist file. The maximum age tells it
     * how old a saved copy may be. The receiver registered in onStart handles the LOADED and
     * NOT_LOADED broadcasts, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent serviceIntent = new Intent("com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.action.LOAD", null, this, Audio325349_PlaylistManager.class);
        serviceIntent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", "Audio325349_playlist.json");
        serviceIntent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(serviceIntent);
    }


    /**
     * Fills the dialog fields for a live stream. With a usable result the title gains the current
     * song after a blank line, for example "Radio X" and "Tune" give "Radio X\n\nTune", and a
     * five-line block lists online status, listeners, peak, maximum and bitrate. Artist, album and
     * year are cleared so those sections hide.
     */
    private void setTrackInfo(AudioItem audioItem, DownloadResult result) {
        String shoutcastText;
        // The comparison with DownloadResult.empty() is by reference, so only that exact instance,
        // or null, selects the plain branch.
        if ((result != null) && (result != DownloadResult.empty())) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline + result.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Integers are boxed explicitly for the format arguments; each format string is a
            // resource, so the line wording comes from the string table.
            shoutcastText = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }


    /**
     * Entry point for a finished stream lookup. Clearing trackInfoTask and pendingItem first stops
     * the cancel listener and onSaveInstanceState from acting on a finished lookup. The dialog
     * switch is posted to the handler so the progress dialog is removed and the info dialog shown
     * as a separate message on the handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, result);
                    // Reset so a new result starts at the top; onPrepareDialog scrolls to this
                    // value.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }


    /**
     * False when no cache service is bound or the URI is null or empty; otherwise true only if the
     * path the cache service gives for this URI exists on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists();
    }


    /**
     * True for any non-null URI other than the one whose lookup last failed; a null URI gives
     * false.
     */
    private boolean hasNewHtml(String html) {
        if ((html != null) && (!html.equals(lastBadHtml))) {
            return true;
        }
        return false;
    }


    /**
     * From API 23 the user must grant system-settings write access to this app; earlier versions
     * grant it with the manifest, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, counts as having
     * no telephony, which hides and blocks the ringtone option. A missing TelephonyManager is
     * treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Explains the need for system-settings write access. OK opens the system screen for this
     * package with request code 50, and onActivityResult then re-checks access and resumes through
     * applyWithPermissionCheck. Cancel or dismissal clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.albelia.ringtonesminionoffline"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }


    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing the
     * dialog by back or an outside tap goes to cancelCallback instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonCallback, DialogInterface.OnCancelListener cancelCallback) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonCallback)
                .setNegativeButton(android.R.string.cancel, buttonCallback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }


    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then only
     * has its text replaced, so a new message cuts off the old one.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a bound service or a loaded list. The service keeps its old
        // playlist when its list differs in content and is not the same playlist as the loaded
        // one.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // Compared with the playlist field; callers pass that same field in. When the
                // contents already match, no index search is needed and only the player state is
                // copied below.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service is playing. Otherwise the loaded list is searched by item and then
                    // by URI. Example: the service plays "b.mp3" at index 4, but the reloaded list
                    // holds it at index 2, so 2 becomes the loaded list's current index.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = loadedPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A search that found nothing (-1) leaves the loaded list's own current index
                    // as it was.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded list takes the service's playback state so the rows and buttons show
                // what the service is doing.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            // Every path that hands a playlist to the service also resets startIndex to 0.
            audioService.startIndex = 0;
        }
    }


    /**
     * A primaryColor of -1 means "use the toolbar theme's foreground color", which keeps the
     * earlier accentColor when the theme attribute is missing. Any other value becomes the accent
     * directly. Play, pause, previous, next, title and time views get the accent; shuffle and
     * repeat get the dimmer color until updateModeIndicators marks an active mode.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = primaryColor;
        }

        // dimColor starts equal to the accent, so without a toolbar theme both indicators use the
        // full accent.
        dimColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }


    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and telephony present for ringtones. Each failure gets its own long toast. On
     * success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    // Live streams have no fixed file to install, so every sound type is refused
                    // for them.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.albelia.ringtonesminionoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.albelia.ringtonesminionoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.albelia.ringtonesminionoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Maps the three RingtoneManager types to display names; any other value throws, and every
     * caller in this class passes one of the three constants.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);

    }


    /**
     * If the options menu has not been created yet, only the flag is set, and onCreateOptionsMenu
     * starts the spinner once refreshMenuItem exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }


    /**
     * The flag is cleared even without a menu item, so a spinner requested earlier is not started
     * later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }


    /**
     * Named preference file that holds the repeat and shuffle modes, unlike getPreferences, which
     * keeps this activity's scroll position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.albelia.ringtonesminionoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf throws for a stored name that is not a
     * RepeatMode constant. The fallback to the playlist, then the service, then OFF is reached
     * only when no preference object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }


    /**
     * Stores the first fully visible row so refreshList can scroll back to it. NO_POSITION, for
     * example on an empty list, is stored as 0. Player state and current track are written only
     * when a playlist exists. commit writes synchronously before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * SEQUENTIAL, and any unexpected value through the default label, resets the shuffle icon and
     * dims it; SHUFFLE keeps the current icon and tints it with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }


    /**
     * OFF and unexpected values show the plain repeat icon dimmed; ONE_TRACK swaps to the
     * repeat-one icon; ALL_TRACKS shows the plain icon. The two ALL_TRACKS tint calls run in
     * sequence, so the final tint is accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                default:
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }


    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }


    /**
     * The pause button shows only while the service is playing and its playlist is this screen's
     * playlist; otherwise the play button shows. The views are found once and cached, and onStop
     * does not clear these two.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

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


    /**
     * Records the text in statusText before touching the view, so the title is saved and restored
     * even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }


    /**
     * Returns the bar to 0 and the time text to "0:00"; used when the service reports Stopped.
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
     * Starts the BlinkTimer that flashes the current-time text while paused.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }


    /**
     * After stopping, the time text is forced visible because a tick may have left it invisible.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Looks up the seek bar again each time, since onStop nulls it. It is enabled only while the
     * service plays this playlist, with max set to the track duration. A null title view, as left
     * by playTrackAt or onStop, makes it fetch the title from the service again.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    // -1 means the service has no position yet; the bar and time text are shown at
                    // 0 and "0:00".
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, progressUpdater is scheduled one second ahead and reschedules
                    // itself as long as playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only moves made by the user are applied: the service seeks when this playlist is
                // the one playing, and the time text follows the thumb whenever a service is
                // bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        return;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        return;
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                        return;
                    }
                });
                // Refreshes the buttons with the service's state; updatePlayPauseButtons applies
                // the same this-playlist check.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * False without a service or a playlist; otherwise it defers to Playlist.isSamePlaylist
     * against the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }


    /**
     * Marks the row as current, then gives the whole playlist to the service and asks it to play
     * that index with auto-play off. Nothing is sent when the adapter has no item at that index or
     * no service is bound. trackTitleView is nulled so updateSeekBar fetches the new title. When
     * no binding exists yet, the same intent is used to bind.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.albelia.ringtonesminionoffline.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Forces updateSeekBar to re-read the title from the service instead of keeping
                // the previous track's text.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }


    /**
     * The playlist travels through the manager's static setCurrentPlaylist, not through the
     * intent, so it has to be set before startService; the file name matches the one loadPlaylist
     * reads.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.action.SAVE", null, this, Audio325349_PlaylistManager.class);
        serviceIntent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", "Audio325349_playlist.json");
        Audio325349_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }


    /**
     * Creates the adapter on the first call and later only swaps its playlist. It then scrolls to
     * the stored listIndex. When pendingRefresh is set and a service is bound, it starts the first
     * track if the service is stopped, or paused on a different playlist, and clears the flag.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio325349));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((pendingRefresh) && (playlist != null) && (audioService != null)) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(0);
            }
            pendingRefresh = false;
        }
    }


    /**
     * Each tick flips the current-time text. Starting with blinkVisible false, the first tick
     * hides the text and sets the flag true, and the next tick shows it again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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


    /**
     * One-second poll of the service position. A -1 position is passed to setProgress, which
     * clamps it into the bar's range, and the text shows "0:00". It reposts itself only while the
     * service is playing, so pausing ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * The activity's list is shuffled here. The service's list is shuffled separately only when
     * hasSameOrder says it differs from the activity's list, which keeps one list from being shuffled twice.
     * The mode is saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // The adapter is told the data changed so rows show the new order and mode.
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
                boolean sameOrder = false;
                if (playlist != null) {
                    sameOrder = servicePlaylist.hasSameOrder(playlist);
                }
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Stored in the named preference file, so getShuffleMode and the next build or expand of
        // the playlist pick it up.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the service and the local playlist when each exists, updates the
     * indicator, persists REPEAT_MODE, and shows the optional toast. Null service or playlist is
     * skipped without error.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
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

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }


    /**
     * Gives "audio_event" from the lower-cased type name plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are ignored
     * before playback starts.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row position, which onContextItemSelected decodes. Nothing is added
     * for an invalid row, and ringtone needs telephony as well as its flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; a null item gets the
                // generic header and no info entry.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareContextOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio325349_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    /**
     * Class names of possible parent activities, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Whether the parent can be reached depends on the shared ThemeHelper's check for the
     * "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isThemeEnabled(this, "material");
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * Overridden with an empty body, so no superclass behavior runs when the user leaves the app.
     */
    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * A windowColor of -1 leaves the control bar background unchanged. The primary color is passed
     * on, where -1 again means "derive it from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int primaryColor) {
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }


    /**
     * Inflates the control bar, wires the buttons to onClick, and sets up the list. It restores
     * dialog and menu state from the bundle, then either asks the manager for the playlist or
     * builds it in place. Finally it loads the banner, records the rotation, and applies default
     * theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio325349_activity_title);

        // The control bar is a ViewStub inflated with the music_controls layout; NO_ID as inflated
        // id lets the inflated root keep the id from its layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // The list view is required here; later code calls methods on recyclerView without a null
        // check. Fixed size tells RecyclerView that content changes do not resize it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; it is used as the fallback share text when no track is known.
        if (appNameResId == -1) {
            appNameResId = AppThemeHelper.getAppNameResId(this);
        }

        pendingRefresh = false;
        boolean restoringInstance;
        // A restore counts as restoring track info when the info dialog was showing or a lookup
        // was pending. That choice makes the load below pass an age limit of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringInstance = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringInstance = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved title so the control bar shows the same text before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringInstance = false;
        }

        // While the manager is still loading or expanding from an earlier instance, no new request
        // is sent. On a fresh start the expandable flag is recomputed, and the spinner starts if
        // an expansion is in progress.
        if (Audio325349_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio325349_track_types, R.array.Audio325349_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio325349_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable playlists come from the manager. Any other playlist is built right here
            // from four parallel resource arrays (files, titles, descriptions, types) and shown at
            // once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio325349_track_types, R.array.Audio325349_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A fresh start accepts a saved playlist up to one day old.
                // When restoring track-info state, the age limit passed is 0.
                loadPlaylist((!showingTrackInfo) && (!restoringInstance) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same key and type are used in expandPlaylist, so both paths produce
                // playlists that isSamePlaylist can match.
                builder.key = "Audio325349/playlist_807142_245788_325349";
                builder.addTracks(this, R.array.Audio325349_track_files,
                        R.array.Audio325349_track_titles,
                        R.array.Audio325349_track_descriptions,
                        R.array.Audio325349_track_types);
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                // Modes come from preferences, so a rebuilt playlist keeps the user's last shuffle
                // and repeat choice.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colors are applied from the theme now; onToolbarSwatchReady may apply them again with a
        // concrete color.
        applyThemeColors(-1);
    }


    /**
     * Dialog 2 shows track info from a view kept in trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads; closing it either way clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog shown during a lookup. Both go through the activity's
     * managed-dialog mechanism.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog so the next showDialog(3)
                // builds a fresh one. With no running task, cancelling only dismisses.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }


    /**
     * Runs each time a managed dialog is shown. For dialog 2 it copies the trackInfo fields into
     * the view. For dialog 3 it starts the lookup for pendingItem, so starting a lookup means
     * setting pendingItem and calling showDialog(3).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text only when its field is non-empty; otherwise all
                // three are hidden.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its content; a
                        // scrollTo before layout would have no height to scroll within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The description is the last section, so returning here skips nothing.
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Copied into a final local so the callbacks below refer to this item even if
            // pendingItem changes later.
            final AudioItem selectedItem = pendingItem;
            if (selectedItem != null) {
                // Live streams query their status page, unless that URI failed before; in that
                // case an empty result is shown at once, which gives the title and description
                // only.
                if (selectedItem.type.isLiveStream()) {
                    if (hasNewHtml(selectedItem.uri)) {
                        pendingItem = selectedItem;
                        TrackInfoLookup.DownloadListenerCallback downloadCallback = new TrackInfoLookup.DownloadListenerCallback() {
                            @Override
                            public void onResult(DownloadResult result) {
                                showTrackInfo(selectedItem, result);
                            }

                            @Override
                            public void onDownloadError(String url, int code) {
                                // Remember the stream so its status page is not requested again
                                lastBadHtml = selectedItem.uri;
                            }
                        };
                        TrackInfoLookup downloadTask = new TrackInfoLookup(downloadCallback);
                        // Kept so the progress dialog's cancel and onDestroy can cancel the
                        // download.
                        trackInfoTask = downloadTask;
                        downloadTask.execute(new String[]{selectedItem.uri});
                        return;
                    }
                    showTrackInfo(selectedItem, DownloadResult.empty());
                    return;
                }
                pendingItem = selectedItem;
                // Shared by the asset and URL loaders. A non-empty loaded title replaces the item
                // title, so a file with no title tag still shows "Song" from the item; the stream
                // section is blanked.
                AsyncLoader2.Callback metadataCallback = new AsyncLoader2.Callback() {
                    @Override
                    public void onLoadComplete(String title, String album, String artist, String year) {
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : selectedItem.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = selectedItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }

                    @Override
                    public void onLoadCancelled() {
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                };
                // Assets are opened by path relative to the playlist folder. For example, folder
                // "sounds" and uri "a.mp3" give "sounds/a.mp3"; an empty or null folder uses the
                // uri alone.
                if (selectedItem.isAsset()) {
                    AssetTrackInfoLoader assetTask = new AssetTrackInfoLoader(metadataCallback);
                    trackInfoTask = assetTask;
                    try {
                        String basePath = selectedItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String assetPath;
                        if ((folder != null) && (!"".equals(folder))) {
                            assetPath = folder + "/" + basePath;
                        } else {
                            assetPath = basePath;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(selectedItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                    return;
                }
                // Anything that is neither a live stream nor an asset is read by URL.
                UrlTrackInfoLoader remoteTask = new UrlTrackInfoLoader(metadataCallback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{selectedItem.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed in a posted message, after
            // this preparation has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }


    /**
     * Pins share as an action with its icon when allowed, and otherwise removes it. The refresh
     * item is kept only for playlists that need it, and its reference is cached for the spinner; a
     * spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenuItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, read from
     * preferences each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS pick their entries; OFF and anything else keep
                // repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Items that leave result false are also passed to the superclass, including the shuffle items
     * after they have been applied here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // This entry only reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Saves the scroll position before asking the manager to rebuild the playlist; the
            // rebuilt list is shown when PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // The service's now-playing text is preferred unless it is the no_track text, and a
            // URL item's address is appended to it. Otherwise the list's current item is used, and
            // the app name is the last fallback.
            case R.id.share: {
                String shareText = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isUrl())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = getNowPlayingText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppThemeHelper.getAppName(this, appNameResId));
                }
                // A plain-text send intent started directly, so the system picks the receiving
                // app.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }

            // Repeat changes need a playlist; without one the item goes on to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }

            default: {
                result = false;
                break;
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    /**
     * The item id is the row position and the group id is the action. A -1 id, such as an item not
     * created by this screen, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Track info: setting pendingItem and then showing dialog 3 makes onPrepareDialog
            // start the right loader.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            // Ringtone, notification and alarm first need system-settings write access. Once it is
            // present, applyWithPermissionCheck checks storage permission and runs setAsSound;
            // otherwise the settings request flow is started with the same code and row.
            case 1: {
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        applyWithPermissionCheck(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }

            case 2: {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        applyWithPermissionCheck(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }

            case 3: {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        applyWithPermissionCheck(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }

            // Shares the row's formatted text; it falls back to the app name only when that text
            // is empty, and reports a missing item or playlist with a toast.
            case 4: {
                if (showShareContextOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            String shareText = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, AppThemeHelper.getAppName(this, appNameResId)) : nowPlaying;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }

            // Downloads a row that can be downloaded and is not a live stream, with auto-play. A
            // bound cache service is called directly; otherwise the same request goes as a
            // DOWNLOAD intent.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.albelia.ringtonesminionoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.albelia.ringtonesminionoffline.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            // Same as the previous case but without auto-play.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.albelia.ringtonesminionoffline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.albelia.ringtonesminionoffline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }

            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: {
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }

            // Both ids play the row the same way as a tap.
            case 14:
            case 15: {
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause and stop (next case) act only when the service is playing this playlist and
            // the row is its current track, so a menu on another row cannot stop playback.
            case 16: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }

            case 17: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }

            // Rewinds a row. For the current track of the playing list it seeks to 0 and clears
            // the saved progress; for any other row only the saved progress is cleared, which
            // needs the cache service. The list is redrawn only if something changed.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Deletes the row's download through the bound cache service, or with a DELETE intent
            // when none is bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.albelia.ringtonesminionoffline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
    }


    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Keys mirror the reads in onCreate and must stay identical, including "LastBad7Html". The
     * info dialog's scroll offset is read from the live view only while it is showing; otherwise
     * the stored field is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Binds AudioService with a START intent unless a binding exists or is pending. It registers
     * each receiver once, since a null check guards each, and all are released in onStop.
     * updateSeekBar at the end disables the bar until onServiceConnected runs it again with a
     * service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start.
        streamMode = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent startIntent = new Intent("com.albelia.ringtonesminionoffline.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.albelia.ringtonesminionoffline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }


    /**
     * On return to the screen, an expandable playlist is brought back in line with the manager's
     * status: EXPANDED triggers a new expand, SAVED a load with a one-day age limit, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio325349_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    /**
     * The manager receives an empty playlist with the same key, type, modes and class name through
     * its static slot, plus the resource array ids to fill it, and is asked to save afterwards.
     * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio325349_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio325349/playlist_807142_245788_325349";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        Audio325349_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio325349_track_files);
        serviceIntent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio325349_track_titles);
        serviceIntent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio325349_track_descriptions);
        serviceIntent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio325349_track_types);
        serviceIntent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", "Audio325349_playlist.json");
        serviceIntent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshAnimation();
    }


    /**
     * The scroll position and player state are saved on every pause, so refreshList can restore
     * them after any return.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Saves an expandable playlist unless the manager is busy, and cancels the cache task. It
     * unbinds when bound or when a bind is still pending, and unregisters the three receivers from
     * onStart. The cached title and seek views are nulled so the next updateSeekBar finds fresh
     * ones.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ((playlistExpandable) && (!Audio325349_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }


    /**
     * Cancels any running info lookup, stops the blink timer and drops the service reference so
     * later callbacks see no service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        blinker.stop();

        audioService = null;
    }


    /**
     * Loads the banner into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();


        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }


    /**
     * Play gives the service this playlist and starts its current index, or 0 without a playlist.
     * Previous and next go to the service only when it plays this playlist; otherwise they move
     * the selection locally. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back
     * to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent listIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    listIntent.putExtra("com.albelia.ringtonesminionoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    listIntent.putExtra("com.albelia.ringtonesminionoffline.extra.PLAYER_TYPE", 0);
                    startService(listIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent listIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(listIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent listIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(listIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent listIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(listIntent);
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
                if (isPlayingThisPlaylist()) {
                    Intent listIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(listIntent);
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
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }


    /**
     * Codes 1 to 3 apply the stored row to the matching sound type, and only when the first grant
     * result is granted. A denial does nothing. The pending state is cleared for every code,
     * including those handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }


    /**
     * Code 50 comes back from the system write-settings screen. If access is now granted and an
     * action is pending, it resumes through applyWithPermissionCheck, which may still ask for
     * storage permission; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    applyWithPermissionCheck(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Mirrors the service's broadcasts into the control bar, but only while the service is playing
     * this screen's playlist, so another playlist's broadcasts leave the UI untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.albelia.ringtonesminionoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.STATE");
                intent.getIntExtra("com.albelia.ringtonesminionoffline.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, the pause button and a zeroed position. Playing
                // restarts position polling. Paused blinks the time. Stopped resets the bar and
                // blanks the title unless it already shows the no_track text. The adapter is
                // refreshed afterwards so rows reflect the state.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing: {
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
                    }

                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.albelia.ringtonesminionoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPos = intent.getIntExtra("com.albelia.ringtonesminionoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.albelia.ringtonesminionoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text that arrives while the
                // service is stopped is blanked, unless the title already shows no_track.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.albelia.ringtonesminionoffline.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.albelia.ringtonesminionoffline.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message leaves it
                // unchanged.
                String errorMsg = intent.getStringExtra("com.albelia.ringtonesminionoffline.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.albelia.ringtonesminionoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.albelia.ringtonesminionoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Applies the manager's results. LOADED and EXPANDED take the playlist from the manager's
     * static slot, overlay the stored modes, sync the service, refresh the list and indicators,
     * and hand the list to the service if it was playing the previous one. NOT_LOADED falls back
     * to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThisPlaylist = true;
                // With no service this counts as not playing; a service with no playlist counts as
                // playing this one. The check runs before playlist is replaced, so it compares
                // against the old list.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    playingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist current = Audio325349_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // Writes the loaded list back through the manager so the saved file reflects
                    // the applied modes and index.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Once the list is in place the seek bar is refreshed, and a paused service
                    // playing this list starts the blink.
                    updateSeekBar();
                    if ((audioService != null) && (isPlayingThisPlaylist())
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    playingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same steps as LOADED without an explicit save, since the expand request asked
                // the manager to save afterwards; the spinner stops whether or not a playlist
                // arrived.
                Playlist current = Audio325349_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING has an effect, stopping the spinner; save and load
                    // errors are left without feedback.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        default: {
                            break;
                        }

                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Reads the service from the binder's reference and refreshes the controls. A service without
     * songs is given this playlist. A service already holding the same playlist has its instance
     * adopted, so the activity, the adapter and the service share one object and see each other's
     * index changes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh that was waiting for the service starts the first track once
                // connected.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };


    /**
     * Loads this screen's cache file as soon as the cache service connects. A disconnect clears
     * the bound flag and the load task but keeps the cacheService reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.loadCache("Audio325349_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };


    /**
     * Background pass that reconciles each playlist row's cache entry with the disk and the
     * player. The activity field must be set before execute, as nothing else assigns it. The
     * Boolean result tells onPostExecute whether any entry changed and the list needs a redraw.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio325349 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            CacheItem cacheItem = null;
            boolean result = false;

            // Without a playlist or a cache service nothing is examined and the result stays
            // false.
            if ((activity.playlist == null) || (activity.cacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            } else {
                // Read once per pass: whether storage is available to keep cached files, and
                // whether queued items may download automatically.
                boolean keepCachedFiles = NetworkPolicy.isStorageAvailable();
                boolean autoDownloadQueuedItems = NetworkPolicy.isAutoDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing another list, AudioItem.empty() is the
                    // comparison target for matches instead of the service's current item.
                    AudioItem currentlyPlaying = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // Cancellation is checked before each row, so onStop's cancel ends the pass
                    // early with the changes made so far.
                    for (int index = 0; index < playlistSize; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.matches(currentlyPlaying);
                            if (activity.cacheService.contains(itemUri)) {
                                cacheItem = activity.cacheService.getItem(itemUri);
                                // A cached flag survives only when external storage is mounted and the file
                                // still exists on disk. With cached=true and storage not mounted, the
                                // flag is cleared even though the file is present.
                                if (cacheItem.cached && !(keepCachedFiles && activity.isCachedFileAvailable(itemUri))) {
                                    activity.cacheService.setDownloaded(itemUri, false);
                                    result = true;
                                }
                                CacheItem.CacheState cacheItemCacheState = cacheItem.state;
                                // Queued entries are started only when auto-download is allowed,
                                // and only for downloadable items that are not live streams.
                                if ((autoDownloadQueuedItems) && (cacheItemCacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if ((cacheItemCacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheItemCacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((!isPlayingThisPlaylist) || (!isCurrentItem)) {
                                        activity.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item takes STREAMING or PLAYING from the service, or
                            // PAUSED; a stopped service leaves its entry unchanged.
                            if ((isPlayingThisPlaylist) && (isCurrentItem)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound only the cached-file check runs, since there is no
                    // playback state to reflect.
                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.cacheService.contains(itemUri) && activity.cacheService.getItem(itemUri).cached
                                    && !(keepCachedFiles && activity.isCachedFileAvailable(itemUri))) {
                                activity.cacheService.setDownloaded(itemUri, false);
                                result = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass changed something and was not cancelled; this runs on the
         * main thread, so the adapter can be notified directly.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
