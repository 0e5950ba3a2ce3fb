/*
 * Robolectric tests of AudioService's rules, delivered as intents through the host's service
 * controller, with the main looper idled after each so the work the service posts has run. Each
 * test builds a three-track playlist from Audio325317's resource arrays with chosen repeat and
 * shuffle modes and hands it to the service, then checks the playing uri, state, position or
 * broadcasts. Time is advanced with idleMainLooper, so a track ends when the looper clock passes
 * Host.DURATION_MS.
 */
package com.albelia.ringtonesminionoffline;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService's rules, driven by the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the actions and extras the service sends and reads.
     */
    private static final String P = "com.albelia.ringtonesminionoffline.";
    private Host host;
    private AudioService service;

    @Before
    public void setUp() {
        host = new Host();
        // The same service object receives every intent sent in the test.
        service = host.audio.get();
    }

    /**
     * The playlist is handed to the service before it is returned, so a test can read the order
     * the service will play.
     */
    private Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.key = "Audio325317/playlist_test";
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        Playlist playlist = expander.addTracks(host.app, R.array.Audio325317_track_files, R.array.Audio325317_track_titles,
                R.array.Audio325317_track_descriptions, R.array.Audio325317_track_types).build();
        service.setPlaylist(playlist);
        return playlist;
    }

    /**
     * startCommand delivers the intent as the platform would; the idle runs what the service
     * posted before anything is asserted.
     */
    private void send(String action) {
        host.audio.withIntent(new Intent(action, null, host.app, AudioService.class)).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * TRACK_INDEX picks the track; -1 and out-of-range values are covered in
     * trackIndexMinusOneMeansTheCurrentTrack.
     */
    private void play(int index) {
        Intent intent = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        host.audio.withIntent(intent).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    private String playing() {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        return service.getCurrentItem().uri;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtTheEnds() {
        playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        play(1);
        send(service.getNextAction());
        assertEquals("tone_3.wav", playing());
        // With repeat OFF, next on the last track stays on tone_3 instead of wrapping.
        send(service.getNextAction());
        assertEquals("tone_3.wav", playing());
        send(service.getPrevAction());
        // Two prevs from tone_3 reach tone_1, and a third stays there.
        send(service.getPrevAction());
        assertEquals("tone_1.wav", playing());
        send(service.getPrevAction());
        assertEquals("tone_1.wav", playing());

        playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        play(2);
        // With ALL_TRACKS, next on the last track wraps to tone_1 and prev on the first wraps back
        // to tone_3.
        send(service.getNextAction());
        assertEquals("tone_1.wav", playing());
        send(service.getPrevAction());
        assertEquals("tone_3.wav", playing());

        // a manual skip leaves the track even when repeating it
        playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        play(1);
        send(service.getNextAction());
        assertEquals("tone_3.wav", playing());
        send(service.getPrevAction());
        assertEquals("tone_2.wav", playing());
    }

    @Test
    public void aFinishedTrackIsFollowedAsTheRepeatModeSays() {
        playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        play(1);
        // Ten ms past the track's length is enough for its end to be handled.
        ShadowLooper.idleMainLooper(Host.DURATION_MS + 10, TimeUnit.MILLISECONDS);
        assertEquals("tone_3.wav", playing());
        // The last track's end with repeat OFF stops the service instead of wrapping.
        ShadowLooper.idleMainLooper(Host.DURATION_MS + 10, TimeUnit.MILLISECONDS);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        ShadowLooper.idleMainLooper(Host.DURATION_MS + 10, TimeUnit.MILLISECONDS);
        assertEquals("tone_1.wav", playing());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK the finished tone_1 restarts from the beginning, so the position is back
        // under one second.
        ShadowLooper.idleMainLooper(Host.DURATION_MS + 10, TimeUnit.MILLISECONDS);
        assertEquals("tone_1.wav", playing());
        assertTrue(service.getPosition() < 1000);
    }

    @Test
    public void aShuffledListIsPlayedInItsShuffledOrder() {
        Playlist shuffled = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        List<String> order = new ArrayList<String>();
        play(0);
        order.add(playing());
        send(service.getNextAction());
        order.add(playing());
        send(service.getNextAction());
        order.add(playing());
        for (int i = 0; i < 3; i++) {
            // The service follows the order stored in the shuffled playlist, and the set of three
            // shows no track was played twice.
            assertEquals(shuffled.getItemUri(i), order.get(i));
        }
        assertEquals(3, new HashSet<String>(order).size());
        // Repeat is OFF, so next on the last shuffled track stays on it.
        send(service.getNextAction());
        assertEquals(order.get(2), playing());
    }

    @Test
    public void trackIndexMinusOneMeansTheCurrentTrack() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // With index 2 current, play(-1) plays tone_3.
        playlist.setCurrentIndex(2);
        play(-1);
        assertEquals("tone_3.wav", playing());

        // a paused track goes on from where it was
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        play(-1);
        assertEquals("tone_3.wav", playing());
        // The looper clock makes the position exact: 4000 ms played, then paused.
        assertEquals(4000, service.getPosition());

        // a missing index is the current track too; an invalid one is startIndex
        send(service.getStopAction());
        send(service.getPlayAction());
        assertEquals("tone_3.wav", playing());
        // With three tracks index 7 is out of range, so startIndex 1 gives tone_2.
        service.startIndex = 1;
        play(7);
        assertEquals("tone_2.wav", playing());
    }

    /**
     * Drains the recorded broadcasts so the next call sees only new ones, and checks each is
     * limited to the app's package.
     */
    private List<Intent> broadcasts() {
        List<Intent> sent = new ArrayList<Intent>(shadowOf(host.app).getBroadcastIntents());
        shadowOf(host.app).clearBroadcastIntents();
        for (Intent intent : sent) {
            assertEquals(host.app.getPackageName(), intent.getPackage());
        }
        return sent;
    }

    /**
     * Every state broadcast carries the state name and a player type.
     */
    private static void assertState(String state, Intent intent) {
        assertEquals(P + "broadcast.STATE_CHANGED", intent.getAction());
        assertEquals(state, intent.getStringExtra(P + "extra.STATE"));
        assertTrue(intent.hasExtra(P + "extra.PLAYER_TYPE"));
    }

    @Test
    public void stateChangesAreBroadcast() {
        playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // Called only to clear broadcasts sent while the playlist was set.
        broadcasts();
        play(0);
        List<Intent> sent = broadcasts();
        // Starting a track sends four broadcasts in this order: Preparing, now-playing text, track
        // changed, Playing.
        assertEquals(4, sent.size());
        assertState("Preparing", sent.get(0));
        assertEquals(P + "broadcast.NOW_PLAYING_TEXT_CHANGED", sent.get(1).getAction());
        assertEquals("Tone 1", sent.get(1).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(P + "broadcast.TRACK_CHANGED", sent.get(2).getAction());
        assertState("Playing", sent.get(3));

        // seekTo is called directly, and its position broadcast carries the new value.
        service.seekTo(12000);
        sent = broadcasts();
        assertEquals(P + "broadcast.POSITION_CHANGED", sent.get(0).getAction());
        assertEquals(12000, sent.get(0).getIntExtra(P + "extra.SEEK_POSITION", -1));

        send(service.getPauseAction());
        assertState("Paused", broadcasts().get(0));
        send(service.getStopAction());
        assertState("Stopped", broadcasts().get(0));
        // After stop the now-playing text falls back to the no_track string.
        assertEquals(host.app.getString(R.string.no_track), service.getNowPlayingText());

        // a track that cannot be opened: Stopped, then the error with the message
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio325317/playlist_test", "Broken");
        service.setPlaylist(expander.expand(new String[] {"missing.wav"}, new String[] {"Missing"},
                new String[] {""}, new String[] {"asset"}).build());
        play(0);
        sent = broadcasts();
        // The last two broadcasts are Stopped followed by ERROR, whose message contains the
        // track's title.
        assertState("Stopped", sent.get(sent.size() - 2));
        Intent error = sent.get(sent.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("Missing"));
    }

    @Test
    public void timeFormatterGivesHoursFromOneHourUp() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
        assertEquals("12:00:09", TimeFormatter.format(43209000));
    }
}
