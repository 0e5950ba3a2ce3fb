/*
 * Plays the tracks of a Playlist through one MediaPlayer at a time and tracks the result in the
 * state and currentItem fields. Started intents carry the play, pause, stop, previous and next
 * commands. Bound screens call setPlaylist, seekTo and the getters directly. playItem discards the
 * old player and builds a new one: it prepares assets at once and network sources asynchronously,
 * finishing in onPrepared. Every state change goes through setState, which copies the state into
 * the playlist, shows or removes the foreground notification and broadcasts STATE_CHANGED.
 * onCompletion advances through the playlist, and every failure ends in fail, which stops playback
 * and broadcasts ERROR.
 */
package com.albelia.ringtonesminionoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. The audio screens bind to it, start it with the PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT actions, and follow its state through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped together with a null currentItem means no track is loaded. Preparing lasts from
     * playItem until the player starts.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * These constants are private, so screens get them through getPlayAction and the other
     * getters.
     */
    private static final String ACTION_PLAY = "com.albelia.ringtonesminionoffline.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.albelia.ringtonesminionoffline.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.albelia.ringtonesminionoffline.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.albelia.ringtonesminionoffline.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.albelia.ringtonesminionoffline.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.albelia.ringtonesminionoffline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.albelia.ringtonesminionoffline.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.albelia.ringtonesminionoffline.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.albelia.ringtonesminionoffline.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.albelia.ringtonesminionoffline.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.albelia.ringtonesminionoffline.extra.ERROR_MESSAGE";

    /**
     * Every broadcast goes through send, which restricts it to this package.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.albelia.ringtonesminionoffline.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.albelia.ringtonesminionoffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.albelia.ringtonesminionoffline.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.albelia.ringtonesminionoffline.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.albelia.ringtonesminionoffline.broadcast.ERROR";

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The track a PLAY intent uses when it names no valid track.
     */
    public int startIndex;

    /**
     * Read only by setPlaylist: a playlist handed over while stopped starts playing only when this
     * is set.
     */
    private boolean autoPlay;
    private Playlist playlist;
    /**
     * Null whenever no track is loaded. A new instance is made for each track, so callbacks from
     * an older one fail the mp == player checks.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Taken from PLAY intents and echoed in every STATE_CHANGED broadcast. A PLAY intent without
     * the extra keeps the previous value, because the field is also the default for getIntExtra.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // With no index extra, the -1 default makes play use the playlist's current index.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS always reloads through playItem, so it restarts the track even when
            // previous() stays on the same one.
            if (playlist != null && playlist.size() != 0) {
                playlist.previous();
                playItem(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT plays only when advance reports a move for a manual request.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playItem(playlist.getCurrentItem());
            }
        }
        // START_NOT_STICKY means the system will not restart the service with a null intent; the
        // null check above still guards that case.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing the player before leaving the foreground means no audio outlives the service.
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Sets the list to play; null is allowed. The track being played goes on playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist takes on the current state at once, because later updates reach it only
            // through setState.
            playlist.playerState = state;
            if (autoPlay && isStopped()) {
                // -1 resolves to the playlist's current index, or to startIndex when that index is
                // invalid.
                play(-1);
            }
        }
    }

    /**
     * Whether a playlist handed over while stopped starts playing by itself.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        // True in the Stopped state, and also whenever currentItem is null, whatever the state.
        return !hasTrack();
    }

    /**
     * True while a track is loaded: Preparing, Playing or Paused.
     */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    /**
     * True when the track comes from the network rather than from the assets.
     */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        // Every type other than ASSET counts, so URL, STREAM and PLAYLIST items all report
        // streaming.
        return item != null && !item.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Gives the position in ms, or -1 when unknown.
     */
    public int getPosition() {
        // Only Playing and Paused query the player. A player still preparing or already released
        // may throw IllegalStateException, which the catch turns into -1.
        if (player == null || (state != PlaybackState.Playing && state != PlaybackState.Paused)) {
            return -1;
        }
        try {
            return player.getCurrentPosition();
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    /**
     * Gives the duration in ms, or -1 when unknown.
     */
    public int getDuration() {
        if (player == null || (state != PlaybackState.Playing && state != PlaybackState.Paused)) {
            return -1;
        }
        try {
            return player.getDuration();
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    public void seekTo(int ms) {
        // Seeks are ignored while Preparing or Stopped. The broadcast carries the requested ms,
        // not a position read back from the player.
        if (player == null || (state != PlaybackState.Playing && state != PlaybackState.Paused)) {
            return;
        }
        player.seekTo(ms);
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        send(intent);
    }

    /**
     * Gives the current track's title (its uri when it has none), or no_track without a track.
     */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (!hasTrack() || item == null) {
            return getString(R.string.no_track);
        }
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        // A track with neither title nor uri shows an empty string.
        return item.uri != null ? item.uri : "";
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the getters report OFF and SEQUENTIAL instead of null.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the given track; -1 means the playlist's current track, and an invalid index means
     * startIndex. A paused track is resumed.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: with 5 tracks, index 7 falls back to startIndex. If startIndex is also out of
        // range, the method returns and the playlist's current index is left as it was.
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The cursor moves before the match check, so even a plain resume updates the playlist's
        // current index.
        playlist.setCurrentIndex(index);
        // A loaded track with the same uri is resumed when Paused and left alone when Playing or
        // Preparing; it is never restarted from the start.
        if (hasTrack() && item.matches(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playItem(item);
    }

    private void pause() {
        // Only a playing track pauses. A PAUSE during Preparing is ignored, and that track still
        // starts in onPrepared.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    /**
     * Loads and starts the given track. Assets are prepared at once; network sources are
     * prepared in the background and start in onPrepared.
     */
    private void playItem(AudioItem item) {
        // The old player is released before currentItem changes, so its pending callbacks no
        // longer match player.
        releasePlayer();
        currentItem = item;
        // A null item, for example from an empty playlist, just stops playback.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Setting Preparing first makes hasTrack true, so getNowPlayingText in the next broadcast
        // gives the new title rather than no_track. Preparing also leaves the foreground
        // notification as it is between tracks.
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        send(new Intent(BROADCAST_TRACK_CHANGED));
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder "tones" and uri "a.mp3" open "tones/a.mp3"; a null or empty
                // folder opens "a.mp3".
                String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                    afd.close();
                }
                // prepare blocks the calling thread until the asset is ready, so startPlayer can
                // run right after it.
                player.prepare();
                startPlayer();
            } else {
                player.setDataSource(item.uri);
                // Remote sources return at once and keep the Preparing state until onPrepared.
                player.prepareAsync();
            }
        } catch (IOException | RuntimeException e) {
            // A missing asset (IOException) and a bad uri or player state (RuntimeException) end
            // the same way.
            fail(item, e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only the current player starts, and only while still Preparing.
        if (mp == player && state == PlaybackState.Preparing) {
            startPlayer();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // advance() honours the repeat mode: ONE_TRACK stays on the track, ALL_TRACKS wraps.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            // A null current item from the playlist makes playItem stop.
            playItem(playlist.getCurrentItem());
        } else {
            // No further track under the repeat mode means playback stops and the notification is
            // removed.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(currentItem, "MediaPlayer error " + what + ", " + extra);
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion for
        // it.
        return true;
    }

    private void startPlayer() {
        player.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Stops, then reports the error. STATE_CHANGED goes first, because the screens blank the title
     * on Stopped and show the error message in its place.
     */
    private void fail(AudioItem item, String reason) {
        // The title is taken before currentItem is cleared. Example: no title and uri "x.mp3" give
        // "Unable to play x.mp3 (…)", while a null item prints "null".
        String title = item != null ? (item.title != null && item.title.length() > 0 ? item.title : item.uri) : null;
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + title + " (" + reason + ")");
        send(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Playing enters the foreground with a notification showing the current title. Paused and
        // Stopped remove it, and Preparing keeps whatever is shown.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private Notification buildNotification() {
        // From Android O on, a notification needs its channel. Creating a channel that already
        // exists does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(true)
                .build();
    }

    private void send(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
