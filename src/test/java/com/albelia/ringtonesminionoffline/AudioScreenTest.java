/*
 * Robolectric tests that start each audio screen by tapping its tile on Dashboard_000, then drive
 * it through row taps, control buttons, the seek bar and the options menu, checking the
 * AudioService reached through the host. The open helper sets the shared screen and controller
 * fields that every other helper reads, so each test must call it first. Each helper action is
 * followed by host.run() so the work it starts is done before anything is read. Tests that restart
 * the screen build a new Host, so shuffle and repeat modes checked afterwards are not held by the
 * earlier service object.
 */
package com.albelia.ringtonesminionoffline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The six audio screens, each started from its dashboard tile, driving the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Replaced in the restart tests, which is why nothing below caches the service itself.
     */
    private Host host;
    /**
     * Kept so a test can pause, stop, destroy or restart the same screen instance later.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void setUp() {
        host = new Host();
    }

    /**
     * Reads through the current host on every call, so after host is replaced the new service is
     * the one asserted on.
     */
    private AudioService service() {
        return host.audio.get();
    }

    /** Taps dashboard tile `tile`, starts the screen on the intent it sent, and lays out its list. */
    private RecyclerView open(int tile) throws Exception {
        // A fresh dashboard for each open; the tile's click only records the intent it sends.
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView tiles = (RecyclerView) dashboard.findViewById(R.id.recycler);
        tiles.measure(0, 0);
        tiles.layout(0, 0, 1080, 4000);
        // Scrolling takes effect on the next layout, so the second layout below is what binds a
        // holder for an off-screen tile; without it findViewHolderForAdapterPosition could return
        // null.
        tiles.scrollToPosition(tile);
        tiles.layout(0, 0, 1080, 4000);
        tiles.findViewHolderForAdapterPosition(tile).itemView.performClick();
        // Robolectric records the started activity instead of launching it, so the test takes the
        // intent and builds the named class with that same intent.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // setup() runs create, start and resume before the screen is read.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // Lets the work the screen queued while starting go through before the controller's
        // activity is used.
        host.run();
        screen = controller.get();
        return layOut();
    }

    /**
     * Measured and laid out again on each call so rows reflect the adapter's current contents,
     * such as a reshuffled order.
     */
    private RecyclerView layOut() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * The row is found by adapter position after a fresh layout, so a row moved by shuffling is
     * still tapped by its position.
     */
    private void tapRow(int row) {
        layOut().findViewHolderForAdapterPosition(row).itemView.performClick();
        host.run();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Checks both the state and the item, since a stopped service can still have a current item.
     */
    private void assertPlaying(String uri) {
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals(uri, service().getCurrentItem().uri);
    }

    /** Opens tile `tile`: title and rows from the arrays; tapping row 1 plays it and shows it. */
    private void openAndPlay(int tile, int titleRes, int titlesRes, int descriptionsRes) throws Exception {
        // The five other screens each hold three tracks; row 1 is tone_2.wav, and time_total shows
        // 1:00, the formatted track length.
        RecyclerView list = open(tile);
        assertEquals(screen.getString(titleRes), ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        String[] titles = screen.getResources().getStringArray(titlesRes);
        String[] descriptions = screen.getResources().getStringArray(descriptionsRes);
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        }
        tapRow(1);
        assertPlaying("tone_2.wav");
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
    }

    // ---- Audio325317 in full ----

    @Test
    public void opensWithItsTitleAndTracks() throws Exception {
        // Tile 0 opens Audio325317, the screen tested in full below.
        RecyclerView list = open(0);
        assertTrue(screen instanceof Audio325317);
        assertEquals("Ringtones 1", ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals("Tone " + (i + 1), ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals("A 300 Hz test tone", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.row_description)).getText().toString());
    }

    @Test
    public void theControlBarTakesTheToolbarsColour() throws Exception {
        open(0);
        // Both backgrounds are cast to ColorDrawable, so a background that is not a plain colour
        // fails the test by the cast.
        int toolbarColor = ((ColorDrawable) screen.findViewById(R.id.toolbar).getBackground()).getColor();
        assertEquals(toolbarColor, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void tappingARowPlaysItAndTheSeekBarMoves() throws Exception {
        open(0);
        tapRow(2);
        assertPlaying("tone_3.wav");
        // The service's playlist carries the screen's name as its folder.
        assertEquals("Audio325317", service().getPlaylist().folder);
        assertEquals("Tone 3", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(Host.DURATION_MS, seekBar.getMax());
        // After 3.5 s of looper time the bound of 2500 leaves slack for when the bar was last
        // updated.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertTrue(seekBar.getProgress() >= 2500);
        // The label and the bar are compared with each other, so the check holds whatever the
        // exact progress is.
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndStop() throws Exception {
        open(0);
        tapRow(0);
        // Five seconds of playback make the paused position measurably past the start.
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);

        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        int pausedAt = service().getPosition();
        assertTrue(pausedAt >= 5000);
        assertTrue(shown(R.id.play));
        assertTrue(!shown(R.id.pause));
        // the time label blinks while paused
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Half a second into the pause the label is hidden, and half a second later it shows
        // again.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        tap(R.id.play);
        assertPlaying("tone_1.wav");
        // goes on from where it paused (the host's run takes a few ms of clock)
        assertTrue(service().getPosition() - pausedAt < 500);
        // The position must not have gone back, and the bound above keeps it within 500 ms of
        // where it paused.
        assertTrue(service().getPosition() >= pausedAt);
        assertTrue(shown(R.id.pause));
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        tap(R.id.next);
        assertPlaying("tone_2.wav");
        assertEquals("Tone 2", text(R.id.track_title));
        // From tone_2 next reaches tone_3, then prev returns to tone_2 and a second prev to
        // tone_1.
        tap(R.id.next);
        tap(R.id.prev);
        assertPlaying("tone_2.wav");
        tap(R.id.prev);
        assertPlaying("tone_1.wav");
        assertEquals("Tone 1", text(R.id.track_title));

        // Stop comes from the options menu; it clears the title and resets the current time to
        // 0:00.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void movingTheSeekBarSeeksThePlayer() throws Exception {
        open(0);
        tapRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 30000 ms is shown
        // as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, service().getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsToggleWithToastsAndAreRemembered() throws Exception {
        open(0);
        tapRow(0);
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        // The third tap turns shuffle on again.
        tap(R.id.indicator_shuffle);
        // shuffled again until Tone 1 has moved; the rows show the new order and mark the current one
        Playlist shuffled = service().getPlaylist();
        // Each off/on pair makes a new shuffle, repeated while Tone 1 still sits at index 0.
        while (shuffled.getCurrentIndex() == 0) {
            tap(R.id.indicator_shuffle);
            tap(R.id.indicator_shuffle);
        }
        // Laid out again so the rows are bound to the shuffled order.
        RecyclerView list = layOut();
        for (int i = 0; i < 3; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(shuffled.getItem(i).title, ((TextView) row.findViewById(R.id.row_title)).getText().toString());
            assertEquals(i == shuffled.getCurrentIndex(), row.isActivated());
        }
        // indexOf finds where tone_2 sits in the shuffled order.
        tapRow(shuffled.indexOf("tone_2.wav"));
        assertPlaying("tone_2.wav");

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; the fourth tap at the end leaves
        // ONE_TRACK, which the restart below expects.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        tap(R.id.indicator_repeat);

        // next start, with a new player service: shuffle on, repeat one
        controller.pause().stop().destroy();
        // A new Host, so the modes read after reopening are not held by the earlier service
        // object.
        host = new Host();
        open(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
    }

    /**
     * The options submenu items set the same modes as the buttons, and they are remembered across
     * a restart as well.
     */
    @Test
    public void optionsSubmenusSetShuffleAndRepeat() throws Exception {
        open(0);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        controller.pause().stop().destroy();
        host = new Host();
        open(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
    }

    @Test
    public void comingBackShowsTheSamePlaylistAndPlayerState() throws Exception {
        open(0);
        tapRow(2);
        tap(R.id.pause);
        Playlist playing = service().getPlaylist();
        // The screen is destroyed but the host is kept, so reopening finds the same paused
        // service.
        controller.pause().stop().destroy();

        RecyclerView list = open(0);
        // The reopened screen shows the service's playlist, not a newly built one.
        assertEquals(playing, service().getPlaylist());
        assertEquals(3, list.getAdapter().getItemCount());
        // The activated row marks the current track, here row 2 from before.
        assertTrue(list.findViewHolderForAdapterPosition(2).itemView.isActivated());
        assertEquals("Tone 3", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertTrue(!shown(R.id.pause));
        // The paused blink starts again on the new screen.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // and back again from Home: playing goes on being shown
        tap(R.id.play);
        // Stopping and restarting the same instance, as leaving with Home and coming back does; on
        // resume the screen must show Playing again.
        controller.pause().stop();
        controller.restart().start().resume();
        host.run();
        assertPlaying("tone_3.wav");
        assertTrue(shown(R.id.pause));
        assertEquals("Tone 3", text(R.id.track_title));
    }

    // ---- the other five: open and play, and one control each ----

    @Test
    public void audio325326PlaysAndPauses() throws Exception {
        // Tiles 1 to 5 open the other five screens in dashboard order.
        openAndPlay(1, R.string.Audio325326_activity_title, R.array.Audio325326_track_titles, R.array.Audio325326_track_descriptions);
        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void audio325343PlaysAndSkipsToNext() throws Exception {
        openAndPlay(2, R.string.Audio325343_activity_title, R.array.Audio325343_track_titles, R.array.Audio325343_track_descriptions);
        tap(R.id.next);
        assertPlaying("tone_3.wav");
        assertEquals("Tone 3", text(R.id.track_title));
    }

    @Test
    public void audio325349PlaysAndGoesBack() throws Exception {
        openAndPlay(3, R.string.Audio325349_activity_title, R.array.Audio325349_track_titles, R.array.Audio325349_track_descriptions);
        tap(R.id.prev);
        assertPlaying("tone_1.wav");
        assertEquals("Tone 1", text(R.id.track_title));
    }

    @Test
    public void audio325359PlaysAndStopsFromTheMenu() throws Exception {
        openAndPlay(4, R.string.Audio325359_activity_title, R.array.Audio325359_track_titles, R.array.Audio325359_track_descriptions);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void audio325369PlaysAndCyclesRepeat() throws Exception {
        openAndPlay(5, R.string.Audio325369_activity_title, R.array.Audio325369_track_titles, R.array.Audio325369_track_descriptions);
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
    }
}
