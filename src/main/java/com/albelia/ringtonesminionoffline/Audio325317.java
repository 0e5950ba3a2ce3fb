/*
 * Shows an audio track list with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService; track info, sharing and sound-setting actions hang off
 * each row's context menu. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by the playlist manager service. PlaylistManagerReceiver turns that service's
 * broadcasts into the shared playlist field and hands the list to the player. Player broadcasts
 * reach AudioServiceReceiver and update the seek bar, time labels, title and buttons, while
 * progressUpdater and the blinker keep the time label moving or flashing. onStart binds the player
 * and registers the three receivers and onStop undoes both, so the receivers exist only between
 * those calls. Setting a sound runs a write-settings check, then the storage permission, then
 * SetRingtoneService, with pendingRequestCode and pendingTrackIndex carrying the choice across
 * dialogs and result callbacks.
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

public class Audio325317 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
  private static boolean sAutoScroll = true;
  /**
   * A single static helper shared by every instance; isParentReachable asks it whether the
   * material theme is on.
   */
  private static AndromoActivity.ThemeHelper sParentChecker = new AndromoActivity.ThemeHelper();
  /**
   * Toolbar swatch color last reported by onToolbarSwatchReady, used as the music controls
   * background; it is only written when the reported bar color is not -1.
   */
  private int toolbarSwatchColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
   * restored with the instance state, and the Stopped and now-playing handlers compare it with the
   * no_track string to decide whether to blank the title.
   */
  private String statusText;
  /**
   * Player service taken from the binder in playerConnection and dropped in onDestroy. It stays
   * null until the bind completes, which is why nearly every use checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set and cleared only by cacheConnection.
   */
  private boolean cacheServiceBound;
  /**
   * Cache service from cacheConnection. When it is null, the download and delete context actions
   * fall back to starting AudioCacheService with an intent, and the cancel-download action does
   * nothing.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Background cache reconciliation task; onStop cancels it and clears the field.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Content view of the track info dialog (id 2), inflated in onCreateDialog, filled in
   * onPrepareDialog and read for its scroll offset in onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info text. showTrackInfo resets it to 0 for new info,
   * onSaveInstanceState captures it only while the dialog is showing, and onPrepareDialog scrolls
   * back to it.
   */
  int trackInfoScrollY;
  /**
   * Track info strings written by fillTrackInfo and carried through the instance state.
   * fillTrackInfo sets artist, album and year to empty strings, which hides those dialog sections.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info the progress dialog (id 3) is fetching. It is saved as a parcelable, so a
   * recreated activity treats the lookup as still pending. It is cleared when the result is shown,
   * the lookup fails or the dialog is cancelled.
   */
  AudioItem pendingItem;
  /**
   * Running info loader for pendingItem. It is cancelled with interruption when the progress
   * dialog is cancelled or the activity is destroyed.
   */
  AsyncLoader2 pendingTask;
  /**
   * Uri of the last live stream whose status lookup returned null. isNewStatusHtml is false for
   * that uri, so asking again for the same stream shows its info at once with an empty result
   * instead of repeating the lookup.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a playlist that the manager must expand. It routes
   * onCreate to loading rather than building, makes onStop save the playlist, and makes onRestart
   * reload or re-expand it.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or refreshTrackList starts playback at track 0 and then
   * clears the flag; onCreate resets it to false.
   */
  private boolean pendingRefresh;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh spinner was requested before the menu item existed, so
   * onCreateOptionsMenu can start it later; it is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
   * false.
   */
  private boolean refreshNeeded;
  /**
   * True while the track info dialog should be shown; its OK button and cancel clear it, and
   * onPrepareDialog fills the dialog only when it is set.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AsyncLoader cacheLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * String resource id for the app name, resolved once in onCreate; -1 means not yet resolved.
   * Both share actions use it when no track text is available.
   */
  int appNameResId = -1;
  /**
   * -1 in pendingRequestCode and pendingTrackIndex means no ringtone action is waiting on a permission.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Player type read from PodcastPreferences on each onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * One Toast is reused by showToast, which updates its text and shows it again.
   */
  private Toast toast = null;
  /**
   * Accent used for the player controls; applyToolbarColors replaces this starting value from the
   * theme or the toolbar swatch.
   */
  private int accentColor = 0xDFFFFFFF;
  /**
   * Tint for the shuffle and repeat indicators in their off state, derived from accentColor in
   * applyToolbarColors.
   */
  private int iconTint = 0xDFFFFFFF;
  /**
   * serviceBound follows the connection callbacks, while serviceBindRequested is set as soon as
   * bindService is called. onStart checks both so it does not bind again while a bind is pending,
   * and onStop unbinds if either flag is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Switches for the ringtone, notification, alarm and share context menu entries;
   * onContextItemSelected checks the same flags again before acting.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * Whether the options menu keeps its share item, which is shown as an action with its own icon.
   */
  private boolean shareMenuVisible = true;
  /**
   * Visibility to apply on the next blinker tick.
   */
  private boolean blinkOn = false;
  /**
   * Handler bound to the thread that creates the activity; loader callbacks post their dialog
   * changes through it.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Connection to the player service. If the service already holds a non-empty list that
   * isSamePlaylist says is ours, the activity takes the service's instance into its field and
   * adapter. If the service's list is null or empty, the activity's list is handed over. A
   * different non-empty list in the service is left alone.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      audioService = ((AudioService)((ServiceBinder)paramIBinder).serviceRef.get());
      serviceBound = true;
      setupSeekBar();
      // A service that is already paused makes the time label blink right away.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        startBlinking();
      if ((playlist != null) && (audioService != null))
      {
        Playlist localPlaylist = audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(localPlaylist))
          {
            playlist = localPlaylist;
            // startIndex is reset and auto-play turned off every time the activity hands a
            // playlist to the service.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (localPlaylistAdapter != null)
              localPlaylistAdapter.setPlaylist(localPlaylist);
          }
        }
        else
        {
          // An empty or missing service list is replaced by the activity's, with startIndex 0 and
          // auto-play off, as in every handover from this activity.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // A refresh queued before the bind finished starts track 0 now that the service is
        // available.
        if (pendingRefresh)
        {
          playTrackAt(0);
          pendingRefresh = false;
        }
      }
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      serviceBound = false;
    }
  };

  /**
   * Connection to the cache service. On connect it loads the cache state file; on disconnect it
   * clears the bound flag.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      audioCacheService = ((AudioCacheService)((ServiceBinder)paramIBinder).serviceRef.get());
      cacheServiceBound = true;
      // The cache state file name is fixed for this activity.
      audioCacheService.loadCache("Audio325317_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      cacheServiceBound = false;
      // Losing the cache service also drops the cache loader reference.
      cacheLoader = null;
    }
  };

  // Toggles the current time label to make it blink while paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // blinkOn holds the state to apply next, so successive ticks alternate between visible
      // and invisible.
      if (currentTimeView != null)
      {
        if (blinkOn)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Refreshes the seek bar and current time from the service once a second. It reposts itself only
   * while the service reports playing, so pausing or stopping ends the loop, and setupSeekBar
   * starts it again. A position of -1 means none is known and shows 0:00.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(Audio325317.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text for an item. With a title, any of artist, album and year are added in
   * brackets: title Song, artist A and year 2001 give Song (A, 2001), and album B alone gives Song
   * (B). A URL item then gets a space and its uri appended. Without a title the uri alone is used,
   * and a null item or an empty title and uri give an empty value. The result is wrapped in the
   * listening_to string.
   */
  private String formatNowPlaying(AudioItem paramAudioItem)
  {
    String nowPlaying = "";
    if (paramAudioItem != null)
    {
      String title = paramAudioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = paramAudioItem.artist;
        String album = paramAudioItem.album;
        String year = paramAudioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (!hasAlbum)
          {
            if (hasYear)
              details = details + year;
          }
          else
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          title = details + ")";
        }
        if (paramAudioItem.isUrl())
          nowPlaying = (title.length() > 0 ? title + " " : title) + paramAudioItem.uri;
        else
          nowPlaying = title;
      }
      else
      {
        String uri = paramAudioItem.uri;
        if ((uri != null) && (uri.length() > 0))
          nowPlaying = paramAudioItem.uri;
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Runs the ringtone action once storage permission is held, otherwise asks for it first.
   * pendingRequestCode is sent as the permission request code, so onRequestPermissionsResult can map the
   * answer back to the action.
   */
  private void applyWithStoragePermission(int requestCode, int trackIndex)
  {
    // The pending values are stored before any branch so the rationale dialog and
    // onRequestPermissionsResult can read them later.
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener localOnClickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramDialogInterface, int which)
          {
            switch (which)
            {
            // Any other button drops the pending action.
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio325317.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
              return;
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          }
        };
        DialogInterface.OnCancelListener localOnCancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramDialogInterface)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(message, localOnClickListener, localOnCancelListener);
        return;
      }
      // When no rationale is needed the system prompt is shown directly, and its answer arrives in
      // onRequestPermissionsResult under the same request code.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }
    // Permission already held: codes 1, 2 and 3 map to ringtone, notification and alarm, any other
    // code does nothing, and the pending values are then cleared.
    switch (requestCode)
    {
    case 1:
      setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * A stored playlist older than maxAgeMillisecs milliseconds counts as stale.
   */
  private void loadPlaylist(long maxAgeMillisecs)
  {
    // Asks the playlist manager to load the stored JSON playlist. The answer comes back as a
    // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver expands from
    // resources in the second case.
    Intent localIntent = new Intent("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.action.LOAD", null, this, Audio325317_PlaylistManager.class);
    localIntent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", "Audio325317_playlist.json");
    localIntent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(localIntent);
  }

  /**
   * Fills the track info fields from the item and an optional lookup result. With a real result
   * and a song title, the title becomes the item title, two line separators and the song title;
   * for example Station, a blank line, then Tune. The stream block lists online state, current and
   * unique listeners, peak, maximum and bitrate, one per line.
   */
  private void fillTrackInfo(AudioItem paramAudioItem, DownloadResult result)
  {
    String shoutcastInfo;
    // DownloadResult.empty() is compared by reference. The shared empty record, like null, produces the
    // title and description only.
    if ((result != null) && (result != DownloadResult.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      if (result.getSongTitle().length() > 0)
        this.trackInfoTitle = (paramAudioItem.title + lineSeparator + lineSeparator + result.getSongTitle());
      else
        this.trackInfoTitle = paramAudioItem.title;
      shoutcastInfo = new StringBuilder()
        .append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      shoutcastInfo = "";
    }
    this.trackInfoShoutcast = shoutcastInfo;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }

  /**
   * Delivers a lookup result to the dialogs. It clears pendingTask and pendingItem at once, so a
   * state save after this point does not restart the lookup. It then posts the dialog swap through
   * the handler: the progress dialog is removed, the fields are filled, the scroll is reset and
   * the info dialog is shown.
   */
  private void showTrackInfo(final AudioItem paramAudioItem, final DownloadResult result)
  {
    this.pendingTask = null;
    this.pendingItem = null;
    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          fillTrackInfo(paramAudioItem, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewStatusHtml(paramAudioItem.uri);
        }
      });
  }

  /**
   * Sequential resets the shuffle icon and uses iconTint; shuffle keeps the drawable and uses
   * accentColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      int tint;
      switch (paramShuffleMode)
      {
      case SEQUENTIAL:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        tint = this.iconTint;
        break;
      case SHUFFLE:
        tint = this.accentColor;
        break;
      default:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the activity's list and to the service's list, then persists it. The
   * activity list is shuffled first. The service list is shuffled only when hasSameOrder reports a
   * difference, so when both fields hold one object, as after onServiceConnected, it is not
   * shuffled twice. The mode is stored under PLAYLIST_MODE with a synchronous commit, and a toast
   * is shown if text was given.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String toastText)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
      if (this.recyclerView.getAdapter() != null)
        this.recyclerView.getAdapter().notifyDataSetChanged();
    }
    Playlist localPlaylist = null;
    if (this.audioService != null)
      localPlaylist = this.audioService.getPlaylist();
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramShuffleMode;
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!localPlaylist.hasSameOrder(this.playlist))))
        localPlaylist.shuffle();
    }
    updateShuffleIndicator(paramShuffleMode);
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0))
      showToast(toastText);
  }

  /**
   * Off shows the repeat icon with iconTint; one track swaps to the repeat-one icon and all tracks
   * keeps the repeat icon, both tinted with accentColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null)
    {
      int tint;
      switch (paramRepeatMode)
      {
      case OFF:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        tint = this.iconTint;
        break;
      case ONE_TRACK:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        tint = this.accentColor;
        break;
      case ALL_TRACKS:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        tint = this.accentColor;
        break;
      default:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the mode to the service and the activity playlist, updates the indicator, and stores
   * the mode under REPEAT_MODE with a synchronous commit.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String toastText)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(paramRepeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = paramRepeatMode;
    updateRepeatIndicator(paramRepeatMode);
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0))
      showToast(toastText);
  }

  /**
   * The same click listener serves OK and Cancel, so callers tell them apart by the button
   * argument; dismissing the dialog goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  /**
   * The pause button shows only while the service is playing and holds this playlist; in every
   * other case the play button shows. Both views are looked up on first use and kept.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean showPause = (isPlaying) && (isPlayingCurrentPlaylist());
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True only when the cache service is bound, the uri is non-empty and the cache service's file
   * path for that uri exists on disk.
   */
  private boolean isCachedFileAvailable(String uri)
  {
    return (this.audioCacheService != null) && (uri != null) && (uri.length() > 0) && (new File(this.audioCacheService.getFilePath(uri)).exists());
  }

  /**
   * False for a null uri or for the uri whose last status lookup failed.
   */
  private boolean isNewStatusHtml(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }

  /**
   * Stores the pending action, then explains why write-settings access is needed. OK opens the
   * system screen for this app with request code 50, which onActivityResult handles; Cancel or
   * dismissing clears the pending action.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener localOnClickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramDialogInterface, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent localIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          localIntent.setData(Uri.parse("package:com.albelia.ringtonesminionoffline"));
          startActivityForResult(localIntent, 50);
          return;
        default:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
    };
    DialogInterface.OnCancelListener localOnCancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramDialogInterface)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(message, localOnClickListener, localOnCancelListener);
  }

  // Hands the new playlist to the service, keeping the current track position where possible.
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        // prepareComparison is called before contentEquals, which compares the service's list with
        // the activity's.
        Playlist.prepareComparison();
        if (!localPlaylist.contentEquals(this.playlist))
        {
          // A different playlist in the service is left in place, and nothing is handed over.
          if (!localPlaylist.isSamePlaylist(paramPlaylist))
            return;
          // The service's current index is kept when it still points at the service's current
          // item. Otherwise that item is looked up in the new list, first as an item and then by
          // uri, giving -1 when absent. Example: service index -1 with item X playing, and X at
          // position 5 of the new list, sets the new list's index to 5.
          int i = localPlaylist.getCurrentIndex();
          if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1)
                i = paramPlaylist.indexOf(localAudioItem.uri);
            }
            else
            {
              i = -1;
            }
          }
          // An index that does not fit the new list leaves that list's current index unchanged.
          if (paramPlaylist.isValidIndex(i))
            paramPlaylist.setCurrentIndex(i);
        }
        // The playback state is copied whenever the service has a list, even when the contents
        // match.
        paramPlaylist.playerState = this.audioService.getPlaybackState();
      }
      // With no list in the service, the new list is handed over directly.
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String text)
  {
    if ((text != null) && (text.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  /**
   * Resolves the accent and tints the player controls. A color of -1 means the accent comes from
   * the toolbar theme's foreground; if no toolbar theme resolves, accentColor keeps its earlier
   * value. iconTint starts as the accent and becomes the theme's secondary color when a toolbar
   * theme exists. Play, pause, previous, next, the title and both time labels take the accent;
   * shuffle and repeat take iconTint.
   */
  private void applyToolbarColors(int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        this.accentColor = color;
      }
    }
    else
    {
      this.accentColor = color;
    }
    this.iconTint = this.accentColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      this.iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null)
      titleText.setTextColor(this.accentColor);
    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null)
      currentTimeText.setTextColor(this.accentColor);
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null)
      nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
      shuffleView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
    TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null)
      totalTimeText.setTextColor(this.accentColor);
  }

  /**
   * Checks run in order: storage mounted, playlist present, index valid, not a live stream. Then
   * type 1 (ringtone) requires hasTelephony() to return true.
   */
  private void setRingtone(int trackIndex, int ringtoneType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem;
        if (this.playlist.isValidIndex(trackIndex))
          localAudioItem = this.playlist.getItem(trackIndex);
        else
          localAudioItem = null;
        if (localAudioItem != null)
        {
          if (localAudioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The service receives the item, the playlist folder and the ringtone type, and reports
          // back with a RINGTONE_SET or ERROR broadcast.
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.albelia.ringtonesminionoffline.SetRingtoneService.AUDIO_ITEM", localAudioItem);
          localIntent.putExtra("com.albelia.ringtonesminionoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          localIntent.putExtra("com.albelia.ringtonesminionoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(localIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTime(String text)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(text);
  }

  /**
   * Moves the playlist cursor to index and asks the service to play it. The item is read from the
   * adapter, so nothing plays before refreshTrackList has attached one or while the service is
   * null. The playlist is handed to the service, then a play intent carrying TRACK_INDEX is
   * started.
   */
  private void playTrackAt(int index)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem localAudioItem = localPlaylistAdapter != null ? localPlaylistAdapter.getItem(index) : null;
    if ((localAudioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.albelia.ringtonesminionoffline.extra.TRACK_INDEX", index);
      startService(localIntent);
      // Clearing the cached title view makes setupSeekBar reload the now-playing text from the
      // service.
      this.trackTitleView = null;
      // When the binding is gone, the same intent is used to bind again and onServiceConnected
      // sets up the seek bar; otherwise the seek bar is set up now.
      if (!this.serviceBound)
      {
        this.serviceBindRequested = true;
        bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      setupSeekBar();
    }
  }

  private void setCurrentTime(String text)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  /**
   * Lowercases the type name and appends _event, giving audio_event.
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name; any type other than ringtone, notification or
   * alarm throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int nameResId;
    if (ringtoneType != RingtoneManager.TYPE_ALARM)
    {
      switch (ringtoneType)
      {
      case RingtoneManager.TYPE_RINGTONE:
        nameResId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameResId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    else
    {
      nameResId = R.string.alarm_sound;
    }
    return getString(nameResId);
  }

  /**
   * statusText is updated before the view lookup so saved state keeps the title even when the view
   * is missing.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(title);
  }

  /**
   * Re-expands the playlist from resources. A skeleton playlist carrying the same key as onCreate,
   * the current modes and this class name is placed in the manager's static slot. An EXPAND intent
   * then passes the resource array ids and asks the manager to save afterwards. The result arrives
   * as PLAYLIST_EXPANDED, and the refresh spinner runs meanwhile.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio325317_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.key = "Audio325317/playlist_807142_245788_325317";
    localPlaylistExpander.type = Playlist.PlaylistType.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getShuffleMode();
    localPlaylistExpander.repeatMode = getRepeatMode();
    localPlaylistExpander.className = getClass().getName();
    Audio325317_PlaylistManager.setPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio325317_track_files);
    localIntent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio325317_track_titles);
    localIntent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio325317_track_descriptions);
    localIntent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio325317_track_types);
    localIntent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", "Audio325317_playlist.json");
    localIntent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    updateRefreshAction();
  }

  /**
   * Attaches an adapter on the first call and swaps the playlist into it on later calls, then
   * scrolls to the row saved by saveListPosition. A pending refresh starts track 0 only when the
   * service is stopped, or paused on another playlist, and it is cleared once both a playlist and
   * a service exist.
   */
  private void refreshTrackList()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio325317));
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null)
        localPlaylistAdapter.setPlaylist(this.playlist);
    }
    SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      int listIndex = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
    if ((this.pendingRefresh) && (this.playlist != null) && (this.audioService != null))
    {
      boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
      if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
        playTrackAt(0);
      this.pendingRefresh = false;
    }
  }

  /**
   * Shuffle and repeat modes live in this named preferences file, while the list position uses the
   * activity's own preferences from getPreferences.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.albelia.ringtonesminionoffline.AudioActivity", MODE_PRIVATE);
  }

  /**
   * getString falls back to OFF and valueOf never returns null, so the playlist and service
   * fallbacks below run only when no preferences object is returned. A stored name that is not a
   * RepeatMode constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences localSharedPreferences = getAudioPreferences();
    Playlist.RepeatMode localRepeatMode;
    if (localSharedPreferences != null)
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    else
      localRepeatMode = null;
    if (localRepeatMode == null)
    {
      if (this.playlist != null)
        return this.playlist.repeatMode;
      if (this.audioService != null)
        return this.audioService.getRepeatMode();
      localRepeatMode = Playlist.RepeatMode.OFF;
    }
    return localRepeatMode;
  }

  /**
   * Same lookup as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences localSharedPreferences = getAudioPreferences();
    Playlist.ShuffleMode localShuffleMode;
    if (localSharedPreferences != null)
      localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    else
      localShuffleMode = null;
    if (localShuffleMode == null)
    {
      if (this.playlist != null)
        return this.playlist.shuffleMode;
      if (this.audioService != null)
        return this.audioService.getShuffleMode();
      localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION), together
   * with the playlist's player state and current index, in a synchronous commit.
   */
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;
      SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", listIndex);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playerState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  /**
   * True when the service exists and holds the same playlist as the activity, as judged by
   * isSamePlaylist.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Stopping also forces the label visible, so it does not stay in its hidden phase.
   */
  private void stopBlinking()
  {
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Below API 23 there is no runtime check, and this returns true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * True when no TelephonyManager is available or the reported phone type is anything other than
   * PHONE_TYPE_NONE.
   */
  private boolean hasTelephony()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * With no menu item yet, startProgressWhenReady is left true so onCreateOptionsMenu starts the spinner
   * once the item exists.
   */
  private void updateRefreshAction()
  {
    boolean deferred;
    if (this.refreshMenuItem != null)
    {
      // The refresh item's icon is replaced by the progress layout as its action view.
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
      deferred = false;
    }
    else
    {
      deferred = true;
    }
    this.startProgressWhenReady = deferred;
  }

  /**
   * Finds the seek bar if needed and puts both it and the time label back to zero.
   */
  private void resetProgress()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * Removing the action view restores the refresh icon, and clearing the flag keeps
   * onCreateOptionsMenu from starting the spinner again.
   */
  private void hideRefreshAction()
  {
    if (this.refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
    this.startProgressWhenReady = false;
  }

  /**
   * The seek bar is looked up on each call because onStop clears the field. It is enabled only
   * when the service holds this playlist. With a track loaded, its max becomes the duration, the
   * position and both time labels are filled (-1 shows 0:00), and the one-second updater starts if
   * the service is playing. In any other case the seek bar is disabled.
   */
  private void setupSeekBar()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // A cleared title view triggers loading the service's now-playing text; see playTrackAt.
          if (this.trackTitleView == null)
            setTrackTitle(this.audioService.getNowPlayingText());
          int position = this.audioService.getPosition();
          String timeText;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            timeText = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTime(timeText);
          int duration = this.audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar paramSeekBar, int progress, boolean fromUser)
          {
            // Only drags by the user seek, and only while the service plays this list.
            // Programmatic setProgress calls pass fromUser false, so updates from progressUpdater
            // do not loop back into seekTo.
            if ((fromUser) && (audioService != null))
            {
              if (isPlayingCurrentPlaylist())
                audioService.seekTo(progress);
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar paramSeekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar paramSeekBar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
    }
  }

  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.action.SAVE", null, this, Audio325317_PlaylistManager.class);
    localIntent.putExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.FILENAME", "Audio325317_playlist.json");
    Audio325317_PlaylistManager.setPlaylist(this.playlist);
    startService(localIntent);
  }

  private void startBlinking()
  {
    if (this.blinker != null)
      this.blinker.start();
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0)
      return;
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds a row's context menu. Each entry uses the row position as its item id and a group id as
   * the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share, as decoded in
   * onContextItemSelected. The ringtone entry also needs hasTelephony, and an out-of-range
   * position adds nothing.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem localAudioItem = this.playlist.getItem(position);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasTelephony()))
        paramContextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationEnabled)
        paramContextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmEnabled)
        paramContextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareEnabled)
        paramContextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio325317_activity_title);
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
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Parent navigation is reachable only when the material theme is enabled.
   */
  @Override
  protected boolean isParentReachable()
  {
    return sParentChecker.isThemeEnabled(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
   * access now holds and an action is pending, the flow goes on to the storage permission step; if
   * access is still missing, the pending action is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent paramIntent)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
          applyWithStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, paramIntent);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the player controls. Play hands the activity's playlist to the service and starts it
   * at the playlist's current index, or 0 without a playlist; pause and stop just send the
   * matching service action.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView == null)
      return;
    int id = paramView.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // PLAYER_TYPE 0 matches the value sent with the bind intent in onStart.
        localIntent.putExtra("com.albelia.ringtonesminionoffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        localIntent.putExtra("com.albelia.ringtonesminionoffline.extra.PLAYER_TYPE", 0);
        startService(localIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    }
    else if (id == R.id.prev)
    {
      // When the service plays another list, previous and next only move this playlist's cursor
      // and refresh the rows, without starting playback.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between sequential and shuffle.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles through off, one track and all tracks, then back to off.
      switch (getRepeatMode())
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
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    // The menu item id is the track index and the group id selects the action; see
    // onCreateItemContextMenu. -1 means no index, and the item is passed to super.
    int i = paramMenuItem.getItemId();
    if (i != -1)
    {
      int groupId = paramMenuItem.getGroupId();
      if (groupId != 6)
      {
        Intent localIntent = null;
        // Groups 1 to 3 take the same two steps: without write-settings access the user is first
        // sent to grant it, otherwise the storage permission step runs. Example: group 2 on row 5
        // with write access calls applyWithStoragePermission(2, 5), which ends in setRingtone(5,
        // TYPE_NOTIFICATION) once storage access is held.
        switch (groupId)
        {
        case 1:
          if (this.ringtoneEnabled)
          {
            if (canWriteSettings())
            {
              applyWithStoragePermission(1, i);
              return true;
            }
            requestWriteSettingsPermission(1, i);
            return true;
          }
          break;
        case 2:
          if (this.notificationEnabled)
          {
            if (canWriteSettings())
            {
              applyWithStoragePermission(2, i);
              return true;
            }
            requestWriteSettingsPermission(2, i);
            return true;
          }
          break;
        case 3:
          if (this.alarmEnabled)
          {
            if (canWriteSettings())
            {
              applyWithStoragePermission(3, i);
              return true;
            }
            requestWriteSettingsPermission(3, i);
            return true;
          }
          break;
        // Shares the row's formatted text as plain text; without a playlist or an item, a toast
        // explains why.
        case 4:
          if (this.shareEnabled)
          {
            if (this.playlist != null)
            {
              AudioItem localAudioItem = this.playlist.getItem(i);
              if (localAudioItem != null)
              {
                String shareText = formatNowPlaying(localAudioItem);
                // An empty share text falls back to the app label.
                String text = shareText.length() == 0 ? getString(R.string.listening_to, AppThemeHelper.getAppName(this, this.appNameResId)) : shareText;
                localIntent = new Intent(Intent.ACTION_SEND);
                localIntent.setType("text/plain");
                localIntent.putExtra(Intent.EXTRA_TEXT, text);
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
            if (localIntent != null)
            {
              startActivity(localIntent);
              return true;
            }
          }
          break;
        default:
          // Groups 11 to 19 act on the cache and the player. 11 and 12 download a downloadable,
          // non-live item and differ in the AUTOPLAY value, 13 cancels a download, 14 and 15 play
          // the row, 16 pauses and 17 stops it, 18 rewinds it and 19 deletes its download. Cases
          // that break reach the analytics calls after this switch; unknown groups go to super.
          switch (groupId)
          {
          case 11:
          {
            if (this.playlist != null)
            {
              AudioItem localAudioItem = this.playlist.getItem(i);
              if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
              {
                if (this.audioCacheService != null)
                {
                  // A bound cache service takes the download directly; otherwise a DOWNLOAD intent
                  // starts AudioCacheService with the uri and the AUTOPLAY flag.
                  this.audioCacheService.download(localAudioItem.uri, false, true);
                  break;
                }
                Intent downloadIntent = new Intent("com.albelia.ringtonesminionoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI", localAudioItem.uri);
                downloadIntent.putExtra("com.albelia.ringtonesminionoffline.extra.AUTOPLAY", true);
                startService(downloadIntent);
                break;
              }
            }
            return true;
          }
          case 12:
          {
            if (this.playlist != null)
            {
              AudioItem localAudioItem = this.playlist.getItem(i);
              if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.download(localAudioItem.uri, false, false);
                  return true;
                }
                Intent downloadIntent = new Intent("com.albelia.ringtonesminionoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI", localAudioItem.uri);
                downloadIntent.putExtra("com.albelia.ringtonesminionoffline.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
              }
            }
            return true;
          }
          case 13:
          {
            if ((this.playlist != null) && (this.audioCacheService != null))
            {
              AudioItem localAudioItem = this.playlist.getItem(i);
              if (localAudioItem != null)
              {
                this.audioCacheService.cancelDownload(localAudioItem.uri);
                return true;
              }
            }
            return true;
          }
          case 14:
          case 15:
            playTrackAt(i);
            break;
          case 16:
            if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
            {
              // Pause and stop act only when this row is the service's current track in this
              // playlist; other rows are accepted with no effect.
              this.audioService.startIndex = 0;
              this.audioService.setAutoPlay(false);
              startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
              return true;
            }
            return true;
          case 17:
            if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
            {
              this.audioService.startIndex = 0;
              this.audioService.setAutoPlay(false);
              startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
              return true;
            }
            return true;
          case 18:
          {
            if ((this.audioService != null) && (this.playlist != null))
            {
              boolean rewound = false;
              // For the service's current track, the player seeks to 0 and the cache progress
              // resets. For any other row only the cache progress resets, which needs the cache
              // service. Rows refresh only when something was rewound.
              if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
              {
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                this.audioService.seekTo(0);
                if (this.audioCacheService != null)
                  this.audioCacheService.setProgress(this.playlist.getItemUri(i), 0);
                rewound = true;
              }
              else if (this.audioCacheService != null)
              {
                this.audioCacheService.setProgress(this.playlist.getItemUri(i), 0);
                rewound = true;
              }
              if (rewound)
              {
                RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
                if (localAdapter != null)
                {
                  localAdapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            return true;
          }
          case 19:
          {
            if (this.playlist != null)
            {
              AudioItem localAudioItem = this.playlist.getItem(i);
              if (localAudioItem != null)
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.deleteDownload(localAudioItem.uri);
                  return true;
                }
                Intent deleteIntent = new Intent("com.albelia.ringtonesminionoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.albelia.ringtonesminionoffline.extra.FROM_URI", localAudioItem.uri);
                startService(deleteIntent);
                return true;
              }
            }
            return true;
          }
          default:
            return super.onContextItemSelected(paramMenuItem);
          }
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      else if (this.playlist != null)
      {
        // Group 6 queues the item in pendingItem and opens the progress dialog; onPrepareDialog
        // starts the info lookup.
        AudioItem localAudioItem = this.playlist.getItem(i);
        if (localAudioItem != null)
        {
          localAudioItem.type.isLiveStream();
          this.pendingItem = localAudioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(paramMenuItem);
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    // Sets up the controls and the list, restores saved state, then picks the playlist source.
    // When the manager is idle, an expandable playlist is loaded from its file and a plain one is
    // built from the resource arrays at once. When the manager is busy, the activity waits for its
    // broadcast and shows the spinner only if the manager is expanding.
    super.onCreate(paramBundle);
    setToolbarTitle(R.string.Audio325317_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // The inflated layout keeps its own ids.
      localViewStub.setInflatedId(View.NO_ID);
      // A stub that inflates nothing is hidden.
      if (localViewStub.inflate() == null)
        localViewStub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton localPrevButton = (ImageButton)findViewById(R.id.prev);
    if (localPrevButton != null)
      localPrevButton.setOnClickListener(this);
    ImageButton localNextButton = (ImageButton)findViewById(R.id.next);
    if (localNextButton != null)
      localNextButton.setOnClickListener(this);
    ImageButton localShuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localShuffleButton != null)
      localShuffleButton.setOnClickListener(this);
    ImageButton localRepeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localRepeatButton != null)
      localRepeatButton.setOnClickListener(this);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // -1 means the app name has not been resolved yet.
    if (this.appNameResId == -1)
      this.appNameResId = AppThemeHelper.getAppNameResId(this);
    boolean restoringTrackInfo;
    // Restores the fields that onSaveInstanceState writes, under the same keys.
    if (paramBundle != null)
    {
      restoringTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      // A lookup that was still running counts as restoring track info, which changes the max age
      // passed to loadPlaylist below.
      if (this.pendingItem != null)
        restoringTrackInfo = true;
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    this.pendingRefresh = false;
    if (!Audio325317_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio325317_track_types, R.array.Audio325317_track_files);
      if (this.playlistExpandable)
      {
        this.refreshNeeded = true;
        // Max age is 0 after a restore with track info up, otherwise one day before
        // the stored playlist counts as stale.
        loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // A non-expandable list needs no manager: it is built from the four resource arrays with
        // the same key and the current modes, and shown right away.
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.key = "Audio325317/playlist_807142_245788_325317";
        localPlaylistExpander.addTracks(this, R.array.Audio325317_track_files, R.array.Audio325317_track_titles, R.array.Audio325317_track_descriptions, R.array.Audio325317_track_types);
        localPlaylistExpander.type = Playlist.PlaylistType.AUTOMATIC;
        localPlaylistExpander.shuffleMode = getShuffleMode();
        localPlaylistExpander.repeatMode = getRepeatMode();
        localPlaylistExpander.className = getClass().getName();
        this.playlist = localPlaylistExpander.build();
        refreshTrackList();
      }
    }
    else
    {
      // On a fresh start while the manager is busy, expandability is still worked out so the
      // refresh item is kept when needed.
      if (paramBundle == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio325317_track_types, R.array.Audio325317_track_files);
        this.refreshNeeded = this.playlistExpandable;
      }
      if (Audio325317_PlaylistManager.isExpanding(this))
        updateRefreshAction();
    }
    // The volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (localDisplay != null)
      this.lastRotation = localDisplay.getRotation();
    // Theme-derived colors apply until onToolbarSwatchReady supplies a swatch.
    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Creates the two managed dialogs: id 2 is the track info alert, whose view is kept in
    // trackInfoView, and id 3 is the indeterminate progress dialog shown while info loads.
    // onPrepareDialog fills both before each show.
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramDialogInterface, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      // Cancelling the progress dialog stops the lookup and removes the dialog, so the next
      // showDialog(3) builds and prepares a fresh one.
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          if (Audio325317.this.pendingTask != null)
          {
            Audio325317.this.pendingTask.cancel(true);
            Audio325317.this.pendingTask = null;
            Audio325317.this.pendingItem = null;
            Audio325317.this.removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    // Inflates the options menu, keeps the share item as an always-shown action or removes it, and
    // keeps the refresh item only when refreshNeeded is set. A spinner requested before the menu
    // existed starts here.
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    if (this.shareMenuVisible)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        // Shows share as an action always with its own icon.
        localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    if (this.refreshNeeded)
    {
      this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
        updateRefreshAction();
    }
    else
    {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // Cancels any info lookup, stops the blinker and drops the service reference; unbinding has
    // already happened in onStop.
    super.onDestroy();
    if (this.pendingTask != null)
    {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingItem = null;
    this.blinker.stop();
    this.audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean handled;
    // Refresh saves the list position and re-expands the playlist. The repeat items act only when
    // there is a playlist; the shuffle items apply the mode but still pass the item on to super.
    switch (paramMenuItem.getItemId())
    {
    // This item only shows the no-current-track toast.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
    {
      // Share text prefers the service's now-playing text, skipping the no_track placeholder, plus
      // the item's uri for URL items. Without a loaded track it uses the playlist's current item,
      // and empty text falls back to the app name.
      String shareText = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
          shareText = getString(R.string.listening_to, nowPlaying);
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isUrl()))
        {
          if (shareText.length() > 0)
            shareText = shareText + " ";
          shareText = shareText + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        shareText = formatNowPlaying(this.playlist.getCurrentItem());
      }
      String text = shareText.length() == 0 ? getString(R.string.listening_to, AppThemeHelper.getAppName(this, this.appNameResId)) : shareText;
      Intent localIntent = new Intent(Intent.ACTION_SEND);
      localIntent.setType("text/plain");
      localIntent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(localIntent);
      handled = true;
      break;
    }
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled)
      return super.onOptionsItemSelected(paramMenuItem);
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The list position is saved each time the activity pauses.
    saveListPosition();
    this.retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog paramDialog)
  {
    // Fills the managed dialogs before each show. In the info dialog, each section's heading,
    // divider and text are shown only when its value is non-empty, and the title falls back to
    // track_has_no_title.
    super.onPrepareDialog(id, paramDialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null)
            {
              // The scroll is posted so it runs after the dialog has laid out its text.
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, Audio325317.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      // For the progress dialog this picks the loader. A live stream gets a status lookup unless
      // its last one failed, in which case the info shows at once with an empty result. An asset
      // item gets a tag reader on the asset file, and any other item is read from its uri.
      final AudioItem localAudioItem = this.pendingItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.type.isLiveStream())
        {
          if (isNewStatusHtml(localAudioItem.uri))
          {
            this.pendingItem = localAudioItem;
            AsyncLoader2.Listener localStatusListener = new AsyncLoader2.Listener()
            {
              @Override
              public final void onResult(DownloadResult result)
              {
                // A null result marks this uri as failed, so the next request for it skips the
                // lookup.
                if (result == null)
                  Audio325317.this.lastBadHtml = localAudioItem.uri;
                showTrackInfo(localAudioItem, result);
              }
            };
            TrackInfoLookup localTrackInfoLookup = new TrackInfoLookup(localStatusListener);
            // The running loader is kept in pendingTask so cancelling the dialog or destroying the
            // activity can stop it.
            this.pendingTask = localTrackInfoLookup;
            localTrackInfoLookup.execute(new String[] { localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, DownloadResult.empty());
          return;
        }
        this.pendingItem = localAudioItem;
        AsyncLoader2.Listener localTagListener = new AsyncLoader2.Listener()
        {
          @Override
          public final void onResult(DownloadResult result)
          {
            showTrackInfo(localAudioItem, result);
          }
        };
        if (localAudioItem.isAsset())
        {
          AssetTrackInfoLoader localAssetTrackInfoLoader = new AssetTrackInfoLoader(localTagListener);
          this.pendingTask = localAssetTrackInfoLoader;
          try
          {
            String uri = localAudioItem.uri;
            String folder = (this.playlist != null) ? this.playlist.folder : null;
            // Asset path example: folder tracks and uri a.mp3 give tracks/a.mp3; a null or empty
            // folder leaves a.mp3.
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            localAssetTrackInfoLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException localIOException)
          {
            // If the asset cannot be opened, the pending state is cleared and the progress dialog
            // is removed through the handler.
            localIOException.printStackTrace();
            this.pendingTask = null;
            this.pendingItem = null;
            if (this.handler != null)
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                }
              });
            return;
          }
        }
        UrlTrackInfoLoader localUrlTrackInfoLoader = new UrlTrackInfoLoader(localTagListener);
        this.pendingTask = localUrlTrackInfoLoader;
        localUrlTrackInfoLoader.execute(new String[] { localAudioItem.uri });
        return;
      }
      // With nothing pending, the progress dialog is removed.
      if (this.handler != null)
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    // Checks the submenu entries that match the stored shuffle and repeat modes; repeat defaults
    // to the off entry.
    MenuItem shuffleItem = paramMenu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null)
      {
        MenuItem checkedShuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedShuffleItem != null)
          checkedShuffleItem.setChecked(true);
      }
    }
    MenuItem repeatItem = paramMenu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null)
      {
        int checkedId = R.id.repeat_mode_off;
        switch (getRepeatMode())
        {
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedRepeatItem = repeatMenu.findItem(checkedId);
        if (checkedRepeatItem != null)
          checkedRepeatItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1 to 3 are those sent by applyWithStoragePermission and its rationale dialog.
    // The sound is set only when the first result is a grant, so an empty result array counts as
    // denied. The pending action is cleared in every case.
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    // On return to an expandable list, the manager's last status decides the refresh: EXPANDED
    // expands again, SAVED reloads with a one-day max age, and other states do nothing.
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.reset();
      PlaylistStatus localPlaylistStatus = Audio325317_PlaylistManager.getStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    // Saves the fields that onCreate restores. The scroll offset is read from the live view only
    // while the info dialog is showing.
    super.onSaveInstanceState(paramBundle);
    if (this.pendingItem != null)
      paramBundle.putParcelable("GettingTrackInfo", this.pendingItem);
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart()
  {
    // Binds the player with a START intent unless a bind is already done or requested, registers
    // the player, ringtone and playlist manager receivers once each, and sets up the seek bar.
    super.onStart();
    this.streamType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBindRequested))
    {
      this.serviceBindRequested = true;
      Intent localIntent = new Intent("com.albelia.ringtonesminionoffline.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.albelia.ringtonesminionoffline.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter playerFilter = new IntentFilter("com.albelia.ringtonesminionoffline.broadcast.STATE_CHANGED");
      playerFilter.addAction("com.albelia.ringtonesminionoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      playerFilter.addAction("com.albelia.ringtonesminionoffline.broadcast.POSITION_CHANGED");
      playerFilter.addAction("com.albelia.ringtonesminionoffline.broadcast.TRACK_CHANGED");
      playerFilter.addAction("com.albelia.ringtonesminionoffline.broadcast.ERROR");
      playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        registerReceiver(this.audioServiceReceiver, playerFilter);
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.albelia.ringtonesminionoffline.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.albelia.ringtonesminionoffline.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter managerFilter = new IntentFilter("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.broadcast.PLAYLIST_LOADED");
      managerFilter.addAction("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      managerFilter.addAction("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.broadcast.PLAYLIST_SAVED");
      managerFilter.addAction("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      managerFilter.addAction("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.broadcast.ERROR");
      managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        registerReceiver(this.playlistManagerReceiver, managerFilter);
    }
    setupSeekBar();
  }

  @Override
  protected void onStop()
  {
    // Mirrors onStart. An expandable list is saved unless the manager is already saving or
    // expanding; then the cache task is cancelled, the player unbound and the receivers
    // unregistered. The cached view fields are cleared so they are found again on the next start.
    super.onStop();
    if ((this.playlistExpandable) && (!Audio325317_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound || this.serviceBindRequested)
    {
      // Unbinding when only a request was made also releases a bind still in flight.
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    if (this.audioServiceReceiver != null)
    {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int barColor, int swatchAccentColor)
  {
    // A bar color of -1 leaves the controls background unchanged; the swatch accent is applied
    // either way, and an accent of -1 falls back to the theme.
    if (barColor != -1)
    {
      this.toolbarSwatchColor = barColor;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(this.toolbarSwatchColor);
    }
    applyToolbarColors(swatchAccentColor);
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

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!"com.albelia.ringtonesminionoffline.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.albelia.ringtonesminionoffline.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Handles playlist manager results. A loaded or expanded list replaces the activity's playlist
   * with the stored shuffle and repeat modes, goes through syncServicePlaylist, refreshes the list
   * and indicators, and may be handed to the service. A not-loaded result triggers expansion, and
   * an expansion error hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      boolean handToService = true;
      if ("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided against the old playlist before it is replaced: false when the service is null
        // or holds a different list, true when it holds none or the same one. A true value
        // therefore guarantees audioService is non-null below.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
          handToService = false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio325317_PlaylistManager.getPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          Audio325317.this.syncServicePlaylist(playlist);
          Audio325317.this.refreshTrackList();
          Audio325317.this.updateModeIndicators();
          // Only loaded lists are saved here; expandPlaylist asks the manager to save after
          // expanding.
          Audio325317.this.savePlaylist();
          if (handToService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          Audio325317.this.setupSeekBar();
          // A paused service playing this list restarts the blinking time label.
          if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            Audio325317.this.startBlinking();
        }
        return;
      }
      if ("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio325317.this.expandPlaylist();
        return;
      }
      if ("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
          handToService = false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expanded = Audio325317_PlaylistManager.getPlaylist();
        if (expanded != null)
        {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          Audio325317.this.syncServicePlaylist(playlist);
          Audio325317.this.refreshTrackList();
          Audio325317.this.updateModeIndicators();
          if (handToService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        Audio325317.this.hideRefreshAction();
        return;
      }
      if ((!"com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        && ("com.albelia.ringtonesminionoffline.Audio325317.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = paramIntent.getStringExtra("com.albelia.ringtonesminionoffline.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // The status name must match a PlaylistStatus constant or valueOf throws; only
          // ERROR_EXPANDING changes the UI.
          switch (PlaylistStatus.valueOf(statusName))
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            Audio325317.this.hideRefreshAction();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
    }
  }

  /**
   * Handles player broadcasts, ignoring all of them while the service holds another playlist.
   * State changes update the title, buttons, progress and blinking, then refresh the rows.
   * Position changes move the seek bar, and now-playing and error texts become the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!isPlayingCurrentPlaylist())
        return;
      if ("com.albelia.ringtonesminionoffline.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = paramIntent.getStringExtra("com.albelia.ringtonesminionoffline.extra.STATE");
        paramIntent.getIntExtra("com.albelia.ringtonesminionoffline.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTime("0:00");
          break;
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlinking();
          // On stop the title is blanked unless it already shows the no_track text.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            setTrackTitle("");
          break;
        case Playing:
          Audio325317.this.setupSeekBar();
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
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
        return;
      }
      if ("com.albelia.ringtonesminionoffline.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = paramIntent.getIntExtra("com.albelia.ringtonesminionoffline.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.albelia.ringtonesminionoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = paramIntent.getStringExtra("com.albelia.ringtonesminionoffline.extra.NOW_PLAYING_TEXT");
        if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
        {
          // While stopped, new now-playing text is shown as empty unless the title currently reads
          // no_track; missing or empty text shows no_track.
          if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            nowPlayingText = "";
        }
        else
        {
          nowPlayingText = getString(R.string.no_track);
        }
        setTrackTitle(nowPlayingText);
        return;
      }
      if ((!"com.albelia.ringtonesminionoffline.broadcast.TRACK_CHANGED".equals(action))
        && ("com.albelia.ringtonesminionoffline.broadcast.ERROR".equals(action)))
      {
        String errorMessage = paramIntent.getStringExtra("com.albelia.ringtonesminionoffline.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  /**
   * Reconciles the cache service's records with files on disk and with the player's state, off the
   * main thread. The activity field must be set before execute, because doInBackground reads it at
   * once. It returns whether any record changed, and onPostExecute refreshes the rows only then.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio325317 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist localPlaylist = this.activity.playlist;
      boolean changed = false;
      if ((localPlaylist != null) && (this.activity.audioCacheService != null))
      {
        boolean storageAvailable = NetworkPolicy.isStorageAvailable();
        boolean autoDownloadAllowed = NetworkPolicy.isAutoDownloadAllowed();
        if (this.activity.audioService != null)
        {
          boolean servicePlaysThisList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When the service is playing another playlist, an empty item is the comparison target,
          // so matches treats no entry in this list as current.
          AudioItem currentItem = servicePlaysThisList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          for (int j = 0; (j < count) && (!isCancelled()); j++)
          {
            AudioItem item = this.activity.playlist.getItem(j);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.matches(currentItem);
              // A record marked cached loses that mark when storage is unavailable or its file is
              // gone. A queued record starts downloading when auto download is allowed and the
              // item is downloadable and not live; otherwise a playing or streaming record that is
              // not the service's current item is set to stopped.
              if (this.activity.audioCacheService.contains(uri))
              {
                CacheItem localCacheItem = this.activity.audioCacheService.getItem(uri);
                if ((localCacheItem.cached) && (!((storageAvailable) && (this.activity.isCachedFileAvailable(uri)))))
                {
                  this.activity.audioCacheService.setDownloaded(uri, false);
                  changed = true;
                }
                CacheItem.CacheState localCacheState = localCacheItem.state;
                if ((autoDownloadAllowed) && (localCacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                    this.activity.audioCacheService.download(item.uri, false, false);
                }
                else if (((localCacheState == CacheItem.CacheState.PLAYING) || (localCacheState == CacheItem.CacheState.STREAMING)) && ((!servicePlaysThisList) || (!isCurrent)))
                {
                  this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item takes its state from the player: streaming or playing while the
              // player plays, paused while it is paused. When the player is neither, continue
              // skips the update.
              if ((servicePlaysThisList) && (isCurrent))
              {
                AudioCacheService localAudioCacheService;
                CacheItem.CacheState newState;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    localAudioCacheService = this.activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    localAudioCacheService = this.activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused())
                    continue;
                  localAudioCacheService = this.activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                localAudioCacheService.setState(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // With no player service, only the cached-file check runs.
          int count = this.activity.playlist.size();
          changed = false;
          for (int m = 0; (m < count) && (!isCancelled()); m++)
          {
            AudioItem item = this.activity.playlist.getItem(m);
            if (item != null)
            {
              String uri = item.uri;
              if ((this.activity.audioCacheService.contains(uri)) && (this.activity.audioCacheService.getItem(uri).cached) && (!((storageAvailable) && (this.activity.isCachedFileAvailable(uri)))))
              {
                this.activity.audioCacheService.setDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService localAudioCacheService = this.activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean localBoolean = (Boolean)result;
      // Rows are refreshed only when the task was not cancelled and something changed.
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }
}
